/*
 * Builds the whole response in the constructor: first the status code, then the body text, then,
 * for a 2xx status with a JSON output class, the parsed model. A failing step stops there and
 * leaves the later fields null, so callers tell the cases apart by which getter returns null.
 * setFailedLocal lets a caller hide the model afterwards while keeping the text and status.
 */
package com.evvetro.core.network;

import com.google.gson.Gson;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * The answer to a {@link NetworkRequest}. The body is read at once (NetworkTask consumes the
 * entity right after), and when the request type names a JSON output class a successful body is
 * parsed into it and pre-processed. A null HttpResponse (connection failed, request cancelled or
 * a local task) gives status 0 and no text.
 */
public class NetworkResponse {

	private static final String TAG = "NetworkResponse";

	private final NetworkRequest request;
	private final int statusCode;
	private String responseText = null;
	private Object responseObject = null;
	private boolean failedLocal = false;

	public NetworkResponse(NetworkRequest req, HttpResponse resp) {
		request = req;
		if (resp == null) {
			// Status 0 marks a response that never reached HTTP.
			statusCode = 0;
			return;
		}
		statusCode = resp.getStatusLine().getStatusCode();
		HttpEntity entity = resp.getEntity();
		try {
			// A response without an entity gets empty text rather than null, so null text means a
			// read failure or no response at all.
			responseText = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
		} catch (Exception e) {
			Dbg.logE(TAG, "Failed to read the response text", e);
			// After a read failure the object stays null; the status code is already set.
			return;
		}
		Type outputType = req.getRequestType().getJSONOutputClass();
		// Only 2xx bodies are parsed; an error body keeps its text but gets no object.
		if (outputType != null && statusCode >= 200 && statusCode < 300) {
			try {
				responseObject = new Gson().fromJson(responseText, outputType);
				if (responseObject instanceof NetworkRequest.JSONFromServer) {
					// The model returned by preProcess replaces the parsed one.
					responseObject = ((NetworkRequest.JSONFromServer) responseObject).preProcess();
				}
			} catch (Exception e) {
				Dbg.logE(TAG, "Failed to parse the response of " + req.getPath(), e);
				// Reset so that a failure in preProcess leaves no half-built model behind.
				responseObject = null;
			}
		}
	}

	public String getResponseText() {
		return responseText;
	}

	/**
	 * The pre-processed model of the request type's JSON output class, or null when the type
	 * names none, the request failed or the body did not parse.
	 */
	public Object getResponseObject() {
		// The stored model is only hidden, so clearing the flag shows it again.
		return failedLocal ? null : responseObject;
	}

	/**
	 * Marks a response that arrived but could not be used on this side.
	 */
	public void setFailedLocal(boolean failed) {
		failedLocal = failed;
	}

	public boolean isUnauthorized() {
		return statusCode == HttpStatus.SC_UNAUTHORIZED;
	}

	public void log(CoreApplication app) {
		Dbg.logD(TAG, statusCode + " for " + request.getMethod() + " " + request.getPath() + " ("
				+ (responseText == null ? 0 : responseText.length()) + " chars)");
	}
}
