package com.app.lib.resolver.youtube;

/**
 * A watch page that could not be read, or that lists no streams.
 */
public class ExtractionException extends Exception {

	/**
	 * The message carries the watch URL or the JSON error text.
	 */
	public ExtractionException(String message) {
		super(message);
	}
}
