package attachment.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static conversions shared by the whole service: blank and null handling, hex, UTF-8, numbers,
 * ids and accounts.
 */
public final class Codec {

	private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Codec() { }

	// Blank to null ///////////////////////////////////////////////////////////////////////////////////////////////////

	/** Null, empty or whitespace-only text gives null; other text comes back trimmed. */
	public static String trimToNull(String s) {
		if (s == null)
			return null;
		s = s.trim();
		return s.isEmpty() ? null : s;
	}

	// Null to default /////////////////////////////////////////////////////////////////////////////////////////////////

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static Long nullToZero(Long value) {
		return value == null ? 0L : value;
	}

	// Hex /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String toHexString(byte[] bytes) {
		if (bytes == null)
			return null;
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/** Null gives null; text that is not hex throws NumberFormatException. */
	public static byte[] parseHexString(String hex) {
		if (hex == null)
			return null;
		if (hex.length() % 2 != 0)
			throw new NumberFormatException("Invalid hex string");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0)
				throw new NumberFormatException("Invalid hex string");
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	// UTF-8 ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static byte[] toBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static String sanitize(String s) {
		return s == null ? null : s.trim();
	}

	// Numbers /////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** A number or its decimal text; anything else throws NumberFormatException. */
	public static Long parseLong(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String)
			return Long.parseLong(((String) value).trim());
		throw new NumberFormatException("Not a number: " + value);
	}

	/** An unsigned decimal id, as ids are shown. */
	public static long parseUnsignedLong(String value) {
		if (value == null)
			throw new NumberFormatException("Missing id");
		return Long.parseUnsignedLong(value.trim());
	}

	public static String toUnsignedLong(long id) {
		return Long.toUnsignedString(id);
	}

	public static Long toAmount(long amount) {
		return amount;
	}

	/** Only "true" or "false"; anything else throws. */
	public static boolean parseBoolean(String value) {
		if ("true".equals(value))
			return true;
		if ("false".equals(value))
			return false;
		throw new IllegalArgumentException("Not a boolean: " + value);
	}

	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// Accounts ////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** The account of a public key: the first 8 bytes of its SHA-256, little-endian. */
	public static Long toAccountId(byte[] publicKey) {
		byte[] hash = digest(publicKey);
		long id = 0;
		for (int i = 7; i >= 0; i--)
			id = (id << 8) | (hash[i] & 0xFF);
		return id;
	}

	/**
	 * "NXT-" and 17 symbols in groups of 4-4-4-5: 13 symbols of the unsigned id, most significant
	 * first, then 4 check symbols.
	 */
	public static String toRsAccount(long id) {
		StringBuilder symbols = new StringBuilder();
		int check = 0;
		for (int i = 12; i >= 0; i--) {
			int symbol = (int) ((id >>> (5 * i)) & 31);
			symbols.append(ALPHABET.charAt(symbol));
			check = (check * 33 + symbol) & 0xFFFFF;
		}
		for (int i = 3; i >= 0; i--)
			symbols.append(ALPHABET.charAt((check >>> (5 * i)) & 31));
		return "NXT-" + symbols.substring(0, 4) + "-" + symbols.substring(4, 8) + "-" + symbols.substring(8, 12)
				+ "-" + symbols.substring(12);
	}

	/** An account in RS form (its first 13 symbols are read) or as a decimal id. */
	public static long parseAccountId(String account) {
		if (account == null)
			throw new NumberFormatException("Missing account");
		String s = account.trim().toUpperCase();
		if (!s.startsWith("NXT-"))
			return parseUnsignedLong(s);
		String symbols = s.substring(4).replace("-", "");
		if (symbols.length() != 17)
			throw new NumberFormatException("Invalid account " + account);
		long id = 0;
		for (int i = 0; i < 13; i++) {
			int symbol = ALPHABET.indexOf(symbols.charAt(i));
			if (symbol < 0)
				throw new NumberFormatException("Invalid account " + account);
			id = (id << 5) | symbol;
		}
		return id;
	}

	public static String normalizeRs(String account) {
		return account == null ? null : toRsAccount(parseAccountId(account));
	}
}
