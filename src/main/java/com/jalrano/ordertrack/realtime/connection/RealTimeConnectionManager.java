/*
 * Keeps one socket.io connection to the tracking server, passing a token in the query string and
 * echoing response cookies on later requests. connect builds the socket and routes its events into
 * the IOCallback methods here, which notify the api callback and decide whether to retry. Failed
 * attempts are retried on a 10-second Timer, at most five times until a successful connect resets
 * the count. The flags isConnecting, disconnectRequested and reconnectOnDisconnection, guarded by
 * mWebsocketSyncObject, keep connect, disconnect and reconnect from overlapping;
 * reconnectOnDisconnection turns a requested disconnect into a fresh connect.
 */
package com.jalrano.ordertrack.realtime.connection;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalrano.ordertrack.realtime.api.RealTimeEventHandler;
import com.jalrano.ordertrack.realtime.callbacks.ConnectivityCallback;
import com.jalrano.ordertrack.realtime.callbacks.IOCallback;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeApiCallback;
import com.jalrano.ordertrack.util.SSLManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;

import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class RealTimeConnectionManager implements RealTimeConnection, IOCallback {

	private static final String TAG = "SocketConnectionManager";

	/**
	 * Shared by onError and onReconnectFailed; the post-increment check lets counts 0 to 4
	 * schedule a retry, so five retries run before a failure only logs.
	 */
	private static final int MAX_RETRIES_ALLOWED = 5;
	/**
	 * 10 s, used as socket.io's reconnection delay and as the manual retry Timer's delay.
	 */
	private static final long DELAY_BETWEEN_RETRIES_MILLIS = 1000 * 10;
	private static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Guards the socket, the state flags and the timer; public entry points test some flags
	 * outside it first and again inside.
	 */
	private final Object mWebsocketSyncObject = new Object();

	private ConnectivityCallback connectivityCallback;
	private RealTimeApiCallback apiCallback;

	private Socket mSocketConnection;

	private int retriesAttempt = 0;

	private boolean isConnecting;
	private boolean reconnectOnDisconnection;
	/**
	 * Marks a disconnect started here rather than by the network; onDisconnect then clears the
	 * socket, and onConnect closes a connection that lands after it.
	 */
	private boolean disconnectRequested;
	/**
	 * Last set-cookie list received, sent back as the Cookie header until clearSocketConnection
	 * drops it.
	 */
	private List<String> cookies;
	private Transport transport;
	private SSLContext sslContext;

	/**
	 * Mutable: the constructor pins it to port 443 and onTransport may append a port and force
	 * https.
	 */
	private String current_url;
	private boolean urlChanged;
	private String token;

	private Context context;

	private Timer timer;
	private TimerTask reconnectTask;
	private static final int MAX_RECONNECT_ATTEMPTS_ON_CLOSE_ERROR = 5;
	private int closeErrorCounter;

	private static final String PORT_WEBSOCKET_SECURED = "443";
	private static final String PORT_POLLING_SECURED = "8443";
	private static final String SSL_PORT_POSTFIX = ":" + PORT_WEBSOCKET_SECURED;

	public RealTimeConnectionManager(Context context, ConnectivityCallback connectivityCallback, RealTimeApiCallback apiCallback) {
		this.connectivityCallback = connectivityCallback;
		this.apiCallback = apiCallback;
		this.context = context;
		this.current_url = "https://realtime-api.tracking.example";
		// Must follow the assignment above, since generateSecuredSetup rewrites current_url, here
		// appending :443.
		this.sslContext = generateSecuredSetup();
	}

	public void connect(String token) {
		this.token = token;
		connect();
	}

	public void connect() {

		// Unlocked fast path; the check repeats under the lock so two callers cannot both start a
		// socket.
		if (isConnecting) {
			Log.d(TAG, "is connecting");
			return;
		}

		synchronized (mWebsocketSyncObject) {
			if (isConnecting) {
				Log.d(TAG, "is connecting");
				return;
			}
			if (isConnected()) {
				Log.i(TAG, "connect - already connected");
				// Already connected
				return;
			}

			if (current_url == null) {
				isConnecting = false;
				return;
			}

			if (sslContext != null) {
				// A static default, so it applies to every socket IO builds afterwards.
				IO.setDefaultSSLContext(sslContext);
			}

			IO.Options options = new IO.Options();
			options.transports = new String[] {
					"websocket"
			};
			options.port = getIntPort();
			options.reconnection = true;
			options.reconnectionDelay = DELAY_BETWEEN_RETRIES_MILLIS;
			options.timeout = CONNECTION_TIMEOUT;
			if (token != null) {
				options.query = "token=" + Uri.encode(token);
			}

			isConnecting = true;
			// A new attempt supersedes a disconnect that was asked for while the previous one was
			// connecting; otherwise this connection would be torn down as soon as it lands.
			disconnectRequested = false;
			urlChanged = false;
			initAndConnectSocket(options);
		}
	}

	private void initAndConnectSocket(IO.Options options) {
		try {
			Log.d(TAG, "connecting socket.io to " + current_url);
			mSocketConnection = IO.socket(current_url, options);
			initConnectionListeners(this);
			mSocketConnection.connect();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	private void initConnectionListeners(final IOCallback callback) {

		mSocketConnection.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				callback.onConnect();
			}

		}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.d(TAG, "Got disconnect");
				callback.onDisconnect();
			}

		}).on(Socket.EVENT_MESSAGE, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.v(TAG, "Got message from server");
			}

		}).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.d(TAG, "Got reconnect");
				RealTimeConnectionManager.this.onReconnect();
			}

		}).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.e(TAG, "Got reconnect failed");
				callback.onReconnectFailed((args != null && args.length > 0) ? (Exception) args[0] : null);
			}

		}).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.v(TAG, "Got connect timeout");
				RealTimeConnectionManager.this.onConnectionError();
			}

		}).on(Socket.EVENT_PONG, new Emitter.Listener() {

			@Override
			public void call(Object... objects) {
				Log.v(TAG, "Got pong");
				callback.onKeepAlive();
			}

		}).on(Socket.EVENT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... objects) {
				if (objects != null && objects[0] != null && objects[0] instanceof EngineIOException) {
					EngineIOException error = (EngineIOException) objects[0];
					String message = error.getMessage();
					// Only engine errors with exactly this message count; other errors are ignored
					// here.
					if (message != null && message.equals("Close error")) {
						RealTimeConnectionManager.this.handleCloseError();
					}
				}
			}
		});

		// Transport events come from the Manager, once per transport opened, so the cookie header
		// hooks are attached to each one.
		mSocketConnection.io().on("transport", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				transport = (Transport) args[0];
				callback.onTransport(transport);
				transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						setHeaders(args);
					}

				}).on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {

					@Override
					public void call(Object... args) {
						parseHeaders(args);
					}

				});
			}

		}).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.v(TAG, "Got connection error");

				if (args != null && args[0] != null && args[0] instanceof Exception) {
					String message = ((Exception) args[0]).getMessage();

					// Only errors naming the active transport (websocket, or xhr for polling) go
					// on to onConnectionError.
					if(("websocket".equals(transport.name) && message.contains("websocket"))
						|| ("polling".equals(transport.name) && message.contains("xhr"))) {
						RealTimeConnectionManager.this.onConnectionError();
					}
				}
			}

		});

		for(String event : RealTimeEventHandler.EVENTS) {
			mSocketConnection.on(event, new CustomEventsListener(event));
		}
	}

	/**
	 * Adds cookies captured by parseHeaders to an outgoing request; nothing is added before a
	 * response has set one, and a header map of another type is only printed.
	 */
	private void setHeaders(Object... arg) {
		if (arg != null && arg.length > 0) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> headers = (Map<String, List<String>>) arg[0];

				if (headers != null && cookies != null) {
					headers.put("Cookie", cookies);
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Failed set headers, no headers to set");
		}
	}

	private void parseHeaders(Object[] args) {
		if (args != null && args.length > 0) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
				if (headers != null) {
					// Looked up in lower case; a response without set-cookie keeps the previous
					// cookies.
					List<String> cookiesResponse = headers.get("set-cookie");
					if (cookiesResponse != null) {
                        this.cookies = cookiesResponse;
					}
				} else {
					Log.d(TAG, "Failed parse headers, headers are null");
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Failed parse headers, no headers to parse");
		}
	}

	private void onConnectionError() {
		Log.d(TAG, "on connection error");
	}

	private class CustomEventsListener implements Emitter.Listener{
		private final String event;
		CustomEventsListener(String event) {
			this.event = event;
		}

		@Override
		public void call(Object... objects) {
			on(event, new JalranoAck(apiCallback, event), objects);
		}
	}

	/**
	 * Marks the disconnect as requested and cancels any pending retry, so onDisconnect clears the
	 * socket and its listeners, and an attempt still connecting is closed by onConnect.
	 */
	public void disconnect() {
		if (mSocketConnection != null) {
			synchronized (mWebsocketSyncObject) {
				isConnecting = false;
				cancelReconnectTimer();
				if (mSocketConnection != null) {
					disconnectRequested = true;
					mSocketConnection.disconnect();
				}
			}
		}
	}

	/**
	 * Timer retries call reconnect(false): a socket that is already connected is left alone, since
	 * connect() then returns.
	 */
	private TimerTask getReconnectTask() {
		return new TimerTask() {
			@Override
			public void run() {
				reconnect(false);
			}
		};
	}

	/**
	 * Cancels the previous timer first, so at most one retry is pending; the Timer thread runs it
	 * after 10 s.
	 */
	private void scheduleReconnect() {
		synchronized(mWebsocketSyncObject) {
			cancelReconnectTimer();
			reconnectTask = getReconnectTask();
			timer = new Timer();
			timer.schedule(reconnectTask, DELAY_BETWEEN_RETRIES_MILLIS);
		}
	}

	private void cancelReconnectTimer() {
		if (reconnectTask != null) {
			reconnectTask.cancel();
			reconnectTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void reconnect() {
		reconnect(true);
	}

	private void reconnect(boolean disconnectIfConnected) {
		//Make sure that the connection is not being created.
		//We want to prevent cases when connecting with disconnection and then trying to connect twice
		if (allowedReconnect()) {
			synchronized (mWebsocketSyncObject) {
				if (allowedReconnect()) {
					// With no network, or no connectivity callback, nothing happens and nothing is
					// scheduled.
					if (connectivityCallback != null && connectivityCallback.isConnectionAvailable()) {
						Log.i(TAG, "reconnecting... attempt " + retriesAttempt);

						if (isConnected() && disconnectIfConnected) {
							// Set before disconnect() so onDisconnect connects again once the old
							// socket has closed.
							reconnectOnDisconnection = true;
							disconnect();
						}
						else {
							connect();
						}
					}
				}
				else {
					Log.i(TAG, "cannot reconnect: isConnecting = " + isConnecting
							+ " | disconnectRequested = " + disconnectRequested
							+ " | reconnectOnDisconnection = " + reconnectOnDisconnection);
				}
			}
		}
		else {
			Log.i(TAG, "cannot reconnect: isConnecting = " + isConnecting
					+ " | disconnectRequested = " + disconnectRequested
					+ " | reconnectOnDisconnection = " + reconnectOnDisconnection);
		}
	}

	/**
	 * Example: right after disconnect(), disconnectRequested is true and reconnectOnDisconnection
	 * false, so this is false until onDisconnect resets the flag.
	 */
	private boolean allowedReconnect() {
		//If there is a request to disconnect and no request to reconnect on disconnection
		//prevent reconnection immediately. Otherwise when connecting some where in the code
		//happens with disconnection -> connection
		return !isConnecting && (!disconnectRequested || reconnectOnDisconnection);
	}

	public boolean isConnecting () {
		return isConnecting;
	}

	public boolean isConnected() {
		return mSocketConnection != null && mSocketConnection.connected();
	}

	public String getTransport() {
		if (transport != null && isConnected()) {
			return transport.name;
		}
		return null;
	}

	public void broadcast(String event, Object... args) {
		if (mSocketConnection != null) {
			synchronized (mWebsocketSyncObject) {
				if (mSocketConnection != null) {
					// The server's ack goes to apiCallback.onAck under this event name; with no
					// socket nothing is sent.
					mSocketConnection.emit(event, args, new JalranoAck(apiCallback, event));
				}
			}
		}
	}

	@Override
	public void onError(Exception socketIOException) {
		if (socketIOException.getMessage() != null) {
			Log.e(TAG, socketIOException.getMessage());
		}
		if (socketIOException.getCause() != null) {
			if (socketIOException.getCause().getMessage() != null) {
				Log.e(TAG, socketIOException.getCause().getMessage());
			} else {
				Log.e(TAG, socketIOException.getCause().toString());
			}
		}
		synchronized(mWebsocketSyncObject) {
			isConnecting = false;
			if (mSocketConnection != null) {
				mSocketConnection = null;
			}
			apiCallback.onError(socketIOException.getMessage());
			// Example: at 4 the check passes and the count becomes 5; the next failure finds 5 < 5
			// false and only logs.
			if (retriesAttempt++ < MAX_RETRIES_ALLOWED) {
				Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
				scheduleReconnect();
			} else {
				Log.w(TAG, "too many reconnection attempts");
			}

		}
	}

	@Override
	public void onDisconnect() {
		Log.i(TAG, "Connection terminated.");
		synchronized(mWebsocketSyncObject) {
			// Without an api callback the disconnect is treated as final: the flags force a clear
			// and no reconnect.
			if (apiCallback != null) {
				apiCallback.onDisconnect();
			} else {
				reconnectOnDisconnection = false;
				disconnectRequested = true;
			}
			if (disconnectRequested) {
				//This is a connection disconnection through Api request
				clearSocketConnection();
			}
			// When reconnect() started this disconnect, disconnect() also set disconnectRequested,
			// so the clear above has nulled the socket and connect() starts a new one with fresh
			// listeners.
			if (reconnectOnDisconnection) {
				reconnectOnDisconnection = false;
				disconnectRequested = false;
				connect();
			}
			// A disconnect nobody asked for arrives with both flags false and keeps the socket,
			// leaving recovery to socket.io's reconnection.
			disconnectRequested = false;
		}
	}

	@Override
	public void onConnect() {
		synchronized(mWebsocketSyncObject) {
			Log.i(TAG, "Connection established");
			retriesAttempt = 0;
			// Covers disconnect() called while this attempt was connecting; the new connection is
			// closed at once.
			if (disconnectRequested) {
				Log.i(TAG, "connected but disconnect requested");
				disconnect();
				return;
			}
			if (getTransport() != null) {
				Log.d(TAG, "current transport: " + getTransport());
				apiCallback.onConnect();
				//We have a defined transport so we reconnected successfully need to cancel
				//reconnect timer
				cancelReconnectTimer();
			}
			isConnecting = false;
			// onTransport's reconnect(true) is refused while isConnecting is true, so a URL change
			// made during the attempt is applied here.
			if (urlChanged) {
				reconnect();
			}
		}
	}

	@Override
	public void on(String event, Ack ack, Object... args) {
		apiCallback.onEvent(event, ack, args);
	}

	@Override
	public void onReconnect() {
		if (apiCallback == null) {
			clearSocketConnection();
		}
		else {
			//If reconnect happens by socket.io then flag as isConnecting
			isConnecting = true;
		}
	}

	@Override
	public void onReconnectFailed(Exception exception) {
		if (exception != null && exception.getMessage() != null) {
			Log.e(TAG, exception.getMessage());
		}

		if (exception != null && exception.getCause() != null && exception.getCause().getMessage() != null) {
			Log.e(TAG, exception.getCause().toString());
		}

		synchronized(mWebsocketSyncObject) {
			clearSocketConnection();
			if (apiCallback != null) {
				Throwable cause = exception != null ? exception.getCause() : null;
				apiCallback.onError(cause != null ? cause.getMessage() : "");
				if (cause instanceof SSLException) {
					Log.e(TAG, "security exception");
				} else {
					if (retriesAttempt++ < MAX_RETRIES_ALLOWED) {
						Log.i(TAG, "connection retries : " + retriesAttempt + ". reconnecting...");
						scheduleReconnect();
					} else {
						Log.w(TAG, "too many reconnection attempts");
					}
				}
			}
			else {
				cancelReconnectTimer();
			}
		}
	}

	/**
	 * Detaches every listener on the socket and its Manager so late events from the discarded
	 * socket reach no callback, drops that session's cookies and clears isConnecting so connect
	 * can run again.
	 */
	private void clearSocketConnection () {
		synchronized (mWebsocketSyncObject) {
			cancelReconnectTimer();
			if (mSocketConnection != null) {
				mSocketConnection.off();
				mSocketConnection.io().off();
			}
			mSocketConnection = null;
			cookies = null;
			isConnecting = false;
		}

	}

	@Override
	public void onTransport(Transport transport) {
		if (transport == null) {
			Log.e(TAG, "got null transport");
			return;
		}
		Log.v(TAG, "Got transport event: " + transport.name);
		this.transport = transport;
		if (apiCallback != null) {

			if (isLocalhost(current_url)){
				return;
			}

            // getPort returns the text after the last colon, so a URL ending in :443 gives 443 and
            // nothing is appended; null needs a URL with no colon after its first character.
            String port = getPort();

            if (port == null) {
                if (transport.name.equals("websocket")) {
                    current_url += SSL_PORT_POSTFIX;
                    urlChanged = true;
                }
				else if (transport.name.equals("polling")) {
					current_url += (":" + PORT_POLLING_SECURED);
					urlChanged = true;
				}
            }

			if (urlChanged) {
				if (!current_url.startsWith("https")) {
					current_url = current_url.replace("http", "https");
				}

				reconnect(true);
			}
		} else {
			Log.i(TAG, "Client is null, disconnecting.");
			disconnect();
		}
	}

	private boolean isLocalhost(String url) {
		try {
			return InetAddress.getByName(Uri.parse(url).getHost()).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

    @Override
	public void onKeepAlive() {
		// Pongs double as a liveness check: with no api callback to report to, the connection is
		// closed.
		if (apiCallback == null) {
			disconnect();
		}
	}

	/**
	 * Example: counts 0 to 4 each trigger reconnect(); at 5 the error is reported and the socket
	 * disconnected, raising it to 6; after that close errors only log.
	 */
	private void handleCloseError() {
		if (closeErrorCounter > MAX_RECONNECT_ATTEMPTS_ON_CLOSE_ERROR) {
            Log.e(TAG, "Got Close Error: keep getting error after disconnect - " +
                    closeErrorCounter);
            return;
        }

        if (closeErrorCounter++ < MAX_RECONNECT_ATTEMPTS_ON_CLOSE_ERROR) {
            reconnect();
        } else {
            if (apiCallback != null) {
                apiCallback.onError("socket close error");
            }
            disconnect();
        }
    }

	/**
	 * Example: a URL whose only colon is the scheme's gets :443 appended; one ending in :8443 has
	 * that port replaced by :443. If loading the SSL context fails it is printed and null
	 * returned, so connect keeps socket.io's default.
	 */
	private SSLContext generateSecuredSetup() {
		if (!current_url.startsWith("https")) {
			current_url = current_url.replace("http","https");
		}

		if (!current_url.endsWith(SSL_PORT_POSTFIX)) {
			int indexOfPort =  current_url.lastIndexOf(":");

			if (indexOfPort == current_url.indexOf(":")) {
				current_url +=  SSL_PORT_POSTFIX;
			} else {
				current_url = current_url.substring(0, indexOfPort) + SSL_PORT_POSTFIX;
			}
		}

		SSLContext sslContext = null;
		try {
			sslContext = SSLManager.getSSLContext(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sslContext;
	}

	private String getPort() {
        int portIndex = current_url.lastIndexOf(":");
        if (portIndex > 0) {
            return current_url.substring(portIndex + 1);
        }
        return null;
    }

	private int getIntPort() {
		try {
			// A null port or non-numeric text gives -1.
			return Integer.parseInt(getPort());
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}
}
