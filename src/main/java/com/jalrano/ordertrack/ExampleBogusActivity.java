/*
 * Shows the client flow for tracking one order. It builds a JalranoClient with this activity as
 * its connection callback, sets credentials on the JalranoCustomerManager, signs in in the
 * background when needed, and then connects. Connecting starts a chain: onConnect watches the
 * order through orderListener, and when a started event carries a driver uuid, onOrderStarted
 * watches that driver through driverListener. onDestroy disconnects, so a late sign-in result must
 * check isDestroyed before it connects.
 */
package com.jalrano.ordertrack;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

import java.io.IOException;

import org.json.JSONObject;

public class ExampleBogusActivity extends Activity implements RealTimeConnectionCallback {

    // Defaults for the example app.
    private static final String TAG = "ClientExample";
    private static final String EXAMPLE_DEV_ACCESS_TOKEN = "aaaaa";
    private static final String EXAMPLE_UUID = "asdfg";
    private static final String EXAMPLE_SHARED_UUID = "asdfg";
    private static final String EXAMPLE_MERCHANT_ID = "-1100";

    // Members
    private JalranoClient jalranoClient;
    private JalranoCustomerManager customerManager;

    // Values for example, get from somewhere.
    private static final String EXAMPLE_CONFIRMATION_CODE = "aaa";

    private static final String EXAMPLE_CUSTOMER_PHONE = "111";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is passed for both arguments, as the Android context and as the
        // RealTimeConnectionCallback that receives onConnect and the other connection events.
        jalranoClient = new JalranoClient(this, this);

        customerManager = JalranoCustomerManager.getInstance(this);

        // Credentials have to be set before signCustomerToJalranoOnce runs, because its signIn
        // call comes after this line.
        customerManager.setCredentials(EXAMPLE_DEV_ACCESS_TOKEN, EXAMPLE_MERCHANT_ID);

        // Sign-in runs asynchronously, so on a first launch isSignedIn below is still false and
        // the connection is made later from onPostExecute. When already signed in, this call does
        // nothing and the branch below connects instead.
        signCustomerToJalranoOnce();

        // Connect when already signed in; the order is watched once connected.
        if (customerManager.isSignedIn()) {
            jalranoClient.connect(customerManager.getCredentials());
        }
    }


    @Override
    protected void onDestroy() {
        // Disconnect from the real-time service.
        jalranoClient.disconnect();
        super.onDestroy();
    }

    /**
     * Example for a function to authenticate a signing in customer to the service.
     */
    private void signCustomerToJalranoOnce() {
        if (!customerManager.isSignedIn()) {
            // AsyncTask keeps the blocking signIn call off the main thread: doInBackground runs on
            // a worker thread and onPostExecute runs back on the UI thread.
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    try {
                        return customerManager.signIn(
                                ExampleBogusActivity.EXAMPLE_CUSTOMER_PHONE,
                                null,
                                ExampleBogusActivity.EXAMPLE_CONFIRMATION_CODE,
                                ExampleBogusActivity.EXAMPLE_MERCHANT_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException becomes a null result, which onPostExecute drops without
                        // connecting.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    if (result == null) {
                        return;
                    }

                    // The error key is checked first; a response with neither error nor
                    // access_token is ignored and no connection is made.
                    if (result.has("error")) {
                        Log.e(TAG, result.optString("error"));
                    } else if (result.has("access_token")) {
                        Log.i(TAG, "sign in succeeded");
                        // The isConnected() check avoids opening a second connection if one
                        // already exists; a destroyed activity has already disconnected and
                        // would never close a connection opened now.
                        if (!isDestroyed() && !jalranoClient.isConnected()) {
                            jalranoClient.connect(result.optString("access_token"));
                        }
                    }
                }
            }.execute();
        }

    }

    @Override
    public void onConnect() {
        Log.i(TAG, "connected");
        // Watching can only start once connected, so it is registered here and not after
        // connect(), and again each time onConnect is called.
        jalranoClient.watchOrder(EXAMPLE_UUID, orderListener);
    }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "disconnected");
    }

    @Override
    public void onError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Acknowledgements, failed ones included, are not acted on.
     */
    @Override
    public void onAck(String event, boolean success, String error) {
        // Do Nothing
    }

    // Location listener for driver.
    private DriverLocationListener driverListener = new DriverLocationListener() {
        @Override
        public void onLocationChanged(double lat, double lng) {
            Log.i(TAG, "driver location: " + lat + ", " + lng);
        }
    };

    // Order status listener.
    private OrderStatusListener orderListener = new OrderStatusListener() {
        @Override
        public void onOrderAssigned(String driverUUID) {
            Log.i(TAG, "order assigned");
        }

        @Override
        public void onOrderAccepted(String driverUUID) {
            Log.i(TAG, "order accepted");
        }

        @Override
        public void onOrderStarted(String driverUUID) {
            Log.i(TAG, "order started");
            // Driver tracking begins only when the started event carries a non-empty driver uuid.
            if (driverUUID != null && !driverUUID.isEmpty()) {
                // The order uuid goes along with the driver uuid, and location updates then reach
                // driverListener.
                jalranoClient.watchDriver(driverUUID, EXAMPLE_UUID, driverListener);
            }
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
