/*
 * Owns one socket.io connection to a configurable URL and forwards its lifecycle and server events
 * to a RealTimeApiCallback. connect, disconnect, reconnect, broadcast and the socket callbacks
 * lock one shared monitor, so replacing the socket and changing the connecting flag happen
 * together. After an error it retries through reconnect up to a fixed limit, and changing the URL
 * while connected disconnects first, then reconnects from onDisconnect once the old socket has
 * closed.
 */
package com.jalrano.ordertrack.realtime.connection;

import android.util.Log;

import com.jalrano.ordertrack.realtime.callbacks.RealTimeApiCallback;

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
	 * Consecutive errors allowed to trigger a reconnect; onConnect resets the count, so the limit
	 * applies to each failing streak.
	 */
	private static final int MAX_RETRIES_ALLOWED = 5;

	private final Object mWebsocketSyncObject = new Object();

    private SocketIO mSocketConnection;

    /**
     * Volatile so connect can return early without locking; it is checked again under the lock
     * before being set.
     */
    private volatile boolean isConnecting;

    private boolean secured;

	/**
	 * Set by setUrl so that the next onDisconnect opens a socket to the new URL, then cleared
	 * there.
	 */
	private boolean reconnectOnDisconnection;

	private int retriesAttempt = 0;

	private String current_url;

	protected RealTimeApiCallback connectionCallback;

	public RealTimeConnectionManager(RealTimeApiCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
        this.current_url = "https://realtime.example";
    }

    @Override
    public void connect() {
        connect(false);
    }

	public void connect(boolean secured) {
		// Cheap unlocked check; the repeat inside the block covers two threads that both saw false
		// here.
		if (isConnecting)
			return;
		synchronized (mWebsocketSyncObject) {
			if (isConnecting)
				return;
			if (mSocketConnection != null && mSocketConnection.isConnected()) {
				return;
			}
			isConnecting = true;
			// A socket that exists but is not connected is torn down and replaced rather than
			// reused.
			if (mSocketConnection != null) {
				mSocketConnection.disconnect();
				mSocketConnection = null;
			}
			try {
				SSLContext sslContext = null;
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
						mSocketConnection = new SocketIO(current_url);
					}
				}
				Log.d(TAG, "connecting socket.io to " + current_url);
				// The flag stays true after this call; onConnect, onError or onDisconnect in
				// socketCallback clears it.
				mSocketConnection.connect(socketCallback);

				if (secured && sslContext != null) {
					RealTimeConnectionManager.this.secured = true;
					SocketIO.setDefaultSSLSocketFactory(sslContext);
				} else {
					RealTimeConnectionManager.this.secured = false;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				isConnecting = false;
				connectionCallback.onError(e.getMessage());
			}
		}
	}

	@Override
    public void disconnect() {
        // Only closes the socket; the reference is cleared later in socketCallback's onDisconnect.
        if (mSocketConnection != null) {
            synchronized (mWebsocketSyncObject) {
                isConnecting = false;
                if (mSocketConnection != null) {
					mSocketConnection.disconnect();
                }
            }
        }
    }

	public void reconnect() {
		if (mSocketConnection != null) {
			synchronized (mWebsocketSyncObject) {
				// Refuses while a connect is in progress; otherwise connect replaces the stale
				// socket, or returns if it is still connected.
				if (mSocketConnection == null || isConnecting) {
					Log.e(TAG, "failed to reconnect");
					return;
				}
				Log.i(TAG, "reconnecting... attempt " + retriesAttempt);
				connect();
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

	/**
	 * Get current connection method (for example: WebSocket, XHR-polling, etc.).
	 * If not connected then the method will return null.
	 *
	 * @return String the transport connection method or null;
	 */
	public String getTransport() {
		if (mSocketConnection != null && mSocketConnection.isConnected()) {
			return mSocketConnection.getTransport();
		}
		return null;
	}

	public boolean isSecured() {
		return secured;
	}

    public void setUrl(String url) {
        current_url = url;
        // While disconnected only the field changes, and the new URL is used at the next connect.
        if (isConnected()) {
            reconnectOnDisconnection = true;
            disconnect();
        }
    }

    public String getUrl() {
        return current_url;
    }

    @Override
    public void broadcast(String name, Object... args) {
        if (mSocketConnection != null) {
            synchronized (mWebsocketSyncObject) {
                if (mSocketConnection != null) {
                    // Each emit gets its own JalranoAck carrying the event name, so the server's
                    // reply reaches onAck labelled with it.
                    mSocketConnection.emit(name, new JalranoAck(connectionCallback, name), args);
                }
            }
        }
    }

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
				isConnecting = false;
				secured = false;
				connectionCallback.onError(socketIOException.getMessage());
				// Compares, then increments: with a limit of 5, errors seen at counts 0 through 4
				// reconnect, so five retries run before the warning.
				if (retriesAttempt++ < MAX_RETRIES_ALLOWED) {
					Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
					reconnect();
				}
				else
					Log.w(TAG, "too many reconnection attempts");
			}
		}

		@Override
		public void onDisconnect() {
			Log.i(TAG, "Connection terminated.");
			synchronized (mWebsocketSyncObject) {
				isConnecting = false;
				secured = false;
				connectionCallback.onDisconnect();
				// Dropping the reference makes the next connect build a fresh SocketIO from
				// current_url.
				if (mSocketConnection != null)
					mSocketConnection = null;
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
				// onConnect is forwarded only when getTransport returns a value, which it does
				// only while the socket reports connected.
				if (getTransport() != null) {

					Log.d(TAG, "current transport: " + getTransport());
					connectionCallback.onConnect();

				}
				isConnecting = false;
			}
		}

		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {
			// Server events are passed on with their raw acknowledge object; decoding them is left
			// to the callback.
			connectionCallback.onEvent(event, ack, args);
		}

	};

}
