/*
 * Manages one socket.io connection to the real-time server and guards its state with a shared
 * lock. connect builds a new SocketIO for the current URL and hands it socketCallback. The
 * handlers in socketCallback update the shared state (in-progress flag, secured flag, socket
 * reference and retry count) and relay lifecycle changes, errors and named server events to the
 * RealTimeApiCallback given at construction. Errors trigger reconnects until five have been tried
 * without a successful connect. A URL change while connected disconnects first and reconnects from
 * onDisconnect. broadcast emits events with an acknowledgement that reports the server's reply to
 * the same callback.
 */
package com.jalrano.ordertrack.connection;

import android.util.Log;

import com.jalrano.ordertrack.api.JalranoRealTimeAPI;
import com.jalrano.ordertrack.callbacks.RealTimeApiCallback;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeConnectionManager implements RealTimeConnection {
    private static final String TAG = "SocketConnectionManager";

    /**
     * Receives lifecycle changes, errors, acknowledgements and every named server event; the
     * handlers call it without null checks, so it must be non-null.
     */
    protected RealTimeApiCallback connectionCallback;
    private SocketIO mSocketConnection;
    /**
     * Volatile so the lock-free early checks in connect and isConnecting see changes made under
     * the lock by the socket callbacks.
     */
    private volatile boolean isConnecting;
    /**
     * Set by setUrl when it disconnects a live socket; onDisconnect clears it and connects once to
     * the new URL.
     */
    private boolean reconnectOnDisconnection;
    private String current_url;
    private boolean secured;
    /**
     * Counts errors since the last successful connect; onConnect resets it to 0 and onError uses
     * it to cap automatic reconnects.
     */
    private int retriesAttempt = 0;
    private static final int MAX_RETRIES_ALLOWED = 5;

    /**
     * the LOCK synchronization object
     */
    private final Object mWebsocketSyncObject = new Object();

    /**
     * constructor for socket connection manager. does not start the connection.
     * @param connectionCallback to communicate with the creator
     */
    public RealTimeConnectionManager(RealTimeApiCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
        current_url = JalranoRealTimeAPI.REAL_TIME_URL;
    }

    /**
     * connect to the real time service
     */
    @Override
    public void connect() {
        connect(false);
    }

    public void connect(boolean secured) {
        // Early exit without the lock; the check is repeated inside the lock because another
        // thread may start connecting between the two checks.
        if (isConnecting) {
            return;
        }

        synchronized (mWebsocketSyncObject) {
            if (isConnecting) {
                return;
            }

            // An already connected socket is kept as is and no new connection starts.
            if (mSocketConnection != null && mSocketConnection.isConnected()) {
                return;
            }

            // Set before any work so concurrent calls return early; each failure path below resets
            // it, otherwise one of the socket callbacks does.
            isConnecting = true;

            // disconnect previous established connection if already available
            if (mSocketConnection != null) {
                // A socket that exists but is not connected is torn down and dropped so a fresh
                // one is built for the current URL.
                mSocketConnection.disconnect();
                mSocketConnection = null;
            }

            // connect to given url
            try {
                SSLContext sslContext = null;
                if (mSocketConnection == null) {
                    // secured connection not currently supported
                    if (secured) {
                        // Reset before throwing so later connect calls are not blocked by a stale
                        // in-progress flag.
                        isConnecting = false;
                        throw new RuntimeException("currently secured connection is not supported");
                    }

                    // setUrl accepts null; in that case no socket is created and no callback is
                    // notified.
                    if (current_url == null) {
                        Log.e(TAG, "real-time url is null");
                        isConnecting = false;
                        return;
                    }

                    mSocketConnection = new SocketIO(current_url);
                }

                Log.d(TAG, "connecting socket.io to " + current_url);
                // The outcome arrives through socketCallback; isConnecting stays true until
                // onConnect, onError or onDisconnect clears it.
                mSocketConnection.connect(socketCallback);

                if (secured && sslContext != null) {
                    this.secured = true;
                    SocketIO.setDefaultSSLSocketFactory(sslContext);
                }
                else {
                    this.secured = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                isConnecting = false;
                // A URL the socket library cannot parse is reported through onError, and no retry
                // follows.
                connectionCallback.onError(e.getMessage());
            }
        }
    }

    /**
     * disconnect from the real time service
     * {@link com.jalrano.ordertrack.callbacks.RealTimeApiCallback#onDisconnect() onDisconnect} will be called
     */
    @Override
    public void disconnect() {
        if (mSocketConnection == null) {
            return;
        }

        synchronized (mWebsocketSyncObject) {
            // Clearing the flag lets a later connect proceed before the disconnect event arrives;
            // only onDisconnect drops the socket reference.
            isConnecting = false;

            if (mSocketConnection != null) {
                mSocketConnection.disconnect();
            }
        }
    }

    /**
     * re-connection handler
     * connects again with the current url if a connection object exists and no connection is in progress
     */
    public void reconnect() {
        if (mSocketConnection == null) {
            Log.e(TAG, "cannot reconnect, connection object is null");
            return;
        }

        synchronized (mWebsocketSyncObject) {
            // Rechecked under the lock so a connect already in progress is not started a second
            // time.
            if ((mSocketConnection == null) || isConnecting) {
                Log.e(TAG, "failed to reconnect");
                return;
            }

            Log.i(TAG, "reconnecting... attempt " + retriesAttempt);
            // Goes through connect(), so a reconnect always requests an unsecured connection.
            connect();
        }
    }

    /**
     * is there async connection trying with the API currently
     * @return true if there is connection trying to be established
     */
    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * is connected to the API currently
     * @return true if there is connection
     */
    @Override
    public boolean isConnected() {
        return mSocketConnection != null && mSocketConnection.isConnected();
    }

    /**
     * returns the current raw transport communication protocol if connected, else null
     * @return string indicating the mode (websocket, polling, etc)
     */
    public String getTransport() {
        if (mSocketConnection != null && mSocketConnection.isConnected()) {
            return mSocketConnection.getTransport();
        }
        return null;
    }

    /**
     * is the connection secured with ssl
     * @return true if its secured
     */
    public boolean isSecured() {
        return secured;
    }

    /**
     * set url for the socket communication with the server
     * @param url real time server url
     */
    public void setUrl(String url) {
        // When not connected, the new URL only takes effect on the next connect; when connected,
        // the disconnect below leads onDisconnect to connect to it.
        current_url = url;

        if (isConnected()) {
            reconnectOnDisconnection = true;
            disconnect();
        }
    }

    /**
     *
     * @return the connection url
     */
    public String getUrl() {
        return current_url;
    }

    @Override
    public void broadcast(String event, Object... args) {
        // Events sent while no socket exists are dropped without notice.
        if (mSocketConnection == null) {
            return;
        }

        synchronized (mWebsocketSyncObject) {
            if (mSocketConnection != null) {
                // Each emit gets its own acknowledgement tagged with the event name, so the
                // server's reply reaches the callback as onAck for that event.
                mSocketConnection.emit(event, new JalranoAck(connectionCallback, event), args);
            }
        }
    }

    /**
     * Lifecycle handlers take the same lock as connect, disconnect and broadcast, so state changes
     * from socket events do not interleave with those calls.
     */
    private IOCallback socketCallback = new IOCallback() {
        @Override
        public void onMessage(JSONObject json, IOAcknowledge ack) {
            try {
                Log.d(TAG, "Server said:" + json.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String data, IOAcknowledge ack) {
            Log.d(TAG, "Server said: " + data);
        }

        @Override
        public void onError(SocketIOException socketIOException) {
            synchronized (mWebsocketSyncObject) {
                Log.e(TAG, socketIOException.getMessage());
                // Cleared before reconnect so the in-progress guard there lets the retry through.
                isConnecting = false;
                secured = false;
                connectionCallback.onError(socketIOException.getMessage());

                // Post-increment: counts 0 to 4 retry, so five reconnects run and the sixth
                // consecutive error only logs. Example: after three errors the counter is 3, and
                // the next error still retries.
                if (retriesAttempt++ < MAX_RETRIES_ALLOWED) {
                    Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
                    reconnect();
                }
                else {
                    Log.w(TAG, "too many reconnection attempts");
                }
            }
        }

        @Override
        public void onDisconnect() {
            Log.i(TAG, "Connection terminated.");
            synchronized (mWebsocketSyncObject) {
                isConnecting = false;
                secured = false;
                connectionCallback.onDisconnect();

                if (mSocketConnection != null) {
                    // Dropping the reference makes isConnected false and lets connect build a new
                    // socket; reconnect refuses to run from here on.
                    mSocketConnection = null;
                }

                if (reconnectOnDisconnection) {
                    reconnectOnDisconnection = false;
                    connect();
                }
            }
        }

        @Override
        public void onConnect() {
            synchronized (mWebsocketSyncObject) {
                Log.i(TAG, "Connection established");
                retriesAttempt = 0;

                // getTransport is non-null only while the socket reports connected, so onConnect
                // is forwarded only in that case.
                if (getTransport() != null) {
                    Log.d(TAG, "current transport: " + getTransport());
                    connectionCallback.onConnect();
                }

                isConnecting = false;
            }
        }

        @Override
        public void on(String event, IOAcknowledge ack, Object... args) {
            // Named server events go straight to the callback without the lock; payload decoding
            // happens there.
            connectionCallback.onEvent(event, ack, args);
        }
    };
}
