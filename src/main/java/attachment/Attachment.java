package attachment;

import java.nio.ByteBuffer;

import org.json.simple.JSONObject;

/**
 * <p>
 * Versioned transaction attachment that serializes its body into a byte buffer,
 * preceded by a version byte when the version is greater than zero.
 * </p>
 */
public abstract class Attachment	{

	private final byte version;

	public int getSize() {
		return getBodySize() + (version > 0 ? 1 : 0);
	}

	public void writeTo(ByteBuffer buffer) {
		if (version > 0)
			buffer.put(version);

		writeBody(buffer);
	}

	Attachment(JSONObject attachmentData) {
		Long l = (Long)attachmentData.get("version." + getType());
		this.version = (byte)(l == null ? 0 : l);
	}

	Attachment() {
		this.version = 1;
	}

	abstract String getType();

	abstract int getBodySize();

	abstract void writeBody(ByteBuffer buffer);

	public byte getVersion() {
		return version;
	}
}
