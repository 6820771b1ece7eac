// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	/** Wraps a JSON object; the one wrapper class serves GraphObject and GraphUser alike. */
	final class Factory {
		private Factory() {
		}

		public static <T extends GraphObject> T create(Class<T> type) {
			return create(new JSONObject(), type);
		}

		public static <T extends GraphObject> T create(JSONObject json, Class<T> type) {
			return type.cast(new Wrapper(json));
		}

		private static class Wrapper implements GraphUser {
			private final JSONObject json;

			Wrapper(JSONObject json) {
				this.json = json;
			}

			public JSONObject getInnerJSONObject() { return json; }
			public String getId() { return get("id"); }
			public String getName() { return get("name"); }
			public String getFirstName() { return get("first_name"); }
			public String getLastName() { return get("last_name"); }

			private String get(String key) {
				return json.isNull(key) ? null : json.optString(key);
			}
		}
	}
}
