/*
 * STAND-IN: replacement for the maker's client library, which can't be had here.
 */
package com.talromex.core.acpt;

/**
 * Raised when the link to a server is lost.
 */
public class AcptException extends Exception {

	private static final long serialVersionUID = 1L;

	public AcptException(String message, Throwable cause) {
		super(message, cause);
	}
}
