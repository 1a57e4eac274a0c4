/*
 * Checks Codec's account, boolean, hex, number and trim helpers, including the inputs each must
 * reject by throwing.
 */
package attachment.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CodecTest {

	@Test
	public void rsFormRoundTripsAndReadsBothMarketAccounts() {
		// Zero, -1 and Long.MIN_VALUE cover signed longs that stand for unsigned ids, so both the
		// RS form and the unsigned decimal form must read back the same long.
		for (long id : new long[] { 0L, 1L, -1L, Long.MIN_VALUE, 6189456723412345678L }) {
			String rs = Codec.toRsAccount(id);
			assertTrue(rs, rs.matches("NXT-[2-9A-Z]{4}-[2-9A-Z]{4}-[2-9A-Z]{4}-[2-9A-Z]{5}"));
			assertEquals(id, Codec.parseAccountId(rs));
			assertEquals(id, Codec.parseAccountId(Codec.toUnsignedLong(id)));
		}
		for (String market : new String[] { "NXT-2222-3333-4444-55555", "NXT-6666-7777-8888-99999" }) {
			String canonical = Codec.normalizeRs(market);
			// The first 19 characters are the prefix and the first three groups, so normalizing
			// may change only the last group.
			assertEquals(market.substring(0, 19), canonical.substring(0, 19));
			assertEquals(Codec.parseAccountId(market), Codec.parseAccountId(canonical));
		}
		try {
			Codec.parseAccountId("NXT-2222-3333");
			fail("a short RS account was read");
		} catch (NumberFormatException e) {
			// expected
		}
	}

	@Test
	public void parsingRejectsWhatItCannotRead() {
		assertTrue(Codec.parseBoolean("true"));
		// Only lower-case "true" passes; null, other case, "yes" and empty all throw.
		for (String bad : new String[] { null, "TRUE", "yes", "" }) {
			try {
				Codec.parseBoolean(bad);
				fail("isBuyer " + bad + " was read");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		// Null hex yields null rather than throwing; the 0xa0 byte checks that a byte with its
		// high bit set survives the round trip.
		assertNull(Codec.parseHexString(null));
		assertArrayEquals(new byte[] { 0x0f, (byte) 0xa0 }, Codec.parseHexString(Codec.toHexString(new byte[] { 0x0f, (byte) 0xa0 })));
		try {
			Codec.parseHexString("0g");
			fail("bad hex was read");
		} catch (NumberFormatException e) {
			// expected
		}
		assertEquals(Long.valueOf(12), Codec.parseLong("12"));
		try {
			Codec.parseLong(null);
			fail("null was read as a number");
		} catch (NumberFormatException e) {
			// expected
		}
		assertNull(Codec.trimToNull("  "));
		assertEquals("a b", Codec.trimToNull(" a b "));
	}
}
