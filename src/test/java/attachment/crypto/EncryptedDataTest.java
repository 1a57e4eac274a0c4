/*
 * Encrypts shipping JSON from buyer to seller and passes it through hex, as stored text would go.
 * It checks that the seller reads it with the key pair reversed, and that another private key
 * paired with the buyer's public key makes decrypt throw IllegalStateException.
 */
package attachment.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import attachment.util.Codec;

import org.junit.Test;

public class EncryptedDataTest {

	@Test
	public void onlyTheRecipientDecryptsWithThePairReversed() {
		String buyer = "buyer one secret", seller = "seller one secret";
		EncryptedData data = EncryptedData.encrypt(Codec.toBytes("{\"shippingAddress\":\"1 Main St\"}"),
				Bytes.getPrivateKey(buyer), Bytes.getPublicKey(seller));
		EncryptedData read = new EncryptedData(Codec.parseHexString(Codec.toHexString(data.getData())),
				Codec.parseHexString(Codec.toHexString(data.getNonce())));
		assertEquals("{\"shippingAddress\":\"1 Main St\"}",
				Codec.bytesToString(read.decrypt(Bytes.getPrivateKey(seller), Bytes.getPublicKey(buyer))));
		try {
			read.decrypt(Bytes.getPrivateKey("buyer two secret"), Bytes.getPublicKey(buyer));
			fail("a third account decrypted the message");
		} catch (IllegalStateException e) {
			// expected
		}
	}
}
