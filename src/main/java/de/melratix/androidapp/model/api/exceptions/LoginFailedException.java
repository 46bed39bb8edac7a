/*
 * An ApiException subtype that records which of four LoginFailureReason values caused a failed
 * login; the reason is fixed when the exception is built.
 */
package de.melratix.androidapp.model.api.exceptions;

import domain.exceptions.ApiException;

public class LoginFailedException extends ApiException {
	public enum LoginFailureReason {
		BadCredentials, NotAllowed, OutdatedApp, Unknown
	}

	private final LoginFailureReason reason;

	public LoginFailedException(LoginFailureReason reason) {
		super(false);
		this.reason = reason;
	}

	public LoginFailureReason getReason() {
		return reason;
	}
}
