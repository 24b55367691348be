/*
 * A ResultReceiver subclass whose constructor only passes on the handler that results are posted
 * to.
 */
package com.jalrano.ordertrack.services;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Silences lint's missing CREATOR warning, since ResultReceiver already supplies its own parcel
 * creator.
 */
@SuppressLint("ParcelCreator")
public class ApiCallResultReceiver extends ResultReceiver {
    public ApiCallResultReceiver(Handler handler) {
        super(handler);
    }
}
