// Stand-in for the platform: replaces the platform's business exception.
package com.valvotor.itc.chita.exception;

public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
