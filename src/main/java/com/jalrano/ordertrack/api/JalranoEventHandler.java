/*
 * Turns decoded server events into listener calls. An order update is dispatched by its numeric
 * status to the order status listener. A location update passes latitude and longitude to the
 * driver location listener. Both listeners start as adapters and can be replaced through the
 * setters, and handleEvent returns true only when it made a listener call.
 */
package com.jalrano.ordertrack.api;

import android.util.Log;

import com.jalrano.ordertrack.realtime.api.RealTimeEventHandler;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationAdapter;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusAdapter;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

import org.json.JSONObject;

public class JalranoEventHandler implements RealTimeEventHandler {
    private static final String TAG = "JalranoEventHandler";
    private static final String PARAM_DRIVER_ID = "user_id";
    private static final String PARAM_DRIVER_UUID = "driver_uuid";
    private static final String PARAM_STATUS = "status";
    private static final String PARAM_ORDER_ID = "id";

    /**
     * Set to adapter instances in the constructor, so handleEvent can call them before any setter
     * runs.
     */
    protected OrderStatusListener orderStatusListener;
    protected DriverLocationListener driverLocationListener;

    public JalranoEventHandler() {
        orderStatusListener = new OrderStatusAdapter();
        driverLocationListener = new DriverLocationAdapter();
    }

    @Override
    public boolean handleEvent(String event, JSONObject args) {
        if (EVENT_ORDER_UPDATE.equals(event) && args != null) {
            long order_id = args.optLong(PARAM_ORDER_ID);
            long driver_id = args.optLong(PARAM_DRIVER_ID);
            String driver_uuid = args.optString(PARAM_DRIVER_UUID);
            // optInt yields 0 for a missing or non-numeric status; 0, 5 and any value outside 1 to
            // 7 return false with no listener call. Example: status 6 calls onOrderAccepted with
            // the driver uuid.
            switch (args.optInt(PARAM_STATUS)) {
                case 1:
                    orderStatusListener.onOrderAssigned(driver_uuid);
                    return true;
                case 2:
                    orderStatusListener.onOrderStarted(driver_uuid);
                    return true;
                case 3:
                    orderStatusListener.onOrderArrived();
                    return true;
                case 4:
                    orderStatusListener.onOrderDone();
                    return true;
                case 6:
                    orderStatusListener.onOrderAccepted(driver_uuid);
                    return true;
                case 7:
                    orderStatusListener.onOrderCanceled();
                    return true;
                default:
                    return false;
            }
        }
        else if (EVENT_DRIVER_LOCATION_CHANGED.equals(event) && args != null) {
            // Missing coordinates arrive as NaN from optDouble; the listener is still called and
            // true is returned.
            driverLocationListener.onLocationChanged(args.optDouble("lat"),
                                                     args.optDouble("lng"));
            return true;
        }
        else {
            // Also reached for a known event with null args, and for declared event names that
            // have no branch here.
            Log.v(TAG, "event " + event + " not handled");
        }

        return false;
    }

    /**
     * Takes effect from the next event; a null listener is not rejected.
     */
    public void setOrderListener(OrderStatusListener listener) {
        orderStatusListener = listener;
    }

    public void setDriverLocationListener(DriverLocationListener listener) {
        driverLocationListener = listener;
    }
}
