// Stand-in for the Facebook Android SDK 3's Response: the Request stand-in's answer.
package com.facebook;

import org.json.JSONObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.graphObject = json == null ? null : new GraphObject(json);
		this.error = error;
	}

	/**
	 * A nested class in this stub, unlike the SDK, where GraphObject is an interface in
	 * com.facebook.model.
	 */
	public static class GraphObject {
		private final JSONObject json;

		GraphObject(JSONObject json) {
			this.json = json;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
