package dalbelix.escrow.model;

import org.json.simple.JSONObject;

/** A seller's mark that a buy order was delivered. */
public class PurchaseRequest {

	public static final OrderType TYPE = OrderType.PURCHASED;

	public String goodsId;
	public String buyingId;
	public String sellerRs;
	public Long quantity;

	public void parse(JSONObject json) {
		goodsId = (String) json.get("goodsId");
		buyingId = (String) json.get("buyingId");
		quantity = Listing.toLong(json.get("quantity"));
	}
}
