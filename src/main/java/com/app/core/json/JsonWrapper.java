package com.app.core.json;

import org.json.JSONObject;

/**
 * Wraps parsed JSON for null-safe lookups: a missing member reads as a missing object, an empty
 * array or a null string, never as an exception.
 */
public class JsonWrapper {

	/**
	 * A null object gives a missing WrappedObject rather than an exception.
	 */
	public WrappedObject wrap(JSONObject object) {
		return new WrappedObject(object);
	}
}
