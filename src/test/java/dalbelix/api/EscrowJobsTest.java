/*
 * Six orders are bought before any test runs, and each is kept in a static field named for the
 * state one test drives it to. The vase is priced in NXT and the ring in an asset, so lock info is
 * checked in both currencies.
 */
package dalbelix.api;

import static dalbelix.TestNode.BUYER_1;
import static dalbelix.TestNode.BUYER_2;
import static dalbelix.TestNode.SELLER_2;
import static dalbelix.TestNode.await;
import static dalbelix.TestNode.post;
import static dalbelix.api.MarketJobsTest.buy;
import static dalbelix.api.MarketJobsTest.find;
import static dalbelix.api.MarketJobsTest.list;
import static dalbelix.api.MarketJobsTest.rs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.TestNode;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Escrowed buying and the lock's life, through the API against the node stand-in. Each test acts on
 * its own order.
 */
public class EscrowJobsTest {

	/**
	 * The escrow account's unsigned decimal id, the form getEscrows lists and buys name.
	 */
	static final String ESCROW_ID = Codec.toUnsignedLong(Codec.toAccountId(Bytes.getPublicKey(TestNode.ESCROW)));
	static String vase, ring;
	static String vaseLocked, ringLocked, vaseFrozen, vaseFrozenBySeller, ringUnlocked, vaseRefunded;

	/**
	 * Asks as the listing's seller; the reply is turned into text so a test can look for an order
	 * id in it.
	 */
	static String pendingOrders(String listing) throws Exception {
		return post("requestType", "pendingOrders", "listing_id", listing, "usersSecretPhrase", SELLER_2).toString();
	}

	static JSONObject lockInfo(String lock) throws Exception {
		JSONObject info = post("requestType", "lockInfo", "lock_id", lock);
		// The whole reply serves as the failure message, so an error code shows when the lock is
		// unknown.
		assertEquals(info.toString(), "good", info.get("query_status"));
		return info;
	}

	static JSONObject dispute(String requestType, String order, String phrase, String isBuyer) throws Exception {
		return post("requestType", requestType, "buying_id", order, "usersSecretPhrase", phrase, "isBuyer", isBuyer,
				"message", "about order " + order, "privateMessage", "call me");
	}

	@BeforeClass
	public static void listAndBuyThroughTheEscrow() throws Exception {
		// The escrow must appear in the market's list before anyone buys through it.
		await(() -> ((JSONArray) post("requestType", "getEscrows").get("escrows")).contains(ESCROW_ID));
		// 300000000 NQT, that is 3 NXT.
		vase = list(SELLER_2, "Blue vase", "300000000", "NXT", "escrow", ESCROW_ID);
		ring = list(SELLER_2, "Gold ring", "700", "a:" + TestNode.ASSET, "escrow", ESCROW_ID);
		// Only the ring, listed second, is awaited in allListings before the buys.
		await(() -> find(post("requestType", "allListings").get("items"), "listing_id", ring) != null);
		vaseLocked = buy(BUYER_1, vase, "300000000", "escrow", ESCROW_ID);
		ringLocked = buy(BUYER_1, ring, "700", "escrow", ESCROW_ID, "currency", "a:" + TestNode.ASSET);
		vaseFrozen = buy(BUYER_1, vase, "300000000", "escrow", ESCROW_ID);
		vaseFrozenBySeller = buy(BUYER_2, vase, "300000000", "escrow", ESCROW_ID);
		ringUnlocked = buy(BUYER_2, ring, "700", "escrow", ESCROW_ID, "currency", "a:" + TestNode.ASSET);
		vaseRefunded = buy(BUYER_2, vase, "300000000", "escrow", ESCROW_ID);
		// Waits until the last buy on each listing has been scanned.
		await(() -> pendingOrders(vase).contains(vaseRefunded) && pendingOrders(ring).contains(ringUnlocked));
	}

	@Test
	public void getEscrowsAndGetEscrowInfoReadTheirOwnMessages() throws Exception {
		assertEquals("good", post("requestType", "getEscrows").get("query_status"));
		JSONObject info = post("requestType", "getEscrowInfo", "account", ESCROW_ID);
		assertEquals("Escrow One", ((JSONObject) info.get("info")).get("name"));
		assertEquals(ErrorMessages.INVALID_ACCOUNT, post("requestType", "getEscrowInfo", "account", "0"));
	}

