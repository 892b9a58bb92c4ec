/*
 * STAND-IN: replacement for the maker's client library, which can't be had here.
 */
package com.talromex.serf.acpt;

/**
 * Raised when a request cannot be served over the link.
 */
public class SerfException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerfException(String message) {
		super(message);
	}
}
