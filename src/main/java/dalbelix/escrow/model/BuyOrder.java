package dalbelix.escrow.model;

import attachment.crypto.EncryptedData;

import org.json.simple.JSONObject;

/**
 * A buyer's order on a listing: the request it sends, the payment read back from its transaction
 * and the shipping details, which travel encrypted for the seller.
 */
public final class BuyOrder {

	public static final OrderType TYPE = OrderType.BUY;

	public String goodsId;
	public String sellerRs;
	public String buyerRs;
	public String escrowRs;
	public String buyingId;

	public Long amount;
	public String currency;
	public Long quantity;
	public Long timestamp;
	public Long expireTime;
	public Long expiration;
	public Long height;

	public String shippingMethod;
	public String shippingAddress;
	public String message;
	public EncryptedData encryptedShipping;

	/** Reads the fields of a buy request. */
	public void parseRequest(JSONObject json) {
		goodsId = (String) json.get("goodsId");
		// Buy orders without quantity count as one
		quantity = json.get("quantity") == null ? 1L : Listing.toLong(json.get("quantity"));
		expireTime = Listing.toLong(json.get("expireTime"));
	}

	/** Reads the decrypted shipping details. */
	public void parseShipping(JSONObject json) {
		shippingMethod = (String) json.get("shippingMethod");
		shippingAddress = (String) json.get("shippingAddress");
		message = (String) json.get("message");
	}
}
