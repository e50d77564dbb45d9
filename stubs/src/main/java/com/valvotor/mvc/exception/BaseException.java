// Stand-in for the platform: replaces the platform's checked base exception.
package com.valvotor.mvc.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException() {
	}

	public BaseException(String message) {
		super(message);
	}
}
