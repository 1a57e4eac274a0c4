/*
 * Plain message attachment whose payload comes from the message string, read as text or as hex,
 * and is written after a flagged length prefix.
 */
package attachment;

import attachment.util.Codec;

import java.nio.ByteBuffer;

import org.json.simple.JSONObject;

public final class MessageAttachment extends Attachment	{

	private final byte[] messageBytes;
	private final boolean isText;

	public static MessageAttachment parse(JSONObject attachmentData) {
		if (attachmentData.get("message") == null)
			return null;

		return new MessageAttachment(attachmentData);
	}

	private MessageAttachment(JSONObject attachmentData) {

		super(attachmentData);

		String messageString = (String)attachmentData.get("message");

		this.isText = Boolean.TRUE.equals(attachmentData.get("messageIsText"));
		// Text is converted with Codec.toBytes; otherwise the string is hex-decoded, so "abcd"
		// gives 2 bytes and a 6-byte body.
		this.messageBytes = isText ? Codec.toBytes(messageString) : Codec.parseHexString(messageString);
	}

	@Override
	final String getType() {
		return "Message";
	}

	@Override
	final int getBodySize() {
		return 4 + messageBytes.length;
	}

	@Override
	final void writeBody(ByteBuffer buffer) {
		// The high bit marks text, the same scheme EncryptedAttachment uses.
		buffer.putInt( isText ? (messageBytes.length | Integer.MIN_VALUE) : messageBytes.length);
		buffer.put(messageBytes);
	}

	public final byte[] getMessageBytes() {
		return messageBytes;
	}

}
