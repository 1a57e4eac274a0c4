package attachment.util;

import org.json.simple.JSONObject;

public final class JsonUtil {

	private JsonUtil() { }

	/** Puts the value only when it is not null. */
	@SuppressWarnings("unchecked")
	public static void put(JSONObject json, String key, Object value) {
		if (value != null)
			json.put(key, value);
	}
}
