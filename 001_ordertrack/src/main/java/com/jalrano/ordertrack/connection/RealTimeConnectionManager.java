/*
 * Manages one socket.io connection to the real-time URL and reports its lifecycle to a
 * RealTimeApiCallback. connect builds a fresh SocketIO for the current URL and starts it with
 * socketCallback. The callback's onConnect, onError and onDisconnect then clear the isConnecting
 * flag, update the retry counter and notify the owner. The connect, disconnect and socket-callback
 * paths change shared state while holding mWebsocketSyncObject. Errors lead to up to five
 * reconnects, and setUrl switches servers by disconnecting and letting onDisconnect reconnect.
 */
package com.jalrano.ordertrack.connection;

import android.util.Log;

import com.jalrano.ordertrack.api.JalranoAPI;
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
     * onError tests the counter before incrementing it, so counts 0 to 4 reconnect: five retries
     * follow consecutive errors, and the sixth error only logs a warning.
     */
    private static final int MAX_RETRIES_ALLOWED = 5;
    private SocketIO mSocketConnection;
    private final Object mWebsocketSyncObject = new Object();
    protected RealTimeApiCallback connectionCallback;
    /**
     * Volatile so that the unlocked fast-path check in connect sees writes made under the lock; it
     * is set when an attempt starts and cleared on every early exit and in the connect, error and
     * disconnect callbacks.
     */
    private volatile boolean isConnecting;
    private boolean secured;
    /**
     * One-shot flag set by setUrl; onDisconnect consumes it and calls connect, so the new URL is
     * used.
     */
    private boolean reconnectOnDisconnection;
    private String current_url;
    /**
     * Counts consecutive errors; onConnect resets it to zero.
     */
    private int retriesAttempt = 0;


    public RealTimeConnectionManager(RealTimeApiCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
        // Starts at REAL_TIME_URL; setUrl can replace it before or after connecting.
        current_url = JalranoAPI.REAL_TIME_URL;
    }

    @Override
    public void connect() {
        // The no-argument form always takes the unsecured path; the secured path throws.
        this.connect(false);
    }


    public void connect(boolean secured) {
        if (isConnecting)
            return;

        synchronized (mWebsocketSyncObject) {
            if (isConnecting)//double check for better performance
            {
                return;
            }

            // A socket that exists and is connected is kept, so a second connect does nothing.
            if (mSocketConnection != null && mSocketConnection.isConnected())// already connected
            {
                return;
            }

            // Set before any work so that concurrent callers return early; each early exit below
            // clears it first, otherwise every later connect would return at the first check.
            isConnecting = true;

            SSLContext sslContext = null;
            // A socket that exists but is not connected, for example after an error, is discarded
            // so that a new one is built for the possibly changed current_url.
            if (mSocketConnection != null) {
                mSocketConnection.disconnect();
                mSocketConnection = null;
            }
            try {
                if (mSocketConnection == null) {
                    if (secured) {
                        isConnecting = false;
                        throw new RuntimeException("currently secured connection is not supported");
                    } else {
                        if (current_url == null) {
                            Log.e(TAG, "real-time url is null");
                            isConnecting = false;
                            return;
                        }
                        // An invalid URL makes this constructor throw MalformedURLException,
                        // handled below.
                        mSocketConnection = new SocketIO(current_url);
                    }
                }
                Log.d(TAG, "connecting socket.io to " + current_url);
                // The connection completes asynchronously; isConnecting stays true until
                // socketCallback reports connect, error or disconnect.
                mSocketConnection.connect(socketCallback);
                if (secured && sslContext != null) {
                    this.secured = true;
                    SocketIO.setDefaultSSLSocketFactory(sslContext);
                } else {
                    this.secured = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                isConnecting = false;
                // A malformed URL is reported through the callback's onError rather than thrown,
                // and it does not count toward retries.
                connectionCallback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        if (mSocketConnection != null) {
            synchronized (mWebsocketSyncObject) {
                // mSocketConnection is not nulled here; socketCallback's onDisconnect clears it.
                isConnecting = false;

                if (mSocketConnection != null) {
                    mSocketConnection.disconnect();
                }
            }
        }
    }

    /**
     * internal method.
     */
    public void reconnect() {
        // Called from onError while the lock is held; Java intrinsic locks are reentrant, so
        // taking the lock again here and in connect does not deadlock. It retries only when a
        // socket object exists and no attempt is running, and onError clears isConnecting just
        // before calling it.
        if (mSocketConnection != null) {
            synchronized (mWebsocketSyncObject) {
                if (mSocketConnection != null && !isConnecting) {
                    Log.i(TAG, "reconnecting... attempt " + retriesAttempt);
                    connect();
                } else {
                    Log.e(TAG, "failed to reconnect");
                }
            }
        } else {
            Log.e(TAG, "cannot reconnect, connection object is null");
        }
    }


    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    @Override
    public boolean isConnected() {
        return mSocketConnection != null && mSocketConnection.isConnected();
    }

    public String getTransport() {
        String mTransport = null;

        // Null whenever not connected; onConnect relies on this to decide whether to notify the
        // callback.
        if (mSocketConnection != null && mSocketConnection.isConnected()) {
            mTransport = mSocketConnection.getTransport();
        }

        return mTransport;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setUrl(String url) {
        this.current_url = url;
        // If connected, the switch happens through disconnect and then onDisconnect; if not, the
        // next connect simply uses the new URL.
        if (isConnected()) {
            reconnectOnDisconnection = true;
            disconnect();
        }
    }

    public String getUrl(){return this.current_url;}

    @Override
    public void broadcast(String event, Object... args) {
        // Events sent while no socket object exists are dropped silently; args go to emit as the
        // event's argument list.
        if (mSocketConnection != null) {
            mSocketConnection.emit(event, args);
        }
    }

    private IOAcknowledge ack = new IOAcknowledge() {
        public void ack(Object... args) {
            Log.d(TAG, "ack");
        }
    };


    private IOCallback socketCallback = new IOCallback() {

        public void onMessage(JSONObject json, IOAcknowledge ack) {
            try {
                // toString(2) pretty-prints with two-space indentation and declares JSONException,
                // caught below.
                Log.d(TAG, "Server said:" + json.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onMessage(String data, IOAcknowledge ack) {
            Log.d(TAG, "Server said: " + data);
        }

        @Override
        public void onError(SocketIOException socketIOException) {
            synchronized (mWebsocketSyncObject) {
                Log.e(TAG, socketIOException.getMessage());
                isConnecting = false;
                secured = false;
                connectionCallback.onError(socketIOException.getMessage());
                if (retriesAttempt++ < MAX_RETRIES_ALLOWED) {
                    Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
                    reconnect();
                } else {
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
                // The owner is notified before the socket is dropped and before any reconnect for
                // a URL switch.
                connectionCallback.onDisconnect();
                if (mSocketConnection != null) {
                    // Dropping the reference makes isConnected false and makes the next connect
                    // build a new SocketIO.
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
                // A successful connection restarts the retry budget.
                retriesAttempt = 0;
                // The owner hears onConnect only when the library reports a transport; otherwise
                // the connection is logged but not announced.
                if (getTransport() != null) {
                    Log.d(TAG, "current transport: " + getTransport());
                    connectionCallback.onConnect();
                }

                // Cleared only after notifying, so a connect called from the owner's onConnect
                // returns early.
                isConnecting = false;
            }
        }

        @Override
        public void on(String event, IOAcknowledge ack, Object... args) {
            // Every named server event is passed to the owner with its acknowledge handle and raw
            // args, without parsing.
            connectionCallback.onEvent(event, ack, args);
        }
    };


}
