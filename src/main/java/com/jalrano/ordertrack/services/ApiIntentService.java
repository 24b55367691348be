package com.jalrano.ordertrack.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.jalrano.ordertrack.http.JalranoResponse;
import com.jalrano.ordertrack.http.connection.HttpConnectionManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ApiIntentService extends IntentService {
    public static final String ACTION_GET_SHARED_LOCATION = "com.jalrano.ordertrack.services.action.get_shared";

    public static final String EXTRA_PARAM_RESULT_RECEIVER = "com.jalrano.ordertrack.services.extra.RESULT_RECEIVER";
    public static final String EXTRA_PARAM_SHARED_UUID = "com.jalrano.ordertrack.services.extra.SHARED_UUID";

    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;
    // The shared location's JSON, from which a SharedLocation can be built.
    public static final String EXTRA_RESULT_SHARED_LOCATION = "com.jalrano.ordertrack.services.extra.SHARED_LOCATION";
    public static final String EXTRA_RESULT_ERROR_MESSAGE = "com.jalrano.ordertrack.services.extra.ERROR_MESSAGE";

    private static final String PATH_SHARED_LOCATIONS = "/shared_locations/";

    public ApiIntentService() {
        // The name labels the worker thread that runs onHandleIntent.
        super("ApiIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, so it is checked before reading the action.
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are dropped without a reply.
            if (ACTION_GET_SHARED_LOCATION.equals(action)) {
                final String shareUUID = intent.getStringExtra(EXTRA_PARAM_SHARED_UUID);
                // Both extras come back null when absent, and they are passed on unchecked.
                final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_PARAM_RESULT_RECEIVER);
                handleActionGetShared(shareUUID, resultReceiver);
            }
        }
    }

    /**
     * Fetches the shared location of the given share uuid and sends it, or why it failed, to the
     * result receiver.
     */
    private void handleActionGetShared(String sharedUUID, ResultReceiver resultReceiver) {
        HttpConnectionManager connectionManager = new HttpConnectionManager(this, HttpConnectionManager.API_HOST);
        JalranoResponse response = connectionManager.sendAPIGetRequest(PATH_SHARED_LOCATIONS + sharedUUID);
        Bundle resultData = new Bundle();
        if (response.getJson() != null) {
            resultData.putString(EXTRA_RESULT_SHARED_LOCATION, response.getJson().toString());
            resultReceiver.send(RESULT_CODE_SUCCESS, resultData);
        } else {
            resultData.putString(EXTRA_RESULT_ERROR_MESSAGE, response.getErrorMessage());
            resultReceiver.send(RESULT_CODE_ERROR, resultData);
        }
    }

    /**
     * Placeholder action that is not implemented.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
