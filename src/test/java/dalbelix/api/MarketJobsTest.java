/*
 * Drives the market API end to end: a one-time setup lists five items as one seller and places
 * orders from two buyers, one paid in an asset and one made by a direct payment, and the tests
 * then query listings, orders and statuses or change single orders. Every request goes through
 * TestNode.post, and conditions that depend on orders becoming visible are handed to
 * TestNode.await. The ids set in the setup are shared by all tests. The finalize, reject and
 * cancel tests each act on a listing or order that no other test expects unchanged. The refused
 * calls on the lamp leave its two pending orders in place for the tests that count them.
 */
package dalbelix.api;

import static dalbelix.TestNode.BUYER_1;
import static dalbelix.TestNode.BUYER_2;
import static dalbelix.TestNode.SELLER_1;
import static dalbelix.TestNode.await;
import static dalbelix.TestNode.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.NodeConfig;
import dalbelix.TestNode;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Listing, browsing, buying, order handling and cancel, through the API against the node stand-in.
 * Each test that changes an order or listing works on its own.
 */
public class MarketJobsTest {

	/**
	 * The seller's account in RS form, computed once when the class loads; listings report their
	 * seller in this form, so tests compare against it.
	 */
	static final String SELLER_RS = rs(SELLER_1);
	/**
	 * Listing ids, set once in the setup and read by every test; JUnit makes a new instance for
	 * each test, so they must be static to be seen there.
	 */
	static String lamp, coin, chair, stool, bench;
	/**
	 * Order ids, matched against buying_id in order lists; lampOrder1 and lampOrder2 stay pending,
	 * while chairSold, chairRefunded and benchOrder are each changed by one test only.
	 */
	static String lampOrder1, lampOrder2, coinOrder, chairSold, chairRefunded, benchOrder;

	/**
	 * Turns a secret phrase into the RS address of its account: public key, then account id, then
	 * RS text.
	 */
	static String rs(String phrase) {
		return Codec.toRsAccount(Codec.toAccountId(Bytes.getPublicKey(phrase)));
	}

	/**
	 * Lists an item as the given phrase and returns the new listing id. Every listing gets
	 * shipping method post at cost 1, and extra arguments are name/value pairs appended after the
	 * fixed ones. The test fails, showing the whole reply, unless query_status is good.
	 */
	static String list(String phrase, String title, String price, String currency, String... more) throws Exception {
		// A mutable copy is needed because List.of gives a fixed-size list and the extra pairs are
		// added after it.
		List<String> parameters = new ArrayList<String>(List.of("requestType", "listItem", "usersSecretPhrase", phrase,
				"item_title", title, "price", price, "currency", currency, "shippingMethod1", "post", "shippingCost1", "1"));
		parameters.addAll(List.of(more));
		JSONObject reply = post(parameters.toArray(new String[0]));
		assertEquals(reply.toString(), "good", reply.get("query_status"));
		return (String) reply.get("listing_id");
	}

	/**
	 * Buys a listing at the given final price with shipping by post, the message ring twice and an
	 * address built from the buyer's phrase, so that each buyer's address can be told apart later
	 * (1 Main St, followed by BUYER_1 or BUYER_2). It returns the reply's listing_id field, which
	 * the tests then look up as buying_id in order lists.
	 */
	static String buy(String phrase, String listing, String price, String... more) throws Exception {
		List<String> parameters = new ArrayList<String>(List.of("requestType", "buyItem", "usersSecretPhrase", phrase,
				"listing_id", listing, "finalPrice", price, "shippingMethod", "post",
				"shippingAddress", "1 Main St, " + phrase, "message", "ring twice"));
		parameters.addAll(List.of(more));
		JSONObject reply = post(parameters.toArray(new String[0]));
		assertEquals(reply.toString(), "good", reply.get("query_status"));
		return (String) reply.get("listing_id");
	}

	/**
	 * Returns the first object in the array whose key equals value, or null when none does. items
	 * must be a non-null JSONArray of JSONObjects and value must be non-null, or the cast, the
	 * loop or value.equals throws.
	 */
	static JSONObject find(Object items, String key, String value) {
		for (Object item : (JSONArray) items)
			if (value.equals(((JSONObject) item).get(key)))
				return (JSONObject) item;
		return null;
	}

