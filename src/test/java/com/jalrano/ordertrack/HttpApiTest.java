/*
 * Exercises the HTTP layer end to end against the class's TrackingServer. It covers
 * HttpConnectionManager's headers, token and bodies, JalranoCustomerManager's sign-in and kept
 * token, and ApiIntentService reporting a shared location or its error through a result receiver.
 * The server records the last method, headers, body and handshake, and the assertions read these
 * right after each blocking call.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalrano.ordertrack.http.JalranoResponse;
import com.jalrano.ordertrack.http.connection.HttpConnectionManager;
import com.jalrano.ordertrack.models.SharedLocation;
import com.jalrano.ordertrack.services.ApiCallResultReceiver;
import com.jalrano.ordertrack.services.ApiIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in and the shared location over HTTP, against the stand-in tracking server. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest extends StandInServerTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requestsCarryTheClientHeadersTokenAndJsonBody() {
        HttpConnectionManager http = new HttpConnectionManager(context, HttpConnectionManager.API_HOST);
        // No dev token is set yet, so the request carries the client headers but no Authorization
        // header.
        JalranoResponse shared = http.sendAPIGetRequest("/shared_locations/asdfg");
        assertEquals("asdfg", shared.getJson().getAsJsonObject().get("order_uuid").getAsString());
        assertEquals("JALRANO SDK (android)", server.lastHeaders.get("Client").get(0));
        assertEquals("1.1.16", server.lastHeaders.get("Client-version").get(0));
        assertNull(server.lastHeaders.get("Authorization"));

        http.setDevToken("t0k");
        JsonObject params = new JsonObject();
        params.addProperty("phone", "111");
        // The same params go out as POST and as PATCH. The server answers 404 to both, so there is
        // no body and getErrorMessage falls back to "HTTP status 404".
        for (String method : new String[]{"POST", "PATCH"}) {
            JalranoResponse answer = "POST".equals(method) ? http.sendAPIPostRequest("/orders", params)
                    : http.patch(HttpConnectionManager.API_HOST + "/orders/asdfg", params);
            assertNull(answer.getJson());
            assertEquals("HTTP status 404", answer.getErrorMessage());
            assertEquals(method, server.lastMethod);
            // Gson writes the params compactly, with no spaces.
            assertEquals("{\"phone\":\"111\"}", server.lastBody);
            // setDevToken's value goes out in the form "Token token=<value>".
            assertEquals("Token token=t0k", server.lastHeaders.get("Authorization").get(0));
        }

        // Connecting to port 444 fails before any status arrives, so the response holds the
        // IOException instead of a body.
        JalranoResponse unreachable = new HttpConnectionManager(context, HttpConnectionManager.API_HOST + ":444").get(HttpConnectionManager.API_HOST + ":444/");
        assertNotNull(unreachable.getError());
        assertNull(unreachable.getJson());
    }

    @Test
    public void signInKeepsTheAccessTokenAndReportsTheServersErrors() throws Exception {
        JalranoCustomerManager customers = JalranoCustomerManager.getInstance(context);
        customers.setCredentials("aaaaa", "-1100");
        // A wrong code comes back as an "error" field, not an exception, and no token is stored.
        assertEquals("wrong confirmation code", customers.signIn("111", null, "bbb", "-1100").getString("error"));
        assertFalse(customers.isSignedIn());

        JSONObject signedIn = customers.signIn("111", "Sam", "aaa", "-1100");
        // The fields are in signIn's addProperty order, with merchant_id taken from the argument.
        assertEquals("{\"merchant_id\":\"-1100\",\"phone\":\"111\",\"name\":\"Sam\",\"confirmation_code\":\"aaa\"}", server.lastBody);
        // A fresh instance sees the token, because it lives in shared preferences rather than in
        // the instance.
        JalranoCustomerManager again = JalranoCustomerManager.getInstance(context);
        assertTrue(again.isSignedIn());
        assertEquals(signedIn.getString("access_token"), again.getCredentials());

        // A dev token the server rejects fails the sign-in even with the right code.
        again.setCredentials("wrong", "-1100");
        assertEquals("invalid developer token for this merchant", again.signIn("111", null, "aaa", "-1100").getString("error"));
    }

    @Test
    public void sharedLocationComesThroughTheServiceOrItsError() throws Exception {
        JSONObject json = new JSONObject(sharedLocation("asdfg").getString(ApiIntentService.EXTRA_RESULT_SHARED_LOCATION));
        assertEquals("Dana Driver", json.getString("employee_name"));
        assertEquals("asdfg", new SharedLocation(json).getUuid());
        // An unknown share uuid ends in the error extra with the 404 message.
        assertEquals("HTTP status 404", sharedLocation("nope").getString(ApiIntentService.EXTRA_RESULT_ERROR_MESSAGE));
    }

    /**
     * Runs the service's handler synchronously, then idles the main looper, because the receiver's
     * Handler posts onReceiveResult there. The one-element array carries the result out of the
     * anonymous receiver.
     */
    Bundle sharedLocation(String shareUuid) {
        final Bundle[] result = new Bundle[1];
        ApiCallResultReceiver receiver = new ApiCallResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The result code is stashed in the bundle so the caller can assert it.
                resultData.putInt("code", resultCode);
                result[0] = resultData;
            }
        };
        Intent intent = new Intent(context, ApiIntentService.class).setAction(ApiIntentService.ACTION_GET_SHARED_LOCATION)
                .putExtra(ApiIntentService.EXTRA_PARAM_SHARED_UUID, shareUuid)
                .putExtra(ApiIntentService.EXTRA_PARAM_RESULT_RECEIVER, receiver);
        Robolectric.buildIntentService(ApiIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // "nope" is the only uuid expected to fail.
        assertEquals("nope".equals(shareUuid) ? ApiIntentService.RESULT_CODE_ERROR : ApiIntentService.RESULT_CODE_SUCCESS, result[0].getInt("code"));
        return result[0];
    }
}
