package com.jalrano.ordertrack;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.jalrano.ordertrack.http.JalranoResponse;
import com.jalrano.ordertrack.http.connection.HttpConnectionManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a customer in to the Jalrano API and keeps the access token that the real-time
 * connection authenticates with.
 */
public class JalranoCustomerManager {

    /**
     * The preference file name and key decide where the token is kept; changing either makes
     * signed-in customers look signed out.
     */
    private static final String PREFERENCES_NAME = "jalrano_customer";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String PATH_SIGN_IN = "/customers/sign_in";

    private final SharedPreferences preferences;
    private final HttpConnectionManager connectionManager;
    private String merchantId;

    protected JalranoCustomerManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        connectionManager = new HttpConnectionManager(context, HttpConnectionManager.API_HOST);
    }

    /**
     * The signed in state lives in the app's shared preferences, so every instance sees it.
     */
    public static JalranoCustomerManager getInstance(Context context) {
        // The application context is kept, so the manager holds no reference to the calling
        // activity.
        return new JalranoCustomerManager(context.getApplicationContext());
    }

    /**
     * @param devToken   the merchant's developer token, sent as the Authorization header
     * @param merchantId the merchant the customers belong to
     */
    public void setCredentials(String devToken, String merchantId) {
        connectionManager.setDevToken(devToken);
        this.merchantId = merchantId;
    }

    public boolean isSignedIn() {
        return getCredentials() != null;
    }

    /**
     * @return the signed in customer's access token, or null
     */
    public String getCredentials() {
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Signs the customer in with the confirmation code he was sent; blocks on the network.
     *
     * @return the server's answer: an "access_token", kept for {@link #getCredentials()}, or an "error"
     * @throws IOException when the request itself fails
     */
    public JSONObject signIn(String phone, String name, String confirmationCode, String merchantId) throws IOException {
        JsonObject params = new JsonObject();
        // A null merchantId argument falls back to the one given to setCredentials.
        params.addProperty("merchant_id", merchantId != null ? merchantId : this.merchantId);
        params.addProperty("phone", phone);
        params.addProperty("name", name);
        params.addProperty("confirmation_code", confirmationCode);

        JalranoResponse response = connectionManager.sendAPIPostRequest(PATH_SIGN_IN, params);
        // A failed request is rethrown as its IOException, while a non-200 status becomes an
        // "error" object below.
        if (response.getError() != null) {
            throw response.getError();
        }
        try {
            if (response.getJson() == null) {
                // For example, a 401 answer returns {"error": "HTTP status 401"}.
                return new JSONObject().put("error", response.getErrorMessage());
            }
            // The Gson tree is re-parsed into org.json; a body that is not a JSON object throws
            // JSONException, rethrown as IOException.
            JSONObject result = new JSONObject(response.getJson().toString());
            if (result.has(KEY_ACCESS_TOKEN)) {
                // apply() writes to disk in the background, but getCredentials sees the new token
                // at once.
                preferences.edit().putString(KEY_ACCESS_TOKEN, result.getString(KEY_ACCESS_TOKEN)).apply();
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
