/*
 * Builds a SharedLocation from one JSON object, copying its ids and eta, wrapping the rating token
 * in a Rating, and grouping the driver fields into a Driver. Every read uses an opt getter, so a
 * missing key yields a default (empty string, 0, NaN or false) and does not throw.
 */
package com.jalrano.ordertrack.models;

import org.json.JSONObject;

/**
 * Example class to contain a shared location, for example retrieved from the server.
 */
public class SharedLocation {
    protected String uuid;
    protected String orderUuid;
    protected long wayPointId;
    protected String eta;
    protected Rating rating;
    protected Driver driver;

    public SharedLocation(JSONObject jsonObject){
        uuid = jsonObject.optString("uuid");
        orderUuid = jsonObject.optString("order_uuid");
        // A missing way_point_id becomes 0.
        wayPointId = jsonObject.optLong("way_point_id");
        eta = jsonObject.optString("eta");

        //Populate rating
        rating = new Rating(jsonObject.optString("rating_token"));

        //Populate driver
        driver = new Driver(jsonObject.optLong("driver_id"),
                jsonObject.optString("driver_uuid"),
                jsonObject.optString("employee_name"),
                jsonObject.optDouble("current_lat"),
                jsonObject.optDouble("current_lng"),
                jsonObject.optInt("driver_activity"),
                jsonObject.optBoolean("arrived"));
    }

    public Driver getDriver() {
        return driver;
    }

    public Rating getRating() {
        return rating;
    }

    public String getUuid() {
        return uuid;
    }
}
