/*
 * Builds one OkHttp client, using the given SSL context's socket factory when there is one, and
 * opens HttpURLConnection objects from it through OkUrlFactory. The two static helpers frame a
 * request's JSON body and parse the answer's JSON body. A caller opens a connection, writes any
 * params with setParams, then reads with getResponse; the body must be written before the response
 * is read.
 */
package com.jalrano.ordertrack.http.connection;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Opens the API's HTTP connections (PATCH included, as on Android) over the given SSL context,
 * and writes and reads their JSON bodies.
 */
public class UrlConnectionWrapper
{
	private final OkUrlFactory urlFactory;

	public UrlConnectionWrapper(SSLContext sslContext)
	{
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// A null context leaves OkHttp's default socket factory and platform trust in place.
		if (sslContext != null)
		{
			builder.sslSocketFactory(sslContext.getSocketFactory());
		}
		urlFactory = new OkUrlFactory(builder.build());
	}

	public HttpURLConnection getConnection(String url) throws IOException
	{
		return urlFactory.open(new URL(url));
	}

	public static void setParams(HttpURLConnection connection, JsonElement params) throws IOException
	{
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// Closing the writer closes the output stream, which completes the body; params must not
		// be null.
		try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))
		{
			writer.write(params.toString());
		}
	}

	public static JsonElement getResponse(HttpURLConnection connection) throws IOException
	{
		// getInputStream throws for an error status, so only a successful answer reaches the
		// parser.
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
		{
			return JsonParser.parseReader(reader);
		}
	}
}
