/*
 * Shows the intended client lifecycle inside an activity: a JalranoClient is built with the
 * activity and connected in onCreate, then disconnected in onDestroy. The activity implements the
 * connection callbacks. Only in onConnect does it subscribe to one order and one driver, passing
 * listeners that log each update.
 */
package com.jalrano.ordertrack;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.jalrano.ordertrack.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.event_listeners.OrderStatusListener;

public class ExampleBogusActivity extends Activity implements RealTimeConnectionCallback {


    private static final String TAG = "ClientExample";
    private static final String EXAMPLE_UUID = "asdfg";
    private static final String EXAMPLE_SHARED_UUID = "asdfg";
    private static final String EXAMPLE_DRIVER_UUID = "aassvv";
    /**
     * Created in onCreate; onConnect and onDestroy use it without a null check, so they rely on
     * onCreate having run first.
     */
    private JalranoClient jalranoClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jalranoClient = new JalranoClient(this);
        jalranoClient.connect();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the connect in onCreate.
        jalranoClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnect() {
        // Subscriptions are sent from here rather than from onCreate, so watch requests go out
        // only after the connection reports that it is connected.
        Log.i(TAG, "connected");
        //watch specific order
        jalranoClient.watchOrder(EXAMPLE_UUID,orderListener);

        //watch a specific driver
        jalranoClient.watchDriver(EXAMPLE_DRIVER_UUID,EXAMPLE_SHARED_UUID, driverListener);
    }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "disconnected");
    }

    @Override
    public void onError(String errorMessage) {
        Log.e(TAG, errorMessage);
    }


    /**
     * Field initializers run when the activity object is constructed, before onCreate, so both
     * listeners exist by the time onConnect passes them.
     */
    private DriverLocationListener driverListener = new DriverLocationListener() {
        @Override
        public void onLocationChanged(double lat, double lng) {
            Log.i(TAG, "driver location: " + lat + ", " + lng);
        }
    };

    /**
     * Each status callback only logs; the driver_id passed to the first three is ignored.
     */
    private OrderStatusListener orderListener = new OrderStatusListener() {
        @Override
        public void onOrderAssigned(String driver_id) {
            Log.i(TAG, "order assigned");
        }

        @Override
        public void onOrderAccepted(String driver_id) {
            Log.i(TAG, "order accepted");
        }

        @Override
        public void onOrderStarted(String driver_id) {
            Log.i(TAG, "order started");
        }

        @Override
        public void onOrderArrived() {
            Log.i(TAG, "order arrived");
        }

        @Override
        public void onOrderDone() {
            Log.i(TAG, "order done");
        }

        @Override
        public void onOrderCanceled() {
            Log.i(TAG, "order canceled");
        }
    };
}