	@Test
	public void escrowedBuyPaysTheEscrowAndShowsToTheSeller() throws Exception {
		// The seller sees the shipping address decrypted; here it is expected to end with the
		// buyer's phrase.
		JSONObject buying = find(post("requestType", "pendingOrders", "listing_id", vase, "usersSecretPhrase", SELLER_2).get("buyings"), "buying_id", vaseLocked);
		assertEquals("1 Main St, " + BUYER_1, buying.get("shippingAddress"));
		assertEquals(rs(BUYER_1), buying.get("buyer_id"));
		JSONObject payment = (JSONObject) post("requestType", "callNxt", "requestTypeNxt", "getTransaction", "transaction", vaseLocked).get("result");
		// The buy pays the escrow account, not the seller.
		assertEquals(ESCROW_ID, payment.get("recipient"));
	}

	@Test
	public void lockInfoReadsNxtAndAssetLocks() throws Exception {
		JSONObject info = lockInfo(vaseLocked);
		// peer_a is the buyer and peer_b the seller, which decides which FROZEN_ state each peer's
		// freeze gives.
		assertEquals(rs(BUYER_1), info.get("peer_a"));
		assertEquals(rs(SELLER_2), info.get("peer_b"));
		assertEquals("LOCKED", info.get("status"));
		assertEquals(1440L, info.get("lock_timeout"));
		assertTrue((Long) info.get("current_height") >= (Long) info.get("lock_height"));
		assertEquals("NXT", info.get("currency"));
		assertEquals(300000000L, info.get("paymentNQT"));
		info = lockInfo(ringLocked);
		assertEquals("a:" + TestNode.ASSET, info.get("currency"));
		// An asset amount comes under the same paymentNQT key, in QNT, with the currency naming
		// the asset.
		assertEquals(700L, info.get("paymentNQT"));
		assertEquals(ErrorMessages.MISSING_LOCK_ID, post("requestType", "lockInfo"));
	}

	@Test
	public void satisfiedDisputeUnlocks() throws Exception {
		assertEquals("good", dispute("satisfiedDispute", ringUnlocked, SELLER_2, "false").get("query_status"));
		assertEquals("UNLOCKED", lockInfo(ringUnlocked).get("status"));
		// isBuyer must be a strict boolean; "yes" is rejected.
		assertEquals(ErrorMessages.INVALID_IS_BUYER, dispute("satisfiedDispute", ringUnlocked, BUYER_2, "yes"));
	}

	@Test
	public void openDisputeFreezesForEachPeerAndThenBoth() throws Exception {
		// A freeze by the buyer, peer_a, gives FROZEN_A; a freeze by the seller on another order
		// gives FROZEN_B.
		assertEquals("good", dispute("openDispute", vaseFrozen, BUYER_1, "true").get("query_status"));
		assertEquals("FROZEN_A", lockInfo(vaseFrozen).get("status"));
		assertEquals("good", dispute("openDispute", vaseFrozenBySeller, SELLER_2, "false").get("query_status"));
		assertEquals("FROZEN_B", lockInfo(vaseFrozenBySeller).get("status"));
		long firstFreeze = (Long) lockInfo(vaseFrozen).get("freeze_height");
		// The second peer's freeze turns the status into FROZEN but keeps the height of the first
		// freeze.
		assertEquals("good", dispute("openDispute", vaseFrozen, SELLER_2, "false").get("query_status"));
		JSONObject info = lockInfo(vaseFrozen);
		assertEquals("FROZEN", info.get("status"));
		assertEquals(firstFreeze, info.get("freeze_height"));
		assertEquals(1440L, info.get("freeze_timeout"));
	}

	@Test
	public void rejectPurchaseUnlocksTheEscrowForTheBuyer() throws Exception {
		assertEquals("good", post("requestType", "rejectPurchase", "buying_id", vaseRefunded, "usersSecretPhrase", SELLER_2,
				"messageToBuyer", "sorry").get("query_status"));
		assertEquals("UNLOCKED", lockInfo(vaseRefunded).get("status"));
		// The order leaves pendingOrders only after the block watcher scans the refund, and it is
		// not listed as sold either.
		await(() -> !pendingOrders(vase).contains(vaseRefunded));
		assertNull(find(post("requestType", "soldPublicOrders", "listing_id", vase).get("buyings"), "buying_id", vaseRefunded));
	}
}
