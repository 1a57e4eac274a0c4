package dalbelix.escrow.model;

import org.json.simple.JSONObject;

/** A seller's request to take a listing down. */
public final class CancelRequest {

	public static final OrderType TYPE = OrderType.CANCEL;

	public String goodsId;
	public String sellerRs;

	public void parse(JSONObject json) {
		goodsId = (String) json.get("goodsId");
	}
}
