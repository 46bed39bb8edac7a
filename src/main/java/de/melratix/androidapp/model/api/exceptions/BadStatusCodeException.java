/*
 * An ApiException subtype that carries a status code and is built only through its protected
 * no-argument constructor.
 */
package de.melratix.androidapp.model.api.exceptions;

import domain.exceptions.ApiException;

public class BadStatusCodeException extends ApiException {
	
	private int statusCode;
	
	public int getStatusCode() {
		return statusCode;
	}

	protected BadStatusCodeException() {
		super(false);
	}

}
