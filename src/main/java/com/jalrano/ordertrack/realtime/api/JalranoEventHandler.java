/*
 * Routes incoming real-time events by name to two listeners and reports whether each event was
 * handled. An "order update" maps its numeric status to one OrderStatusListener callback, and a
 * "location update" passes its coordinates to the DriverLocationListener. Both listeners start as
 * no-op adapters, so events can be handled before either setter is called; the setters replace
 * them.
 */
package com.jalrano.ordertrack.realtime.api;

import android.util.Log;

import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationAdapter;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusAdapter;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

import org.json.JSONObject;

public class JalranoEventHandler implements RealTimeEventHandler {
    private static final String TAG = "JalranoEventHandler";

    // Parameters
    private static final String PARAM_DRIVER_ID = "user_id";
    private static final String PARAM_DRIVER_UUID = "driver_uuid";
    private static final String PARAM_STATUS = "status";
    private static final String PARAM_ORDER_ID = "id";

    // Listeners
    protected OrderStatusListener orderStatusListener;
    protected DriverLocationListener driverLocationListener;

    /**
     * Default Constructor, initializes the listeners to a dummy adapter
     */
    public JalranoEventHandler() {
        orderStatusListener = new OrderStatusAdapter();
        driverLocationListener = new DriverLocationAdapter();
    }

    @Override
    public boolean handleEvent(String event, JSONObject args) {
        if ("order update".equals(event) && args != null) {
            final long id = args.optLong(PARAM_ORDER_ID);
            final long driver_id = args.optLong(PARAM_DRIVER_ID);
            final String driver_uuid = args.optString(PARAM_DRIVER_UUID);
            // A missing status reads as 0, which no case matches. For example, status 2 calls
            // onOrderStarted with driver_uuid and returns true, while status 5 calls nothing and
            // returns false.
            int status = args.optInt(PARAM_STATUS);
            switch (status) {
                case 1:
                    orderStatusListener.onOrderAssigned(driver_uuid);
                    break;
                case 6:
                    orderStatusListener.onOrderAccepted(driver_uuid);
                    break;
                case 2:
                    orderStatusListener.onOrderStarted(driver_uuid);
                    break;
                case 3:
                    orderStatusListener.onOrderArrived();
                    break;
                case 4:
                    orderStatusListener.onOrderDone();
                    break;
                case 7:
                    orderStatusListener.onOrderCanceled();
                    break;
                default:
                    return false;
            }
            return true;
        } else if ("location update".equals(event) && args != null) {
            // Missing coordinates arrive as NaN and are still passed on.
            double lat = args.optDouble("lat");
            double lng = args.optDouble("lng");
            driverLocationListener.onLocationChanged(lat, lng);
            return true;
        } else {
            // Reached for unknown events and also for known events with null args, which then fall
            // through to return false.
            Log.v(TAG, "event " + event + " not handled");
        }
        return false;
    }

    public void setOrderListener(OrderStatusListener listener) {
        // Only one listener of each kind is held, so a later call replaces the earlier one.
        this.orderStatusListener = listener;
    }

    public void setDriverLocationListener(DriverLocationListener listener) {
        this.driverLocationListener = listener;
    }

}
