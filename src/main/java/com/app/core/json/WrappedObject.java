package com.app.core.json;

import org.json.JSONObject;

/**
 * A JSON object that may be missing; lookups on a missing object find nothing.
 */
public class WrappedObject {

	private final JSONObject object;

	WrappedObject(JSONObject object) {
		this.object = object;
	}

	public boolean isMissing() {
		return object == null;
	}

	/**
	 * A member that is absent or not an object reads as missing, so chains such as
	 * getObject(a).getObject(b) never throw.
	 */
	public WrappedObject getObject(String name) {
		return new WrappedObject(object == null ? null : object.optJSONObject(name));
	}

	public WrappedArray getArray(String name) {
		return new WrappedArray(object == null ? null : object.optJSONArray(name));
	}

	/**
	 * Null when the member is missing or JSON null; other values as their string form.
	 */
	public String getString(String name) {
		return object == null || object.isNull(name) ? null : object.optString(name);
	}

	/**
	 * The object itself; an empty one when it is missing.
	 */
	public JSONObject unwrap() {
		// Writing into the result for a missing object only changes a fresh empty object that
		// nothing else holds.
		return object == null ? new JSONObject() : object;
	}
}
