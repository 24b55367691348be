/*
 * Sends HTTP GET, POST and PATCH requests and turns each outcome into a JalranoResponse. The
 * public verb methods all pass through sendRequest, which opens a connection from the shared
 * UrlConnectionWrapper, sets the method, connect timeout and client headers, writes a JSON body
 * when one is given, then reads the status and, only on 200, the JSON body. I/O failures come back
 * as error responses rather than exceptions. The devToken is read when each request's headers are
 * set, so it affects requests made after setDevToken.
 */
package com.jalrano.ordertrack.http.connection;

import android.content.Context;
import android.util.Log;

import com.jalrano.ordertrack.http.JalranoResponse;
import com.jalrano.ordertrack.util.SSLManager;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

public class HttpConnectionManager
{

	private static final String TAG = "ConnectionHandler";

	public static final String API_HOST = "https://api.tracking.example";

	public static final String HEADER_CLIENT = "CLIENT";
	public static final String HEADER_CLIENT_VERSION = "CLIENT-VERSION";
	public static final String HEADER_VALUE_CLIENT = "JALRANO SDK (android)";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_VALUE_TOKEN = "Token token=";

	private static final String REQUEST_METHOD_GET = "GET";
	private static final String REQUEST_METHOD_POST = "POST";
	private static final String REQUEST_METHOD_PATCH = "PATCH";

	/**
	 * 10 * 1000 = 10000 ms, used only for establishing the connection.
	 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 10 * 1000; // 10 seconds

	private final String host;
	private String devToken;
	private UrlConnectionWrapper connectionWrapper;

	public HttpConnectionManager(Context context, String host)
	{
		this.host = host;
		SSLContext sslContext = null;
		// Any of the five caught exceptions is only printed, so construction still completes and
		// the wrapper is given a null SSLContext.
		try
		{
			sslContext = SSLManager.getSSLContext(context);
		} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e)
		{
			e.printStackTrace();
		}
		this.connectionWrapper = new UrlConnectionWrapper(sslContext);
	}

	/**
	 * Takes a ready wrapper, so SSLManager and the Context are not involved.
	 */
	public HttpConnectionManager(String host, UrlConnectionWrapper connectionWrapper)
	{
		this.host = host;
		this.connectionWrapper = connectionWrapper;
	}

	public void setDevToken(String token)
	{
		devToken = token;
	}

	public JalranoResponse get(String url)
	{
		return sendRequest(url, REQUEST_METHOD_GET, null);
	}

	public JalranoResponse post(String url, JsonElement params)
	{
		return sendRequest(url, REQUEST_METHOD_POST, params);
	}

	public JalranoResponse patch(String url, JsonElement params)
	{
		return sendRequest(url, REQUEST_METHOD_PATCH, params);
	}

	private JalranoResponse sendRequest(String url, String requestMethod, JsonElement params)
	{
		try
		{
			// Any IOException while opening or writing the request, or while reading the response
			// in handleResponse, is returned as an error JalranoResponse rather than thrown, so
			// callers check the response instead of catching.
			HttpURLConnection connection = getConnection(url, requestMethod);
			// GET passes null and sends no body; setDoOutput has to be set before the body is
			// written.
			if (params != null)
			{
				connection.setDoOutput(true);
				UrlConnectionWrapper.setParams(connection, params);
			}
			return handleResponse(connection);

		} catch (IOException e)
		{
			return new JalranoResponse(e);
		}
	}

	private HttpURLConnection getConnection(String path, String requestMethod) throws IOException
	{
		HttpURLConnection connection = connectionWrapper.getConnection(path);
		connection.setRequestMethod(requestMethod);
		connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
		setHeaders(connection);
		return connection;
	}

	private void setHeaders(HttpURLConnection connection)
	{
		connection.setRequestProperty(HEADER_CLIENT, HEADER_VALUE_CLIENT);
		connection.setRequestProperty(HEADER_CLIENT_VERSION, "1.1.16");
		// A null or empty token leaves the header out; token "abc" gives "Token token=abc".
		if (null != devToken && !devToken.isEmpty())
		{
			connection.setRequestProperty(HEADER_AUTHORIZATION, HEADER_VALUE_TOKEN + devToken);
		}
	}

	private static JalranoResponse handleResponse(HttpURLConnection connection)
	{
		try
		{
			int statusCode = connection.getResponseCode();
			// Logs, for example, "GET /orders: 200"; getPath drops the host and any query string.
			Log.i(TAG, connection.getRequestMethod() + " " + connection.getURL().getPath() + ": " + statusCode);
			// Any other status, including other 2xx codes such as 201, gives a response with the
			// code and null JSON.
			if (statusCode == HttpURLConnection.HTTP_OK)
			{
				JsonElement json = UrlConnectionWrapper.getResponse(connection);
				return new JalranoResponse(statusCode, json);
			}
			return new JalranoResponse(statusCode, null);
		} catch (IOException e)
		{
			return new JalranoResponse(e);
		}
	}

	public JalranoResponse sendAPIGetRequest(String path)
	{
		return get(host + path);
	}

	public JalranoResponse sendAPIPostRequest(String path, JsonElement params)
	{
		return post(host + path, params);
	}

}
