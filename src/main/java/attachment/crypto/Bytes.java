package attachment.crypto;

import attachment.util.Codec;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Keys of a secret phrase: the private key is the SHA-256 of the phrase, the public key is its
 * X25519 point.
 */
public final class Bytes {

	private Bytes() { }

	public static byte[] getPrivateKey(String secretPhrase) {
		return Codec.digest(Codec.toBytes(secretPhrase));
	}

	public static byte[] getPublicKey(String secretPhrase) {
		byte[] publicKey = new byte[X25519.POINT_SIZE];
		X25519.scalarMultBase(getPrivateKey(secretPhrase), 0, publicKey, 0);
		return publicKey;
	}
}
