/*
 * Asset transfer attachment holding an asset id, a quantity and, for version 0 only, a comment,
 * all written as one binary body.
 */
package attachment;

import attachment.util.Codec;

import java.nio.ByteBuffer;

import org.json.simple.JSONObject;

public final class AssetTransferAttachment extends Attachment {

	private final long assetId;
	private final long quantity;
	private final String comment;

	public AssetTransferAttachment(JSONObject attachmentData) {
		super(attachmentData);
		assetId = Codec.parseUnsignedLong((String) attachmentData.get("asset"));
		quantity = Codec.parseLong(attachmentData.get("quantityQNT"));
		// Only version 0 JSON carries a comment; other versions keep it null.
		comment = getVersion() == 0 ? Codec.sanitize((String) attachmentData.get("comment")) : null;
	}

	/**
	 * Calls the no-argument super constructor, so the version is 1 and no comment is ever sized or
	 * written.
	 */
	public AssetTransferAttachment(long assetId, long quantity) {
		this.assetId = assetId;
		this.quantity = quantity;
		this.comment = null;
	}

	@Override
	final String getType() {
		return "AssetTransfer";
	}

	@Override
	final int getBodySize() {
		// With version 0 and a 5-byte comment the size is 8 + 8 + 2 + 5 = 23; other versions give
		// 16.
		return 8 + 8 + (getVersion() == 0 ? 2 + Codec.toBytes(comment).length : 0);
	}

	@Override
	final void writeBody(ByteBuffer buffer) {
		buffer.putLong(assetId);
		buffer.putLong(quantity);
		if (getVersion() == 0 && comment != null) {
			byte[] commentBytes = Codec.toBytes(comment);
			buffer.putShort((short) commentBytes.length);
			buffer.put(commentBytes);
		}
	}

	public final long getAssetId()	{
		return assetId;
	}

	public final long getQuantity()	{
		return quantity;
	}

}
