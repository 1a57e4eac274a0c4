/*
 * Encrypts and decrypts a message between two X25519 key pairs. encrypt draws the nonce, and both
 * directions share one crypt routine that derives the AES key and the IV from the shared secret
 * and that nonce.
 */
package attachment.crypto;

import attachment.util.Codec;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * A message encrypted for one account by another: AES-GCM under the SHA-256 of the two keys' X25519
 * shared secret and a random nonce. The recipient decrypts with the key pair reversed.
 */
public final class EncryptedData {

	private static final SecureRandom random = new SecureRandom();

	private final byte[] data;
	private final byte[] nonce;

	public EncryptedData(byte[] data, byte[] nonce) {
		this.data = data;
		this.nonce = nonce;
	}

	public static EncryptedData encrypt(byte[] plaintext, byte[] myPrivateKey, byte[] theirPublicKey) {
		// All 32 random bytes feed the key; only the first 12 serve as the GCM IV.
		byte[] nonce = new byte[32];
		random.nextBytes(nonce);
		return new EncryptedData(crypt(Cipher.ENCRYPT_MODE, plaintext, myPrivateKey, theirPublicKey, nonce), nonce);
	}

	public byte[] decrypt(byte[] myPrivateKey, byte[] theirPublicKey) {
		return crypt(Cipher.DECRYPT_MODE, data, myPrivateKey, theirPublicKey, nonce);
	}

	private static byte[] crypt(int mode, byte[] input, byte[] myPrivateKey, byte[] theirPublicKey, byte[] nonce) {
		byte[] shared = new byte[X25519.POINT_SIZE];
		// X25519 gives the same secret for my private key with their public key as for theirs with
		// mine, so decrypt works with the pair reversed.
		X25519.scalarMult(myPrivateKey, 0, theirPublicKey, 0, shared, 0);
		byte[] seed = Arrays.copyOf(shared, shared.length + nonce.length);
		System.arraycopy(nonce, 0, seed, shared.length, nonce.length);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A 128-bit tag is appended on encrypt and checked on decrypt. A wrong key, a wrong
			// nonce or altered data makes doFinal throw.
			cipher.init(mode, new SecretKeySpec(Codec.digest(seed), "AES"), new GCMParameterSpec(128, nonce, 0, 12));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Message cannot be " + (mode == Cipher.ENCRYPT_MODE ? "encrypted" : "decrypted"), e);
		}
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getNonce() {
		return nonce;
	}

	/**
	 * The ciphertext includes the 16-byte tag, so a 5-byte message gives 21 + 32 = 53.
	 */
	public int getSize() {
		return data.length + nonce.length;
	}
}
