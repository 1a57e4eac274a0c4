/*
 * Holds one asset's id, name, quantity, decimal places and description, built either field by
 * field or from a node JSON reply.
 */
package attachment;

import attachment.util.Codec;

import org.json.simple.JSONObject;

public final class Asset {

	private final String id;
	private final String name;
	private final long quantity;
	private final byte decimals;
	private final String description;

	public Asset(String id, String name, long quantity, byte decimals, String description) {
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.decimals = decimals;
		this.description = description;
	}

	/** An asset as the node's getAsset describes it. */
	public Asset(JSONObject asset) {
		// quantityQNT and decimals may be JSON numbers or decimal text. A missing or other value
		// throws NumberFormatException, and decimals is narrowed to a byte.
		this((String) asset.get("asset"), (String) asset.get("name"), Codec.parseLong(asset.get("quantityQNT")),
				Codec.parseLong(asset.get("decimals")).byteValue(), (String) asset.get("description"));
	}

	public String getId() {
		return id;
	}

	public byte getDecimals() {
		return decimals;
	}
}