	/**
	 * The cast to Long holds because json-simple parses JSON integers as Long; a reply without
	 * pending_count unboxes null and throws.
	 */
	static long pendingCount(String listing) throws Exception {
		return (Long) post("requestType", "searchSingleItem", "listing_id", listing).get("pending_count");
	}

	/**
	 * Asks the service to run the node's getAccount (callNxt with requestTypeNxt) and reads
	 * balanceNQT from the result object, where it arrives as a string, hence the parse.
	 */
	static long balance(String phrase) throws Exception {
		JSONObject node = (JSONObject) post("requestType", "callNxt", "requestTypeNxt", "getAccount", "account", rs(phrase)).get("result");
		return Long.parseLong((String) node.get("balanceNQT"));
	}

	/**
	 * Runs once before all tests: it lists five items, waits until the last one shows in
	 * allListings, then places six orders and waits until the lamp, coin and chair pending counts
	 * are seen.
	 */
	@BeforeClass
	public static void listAndBuy() throws Exception {
		// The two tags give the lamp two entries in searchByTag, which a test checks in this
		// order.
		lamp = list(SELLER_1, "Red lamp", "500000000", "NXT", "item_tag1", "lamp", "item_tag2", "red");
		// The coin is priced at 250 units of the test asset; the a: prefix followed by the asset
		// id names the asset as currency, and the coin's buy below passes the same currency.
		coin = list(SELLER_1, "Gold coin", "250", "a:" + TestNode.ASSET);
		chair = list(SELLER_1, "Old chair", "100000000", "NXT");
		stool = list(SELLER_1, "Bar stool", "100000000", "NXT");
		bench = list(SELLER_1, "Long bench", "100000000", "NXT");
		// The buys come only after bench, the last of the five listings, appears in allListings.
		await(() -> find(post("requestType", "allListings").get("items"), "listing_id", bench) != null);
		// The lamp's two orders stay pending throughout; tests assert pending_count 2 on it and a
		// cancel refused because of them.
		lampOrder1 = buy(BUYER_1, lamp, "500000000");
		lampOrder2 = buy(BUYER_2, lamp, "500000000");
		coinOrder = buy(BUYER_1, coin, "250", "currency", "a:" + TestNode.ASSET);
		// The chair gets two orders so that one can be finalized and the other rejected by
		// separate tests.
		chairSold = buy(BUYER_1, chair, "100000000");
		chairRefunded = buy(BUYER_2, chair, "100000000");
		// another client's buy: no quantity and no encrypted shipping
		benchOrder = new NodeConfig().sendMoney(SELLER_RS, BUYER_2, 100000000L,
				"{\"request\":\"buy\",\"v\":\"1\",\"goodsId\":\"" + bench + "\",\"expireTime\":86400}", null);
		// The bench order is left out of this wait; it was sent as a payment of 100000000 NQT (1
		// NXT) carrying the buy request as its message, and its own test waits for it.
		await(() -> pendingCount(lamp) == 2 && pendingCount(coin) == 1 && pendingCount(chair) == 2);
	}

	/**
	 * Both request names must answer the lamp with the same fields, and searchByTag must give one
	 * entry per tag.
	 */
	@Test
	public void listItemShowsInAllListingsAndOncePerTag() throws Exception {
		// allListings and all_listings are asked in turn, and each must return the same listing
		// data.
		for (String name : new String[] { "allListings", "all_listings" }) {
			JSONObject item = find(post("requestType", name).get("items"), "listing_id", lamp);
			assertEquals("Red lamp", item.get("item_title"));
			// The price comes back as a JSON number (Long), not as the string that was sent.
			assertEquals(500000000L, item.get("price"));
			assertEquals(SELLER_RS, item.get("seller"));
		}
		// Collects the tag of every searchByTag entry that belongs to the lamp; the expected list
		// is lamp then red, the order in which item_tag1 and item_tag2 were given.
		List<Object> tags = new ArrayList<Object>();
		for (Object item : (JSONArray) post("requestType", "searchByTag").get("items"))
			if (lamp.equals(((JSONObject) item).get("listing_id")))
				tags.add(((JSONObject) item).get("tag"));
		assertEquals(List.of("lamp", "red"), tags);
		// A title without a price is refused as an invalid amount, and a price without a secret
		// phrase as a missing phrase; in both cases the whole reply must equal the ErrorMessages
		// constant.
		assertEquals(ErrorMessages.INVALID_AMOUNT, post("requestType", "listItem", "usersSecretPhrase", SELLER_1, "item_title", "x"));
		assertEquals(ErrorMessages.MISSING_SECRET_PHRASE, post("requestType", "listItem", "price", "1"));
	}

