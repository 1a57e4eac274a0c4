package dalbelix.escrow.nxt;

import org.json.simple.JSONObject;

/** An account's info message as NxtUtil found it; null when the account stated none. */
public final class JsonUtil {

	private final JSONObject json;

	public JsonUtil(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}
}
