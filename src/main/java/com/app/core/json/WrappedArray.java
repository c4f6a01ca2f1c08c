package com.app.core.json;

import org.json.JSONArray;

/**
 * A JSON array that may be missing, which reads as empty.
 */
public class WrappedArray {

	private final JSONArray array;

	WrappedArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array == null ? 0 : array.length();
	}

	/**
	 * An index out of range, or one holding something other than an object, gives a missing
	 * object.
	 */
	public WrappedObject getObject(int index) {
		return new WrappedObject(array == null ? null : array.optJSONObject(index));
	}
}