	/**
	 * Single-item and batch status queries must both report the lamp's counts: two pending and
	 * none sold, since no test finalizes a lamp order.
	 */
	@Test
	public void searchSingleItemAndItemStatusesCountOrders() throws Exception {
		JSONObject item = post("requestType", "searchSingleItem", "listing_id", lamp);
		assertEquals("Red lamp", item.get("item_title"));
		assertEquals(2L, item.get("pending_count"));
		assertEquals(0L, item.get("sold_count"));
		// item_statuses takes a JSON list of listing ids in jsonData. An id with no listing, 123
		// here, comes back with status unknown rather than failing the call, while
		// searchSingleItem on the same id gives UNKNOWN_LISTING.
		JSONArray statuses = (JSONArray) post("requestType", "item_statuses", "jsonData",
				"{\"items\":[{\"listing_id\":\"" + lamp + "\"},{\"listing_id\":\"123\"}]}").get("items");
		assertEquals("active", find(statuses, "listing_id", lamp).get("item_status"));
		assertEquals(2L, find(statuses, "listing_id", lamp).get("pending_count"));
		assertEquals("unknown", find(statuses, "listing_id", "123").get("item_status"));
		assertEquals(ErrorMessages.UNKNOWN_LISTING, post("requestType", "searchSingleItem", "listing_id", "123"));
		assertEquals(ErrorMessages.MISSING_JSON, post("requestType", "item_statuses"));
	}

	@Test
	public void ownListingsByAccountAndBySecretPhrase() throws Exception {
		// The seller's listings can be asked for by RS account, or under the alias own_listings by
		// secret phrase; both must report the lamp with its two pending orders.
		JSONObject byAccount = find(post("requestType", "ownListings", "account", SELLER_RS).get("items"), "listing_id", lamp);
		assertEquals(2L, byAccount.get("pending_count"));
		JSONObject byPhrase = find(post("requestType", "own_listings", "usersSecretPhrase", SELLER_1).get("items"), "listing_id", lamp);
		assertEquals(2L, byPhrase.get("pending_count"));
		// A buyer's own listings must not include the lamp.
		assertNull(find(post("requestType", "ownListings", "account", rs(BUYER_1)).get("items"), "listing_id", lamp));
		assertEquals(ErrorMessages.MISSING_ACCOUNT, post("requestType", "ownListings"));
	}

	@Test
	public void buyItemInNxtAndInAnAssetShowsInTheBuyersPurchases() throws Exception {
		// BUYER_1 bought both the lamp and the coin, and BUYER_2 only the lamp, so the coin must
		// be missing from BUYER_2's purchases.
		Object purchases = post("requestType", "ownPurchases", "account", rs(BUYER_1)).get("items");
		assertTrue(find(purchases, "listing_id", lamp) != null && find(purchases, "listing_id", coin) != null);
		purchases = post("requestType", "own_purchases", "usersSecretPhrase", BUYER_2).get("items");
		assertTrue(find(purchases, "listing_id", lamp) != null && find(purchases, "listing_id", coin) == null);
		// The asset order keeps its currency and the received quantity, 250, which is the price
		// given at listing.
		JSONObject order = find(post("requestType", "pendingPublicOrders", "listing_id", coin).get("buyings"), "buying_id", coinOrder);
		assertEquals("a:" + TestNode.ASSET, order.get("currency"));
		assertEquals(250L, order.get("receivedAmount"));
		// With listing_id but no finalPrice the reply is MISSING_PRICE, and with neither it is
		// MISSING_LISTING_ID, so the listing id is checked first.
		assertEquals(ErrorMessages.MISSING_PRICE, post("requestType", "buyItem", "usersSecretPhrase", BUYER_1, "listing_id", lamp));
		assertEquals(ErrorMessages.MISSING_LISTING_ID, post("requestType", "buyItem", "usersSecretPhrase", BUYER_1));
	}

