package dalbelix.escrow.model;

import org.json.simple.JSONObject;

/**
 * Reads the kind of an escrow envelope: {"concorde": 1, "lock" | "unlock" | "freeze": 1, ...}.
 */
public final class LockParser {

	private LockParser() { }

	public static LockType parse(JSONObject json) {
		if (json.get("concorde") == null)
			return LockType.EMPTY;
		if (json.get("lock") != null)
			return LockType.LOCK;
		if (json.get("unlock") != null)
			return LockType.UNLOCK;
		if (json.get("freeze") != null)
			return LockType.FREEZE;
		return LockType.EMPTY;
	}
}
