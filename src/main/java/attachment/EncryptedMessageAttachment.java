/*
 * Builds an encrypted-message attachment from the nested encryptedMessage object, or returns null
 * when the JSON has no such key.
 */
package attachment;

import org.json.simple.JSONObject;

public final class EncryptedMessageAttachment extends EncryptedAttachment {

	public static EncryptedMessageAttachment parse(JSONObject attachmentData) throws PlainException {
		if (attachmentData.get("encryptedMessage") == null)
			return null;

		return new EncryptedMessageAttachment(attachmentData);
	}

	private EncryptedMessageAttachment(JSONObject attachmentData) {
		// The outer JSON supplies the version and the nested object supplies the payload.
		super(attachmentData, (JSONObject)attachmentData.get("encryptedMessage"));
	}

	@Override
	final String getType() {
		return "EncryptedMessage";
	}
}