	@Test
	public void sellerSeesDecryptedShippingAndThePublicDoesNot() throws Exception {
		// getItem with the seller's phrase lists pending orders with the shipping data decrypted:
		// address, method and message as the buyer sent them, and the buyer as an RS address.
		JSONObject item = post("requestType", "getItem", "listing_id", lamp, "usersSecretPhrase", SELLER_1);
		JSONObject order = find(item.get("pending_list"), "buying_id", lampOrder1);
		assertEquals("1 Main St, " + BUYER_1, order.get("shippingAddress"));
		assertEquals("post", order.get("selectedShippingMethod"));
		assertEquals("ring twice", order.get("message"));
		assertEquals(rs(BUYER_1), order.get("buyer_id"));
		// pendingOrders and getPendingOrders both decrypt for the seller; lampOrder2 must show
		// BUYER_2's address.
		for (String name : new String[] { "pendingOrders", "getPendingOrders" }) {
			JSONObject buying = find(post("requestType", name, "listing_id", lamp, "usersSecretPhrase", SELLER_1).get("buyings"), "buying_id", lampOrder2);
			assertEquals("1 Main St, " + BUYER_2, buying.get("shippingAddress"));
		}
		// searchPendingItem answers with a single order at the top level; the coin has only one
		// order, so that order must be coinOrder.
		JSONObject first = post("requestType", "searchPendingItem", "listing_id", coin, "usersSecretPhrase", SELLER_1);
		assertEquals(coinOrder, first.get("buying_id"));
		assertEquals("1 Main St, " + BUYER_1, first.get("shippingAddress"));
		// Without a secret phrase the same pending orders come back with no shippingAddress key at
		// all, both from getItemPublic and from pendingPublicOrders.
		JSONObject open = post("requestType", "getItemPublic", "listing_id", lamp);
		assertEquals(2L, open.get("pending_count"));
		assertFalse(find(open.get("pending_list"), "buying_id", lampOrder1).containsKey("shippingAddress"));
		assertFalse(find(post("requestType", "pendingPublicOrders", "listing_id", lamp).get("buyings"), "buying_id", lampOrder1).containsKey("shippingAddress"));
	}

	@Test
	public void finalizePurchaseMovesTheOrderFromPendingToSold() throws Exception {
		// The order is awaited in soldOrders before the other lists are checked.
		assertEquals("good", post("requestType", "finalizePurchase", "buying_id", chairSold, "usersSecretPhrase", SELLER_1,
				"messageToBuyer", "sent today").get("query_status"));
		await(() -> find(post("requestType", "soldOrders", "listing_id", chair, "usersSecretPhrase", SELLER_1).get("buyings"), "buying_id", chairSold) != null);
		JSONObject sold = find(post("requestType", "getSoldOrders", "listing_id", chair, "usersSecretPhrase", SELLER_1).get("buyings"), "buying_id", chairSold);
		// Sold orders still show the decrypted shipping address to the seller.
		assertEquals("1 Main St, " + BUYER_1, sold.get("shippingAddress"));
		assertTrue(find(post("requestType", "soldPublicOrders", "listing_id", chair).get("buyings"), "buying_id", chairSold) != null);
		// A finalized order must no longer be in the pending list.
		assertNull(find(post("requestType", "pendingOrders", "listing_id", chair, "usersSecretPhrase", SELLER_1).get("buyings"), "buying_id", chairSold));
		assertEquals(chairSold, post("requestType", "searchSoldItem", "listing_id", chair, "usersSecretPhrase", SELLER_1).get("buying_id"));
		// The sold count is 1 because chairRefunded is rejected, never sold, so only chairSold
		// counts.
		assertEquals(1L, post("requestType", "searchSingleItem", "listing_id", chair).get("sold_count"));
		assertEquals(ErrorMessages.MISSING_BUYING_ID, post("requestType", "finalize_purchase", "usersSecretPhrase", SELLER_1));
	}

