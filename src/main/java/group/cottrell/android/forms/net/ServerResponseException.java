package group.cottrell.android.forms.net;

import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * Thrown for a server answer whose status is not 200, 201 or 202. It carries the status, the
 * reason phrase and the error header of the ServerResponse it was made from.
 */
public class ServerResponseException extends IOException {

	private static final long serialVersionUID = -3650915346520327012L;

	private final int statusCode;

	private final String reasonPhrase;

	@Nullable
	private final String deviceMagicError;

	ServerResponseException(ServerResponse response) {
		super(response.getStatusLine());
		statusCode = response.getStatusCode();
		reasonPhrase = response.getReasonPhrase();
		deviceMagicError = response.getDeviceMagicError();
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
}
