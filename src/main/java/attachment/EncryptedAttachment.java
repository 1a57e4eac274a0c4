/*
 * Base for attachments that carry encrypted data and a nonce, hex-decoded from a nested JSON
 * object, plus a text flag.
 */
package attachment;

import attachment.crypto.EncryptedData;
import attachment.util.Codec;

import java.nio.ByteBuffer;

import org.json.simple.JSONObject;

public abstract class EncryptedAttachment	extends Attachment {

	private final EncryptedData encryptedData;
	private final boolean isText;

	EncryptedAttachment(JSONObject attachmentData, JSONObject encryptedMessageData) {
		super(attachmentData);
		byte[] data = Codec.parseHexString((String)encryptedMessageData.get("data"));
		byte[] nonce = Codec.parseHexString((String)encryptedMessageData.get("nonce"));
		this.encryptedData = new EncryptedData(data, nonce);
		// An absent or non-boolean isText value counts as false.
		this.isText = Boolean.TRUE.equals(encryptedMessageData.get("isText"));
	}

	@Override
	final int getBodySize() {
		return 4 + encryptedData.getSize();
	}

	@Override
	final void writeBody(ByteBuffer buffer) {
		// The high bit of the length marks text, so a 10-byte text payload writes 0x8000000A and a
		// binary one writes 10.
		buffer.putInt(isText ? (encryptedData.getData().length | Integer.MIN_VALUE) : encryptedData.getData().length);
		buffer.put(encryptedData.getData());
		buffer.put(encryptedData.getNonce());
	}

	public final EncryptedData getEncryptedData()	{
		return encryptedData;
	}

}
