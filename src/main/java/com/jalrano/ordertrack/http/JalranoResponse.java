package com.jalrano.ordertrack.http;

import com.google.gson.JsonElement;

import java.io.IOException;

/**
 * The outcome of one API request: the status and the JSON body of a 200 answer, or the
 * IOException that kept the request from completing.
 */
public class JalranoResponse
{
	private final int statusCode;
	private final JsonElement json;
	private final IOException error;

	public JalranoResponse(int statusCode, JsonElement json)
	{
		this.statusCode = statusCode;
		this.json = json;
		// A null error with a null json means the server answered with a status other than 200.
		this.error = null;
	}

	public JalranoResponse(IOException error)
	{
		// -1 marks that no status was received; getErrorMessage reports the error instead in this
		// case.
		this.statusCode = -1;
		this.json = null;
		this.error = error;
	}

	public JsonElement getJson()
	{
		return json;
	}

	public IOException getError()
	{
		return error;
	}

	/**
	 * Why there is no body: the request's failure, or the status that the server answered.
	 */
	public String getErrorMessage()
	{
		return error != null ? String.valueOf(error.getMessage()) : "HTTP status " + statusCode;
	}
}
