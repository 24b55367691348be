package com.jalrano.ordertrack.api;

import com.jalrano.ordertrack.realtime.connection.RealTimeConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every watch request is a single JSON object broadcast under one of the JalranoAPI event names.
 */
public class RealTimeAPIManager implements JalranoAPI {
    protected RealTimeConnection connection;

    public RealTimeAPIManager(RealTimeConnection connection) {
        this.connection = connection;
    }

    /**
     * watch order with uuid for live updates
     * @param uuid string - the order uuid
     * @throws RuntimeException if uuid is null or empty
     */
    @Override
    public void watchOrder(String uuid) throws RuntimeException {
        // The check runs before any JSON is built, so nothing is broadcast for a null or empty
        // uuid.
        if (uuid == null || uuid.isEmpty()) {
            throw new RuntimeException("uuid must not be empty or null");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("order_uuid", uuid);
            connection.broadcast(BROADCAST_EVENT_WATCH_ORDER, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * watch driver with uuid for live updates
     * @param driver_uuid string - the driver uuid
     * @param shared_uuid string - optional share uuid, sent only if not null or empty
     * @throws RuntimeException if uuid is null or empty
     */
    @Override
    public void watchDriver(String driver_uuid, String shared_uuid) throws RuntimeException {
        if (driver_uuid == null || driver_uuid.isEmpty()) {
            throw new RuntimeException("uuid must not be empty or null");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("driver_uuid", driver_uuid);
            // An empty share uuid is left out rather than sent as "".
            if (shared_uuid != null && !shared_uuid.isEmpty()) {
                jsonObject.putOpt("share_uuid", shared_uuid);
            }
            connection.broadcast(BROADCAST_EVENT_WATCH_DRIVER, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * watch way point with id for live updates
     * @param way_point_id long - the way point id
     */
    @Override
    public void watchWayPoint(long way_point_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            // No range check: zero or negative ids are sent as they are.
            jsonObject.putOpt("way_point_id", way_point_id);
            connection.broadcast(BROADCAST_EVENT_WATCH_WAY_POINT, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
