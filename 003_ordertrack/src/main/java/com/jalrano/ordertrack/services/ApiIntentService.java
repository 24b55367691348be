package com.jalrano.ordertrack.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ApiIntentService extends IntentService {
    public static final String ACTION_GET_SHARED_LOCATION = "com.jalrano.ordertrack.services.action.get_shared";

    public static final String EXTRA_PARAM_RESULT_RECEIVER = "com.jalrano.ordertrack.services.extra.RESULT_RECEIVER";
    public static final String EXTRA_PARAM_SHARED_UUID = "com.jalrano.ordertrack.services.extra.SHARED_UUID";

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
     * Handles the get-shared action; currently does nothing.
     */
    private void handleActionGetShared(String sharedUUID, ResultReceiver resultReceiver) {
    }

    /**
     * Placeholder action that is not implemented.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
