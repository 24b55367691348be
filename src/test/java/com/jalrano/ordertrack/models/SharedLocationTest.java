/*
 * Checks SharedLocation's JSON constructor with every field present and with none, reading its
 * protected fields and those of its Driver and Rating directly as a same-package test.
 */
package com.jalrano.ordertrack.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedLocationTest {

    @Test
    public void buildsFromPresentFieldsAndDefaultsMissingOnes() throws Exception {
        SharedLocation full = new SharedLocation(new JSONObject("{\"uuid\":\"s1\",\"order_uuid\":\"o1\",\"way_point_id\":5,"
                + "\"eta\":\"soon\",\"rating_token\":\"r1\",\"driver_id\":9,\"driver_uuid\":\"d1\",\"employee_name\":\"Dana\","
                + "\"current_lat\":1.5,\"current_lng\":2.5,\"driver_activity\":3,\"arrived\":true}"));
        assertEquals("s1 o1 5 soon r1", full.getUuid() + " " + full.orderUuid + " " + full.wayPointId + " " + full.eta + " " + full.getRating().token);
        Driver driver = full.getDriver();
        assertEquals("9 d1 Dana 1.5 2.5 3", driver.id + " " + driver.uuid + " " + driver.name + " " + driver.lat + " " + driver.lng + " " + driver.activity);
        assertTrue(driver.arrived);

        SharedLocation empty = new SharedLocation(new JSONObject());
        // " 0 " means uuid and rating token both default to empty strings and wayPointId defaults
        // to 0.
        assertEquals(" 0 ", empty.getUuid() + " " + empty.wayPointId + " " + empty.getRating().token);
        // Missing coordinates become NaN rather than 0, and a missing arrived flag becomes false.
        assertTrue(Double.isNaN(empty.getDriver().lat) && Double.isNaN(empty.getDriver().lng));
        assertFalse(empty.getDriver().arrived);
    }
}
