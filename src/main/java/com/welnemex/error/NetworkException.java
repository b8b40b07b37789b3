/*
 * A network failure, carried as a numeric code with an optional message.
 */
package com.welnemex.error;

public class NetworkException extends VariableException {
	public NetworkException(int code) {
		super(code);
	}

	public NetworkException(int code, String message) {
		super(code, message);
	}
}
