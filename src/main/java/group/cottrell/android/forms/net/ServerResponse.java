/*
 * Captures the status code, reason phrase and first value of the custom error header from an
 * HttpURLConnection. Calling the constructor triggers the request if it has not been sent yet.
 * succeeded() and failed() define the statuses that the helpers in ServerConnection treat as
 * success.
 */
package group.cottrell.android.forms.net;

import android.support.annotation.Nullable;

import group.cottrell.android.forms.FormsLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

final class ServerResponse {
	private int statusCode;
	
	private String reasonPhrase;
	
	@Nullable
    private String deviceMagicError;
	
	
	public ServerResponse(HttpURLConnection connection) throws IOException {
		try {
			statusCode = connection.getResponseCode();
			reasonPhrase = connection.getResponseMessage();
			List<String> deviceMagicHeaders = connection.getHeaderFields().get(ServerConnection.DEVICE_MAGIC_ERROR_HEADER_KEY);
			// The value is null when the header is missing or has no values. When the header
			// repeats, only the first value is kept.
			deviceMagicError = ((deviceMagicHeaders == null) || deviceMagicHeaders.isEmpty()) ? null : deviceMagicHeaders.get(0);
		} catch (IOException e) {
			String message = e.getClass().getName() + " : " + e.getMessage();
			FormsLog.logErrorLocally("ServerResponse", "ServerResponse", message);
			// The failure is logged locally and rethrown unchanged, so callers still see the
			// original IOException.
			throw e;
		}
	}


	public int getStatusCode() {
		return statusCode;
	}


	public String getReasonPhrase() {
		return reasonPhrase;
	}

	@Nullable
	public String getDeviceMagicError() {
		return deviceMagicError;
	}
	
	
	/**
	 * For example, 404 with "Not Found" gives "404: Not Found", while a null or blank phrase gives
	 * just "404".
	 */
	public String getStatusLine() {
		String statusLine = Integer.toString(statusCode);
		if ((reasonPhrase != null) && (reasonPhrase.trim().length() > 0)) {
			statusLine = statusLine + ": " + reasonPhrase;
		}
		
		return statusLine;
	}
	
	/**
	 * Only 200, 201 and 202 count as success, so a 204 or any redirect status reports failed().
	 */
	public boolean succeeded() {
		return (statusCode == HttpURLConnection.HTTP_OK) || (statusCode == HttpURLConnection.HTTP_ACCEPTED)
				|| (statusCode == HttpURLConnection.HTTP_CREATED);
	}
	
	public boolean failed() {
		return !succeeded();
	}
	
	
	public ServerResponseException toException() {
		return new ServerResponseException(this);
	}
}