	@Test
	public void aBuyWithoutQuantityOrShippingCountsAsOneAndCanBeFinalized() throws Exception {
		// The bench order came as a plain payment, so this test waits for it itself before reading
		// it.
		await(() -> pendingCount(bench) == 1);
		assertEquals(1L, find(post("requestType", "ownListings", "account", SELLER_RS).get("items"), "listing_id", bench).get("pending_count"));
		JSONObject order = find(post("requestType", "pendingOrders", "listing_id", bench, "usersSecretPhrase", SELLER_1).get("buyings"), "buying_id", benchOrder);
		// The buy carried no quantity, so the order reports 1; it had no shipping data, so the
		// address is an empty string rather than a missing key.
		assertEquals(1L, order.get("quantity"));
		assertEquals("", order.get("shippingAddress"));
		assertEquals("good", post("requestType", "finalizePurchase", "buying_id", benchOrder, "usersSecretPhrase", SELLER_1).get("query_status"));
		await(() -> (Long) post("requestType", "searchSingleItem", "listing_id", bench).get("sold_count") == 1);
	}

	@Test
	public void rejectPurchaseRefundsTheBuyer() throws Exception {
		// The balance is read before the reject and compared right after the reply with no wait,
		// so the refund of 100000000 NQT (the chair's price) must already be in BUYER_2's balance
		// when rejectPurchase answers, and nothing else may move that balance in between.
		long before = balance(BUYER_2);
		assertEquals("good", post("requestType", "rejectPurchase", "buying_id", chairRefunded, "usersSecretPhrase", SELLER_1,
				"messageToBuyer", "out of stock").get("query_status"));
		assertEquals(before + 100000000L, balance(BUYER_2));
		// The rejected order leaves the pending list and never appears in the sold list.
		await(() -> find(post("requestType", "pendingOrders", "listing_id", chair, "usersSecretPhrase", SELLER_1).get("buyings"), "buying_id", chairRefunded) == null);
		assertNull(find(post("requestType", "soldPublicOrders", "listing_id", chair).get("buyings"), "buying_id", chairRefunded));
		// The account of this phrase holds no coins and cannot pay a refund, so the call must fail
		// on funds; lampOrder1 stays pending for the other tests.
		JSONObject refused = post("requestType", "reject_purchase", "buying_id", lampOrder1, "usersSecretPhrase", "an account without coins");
		assertEquals("bad", refused.get("query_status"));
		assertTrue(refused.toString(), ((String) refused.get("errorDescription")).toLowerCase().contains("funds"));
		assertEquals(ErrorMessages.MISSING_BUYING_ID, post("requestType", "reject_purchase", "usersSecretPhrase", SELLER_1));
	}

	@Test
	public void cancelIsRefusedWhileOrdersArePendingAndEndsTheListing() throws Exception {
		// The lamp's two pending orders block its cancel, and the error text is matched exactly.
		JSONObject refused = post("requestType", "cancelItem", "listing_id", lamp, "usersSecretPhrase", SELLER_1);
		assertEquals("Cannot cancel: buying orders pending", refused.get("errorDescription"));
		// The stool has no orders, so the alias cancel_listing succeeds; the stool then disappears
		// from allListings, and item_statuses reports it as canceled.
		assertEquals("good", post("requestType", "cancel_listing", "listing_id", stool, "usersSecretPhrase", SELLER_1).get("query_status"));
		await(() -> find(post("requestType", "allListings").get("items"), "listing_id", stool) == null);
		JSONArray statuses = (JSONArray) post("requestType", "item_statuses", "jsonData", "{\"items\":[{\"listing_id\":\"" + stool + "\"}]}").get("items");
		assertEquals("canceled", find(statuses, "listing_id", stool).get("item_status"));
		// Buying the canceled stool is refused with LISTING_NOT_ACTIVE.
		assertEquals(ErrorMessages.LISTING_NOT_ACTIVE, post("requestType", "buyItem", "usersSecretPhrase", BUYER_1,
				"listing_id", stool, "finalPrice", "100000000", "shippingAddress", "x"));
		assertEquals(ErrorMessages.MISSING_LISTING_ID, post("requestType", "cancelItem", "usersSecretPhrase", SELLER_1));
	}
}
