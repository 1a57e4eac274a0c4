/*
 * Builds and reads a sell listing's JSON. toJson writes the seller's request fields, plus the
 * chain fields once they are set. parse reads only the request fields back and leaves goodsId,
 * sellerRs, status and the times to the caller; GoodsList sets them from the sell transaction.
 * Shipping costs carry only an amount in JSON and take the listing's currency when read.
 */
package dalbelix.escrow.model;

import attachment.util.Codec;
import attachment.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A sell listing. Its JSON is both the sell request sent to the market account and the listing as
 * the API shows it; the fields that come from the chain (id, seller, times, status) are put once
 * they are known.
 */
public final class Listing {

	/**
	 * The sell transaction's id as an unsigned decimal, as GoodsList assigns it; parse never sets
	 * it.
	 */
	public String goodsId;
	public String sellerRs;
	public byte[] accountId;

	public String title;
	/**
	 * One currency for the whole listing: parse gives every shipping cost this currency too.
	 */
	public CurrencyAmount price;
	public Long quantity;
	/**
	 * A duration that GoodsList adds to startTime to get endTime, e.g. timestamp 1000 and
	 * expireTime 500 give endTime 1500.
	 */
	public Long expireTime;
	public Long level;
	public List<String> categories = new ArrayList<String>();
	public List<String> tags = new ArrayList<String>();
	public String description;
	public String mainImageUrl;
	public List<String> additionalImages = new ArrayList<String>();
	public List<ShippingOption> shippingOptions = new ArrayList<ShippingOption>();
	public String region;
	public String origin;
	public String escrow;

	public ListingStatus status;
	public Long startTime;
	public Long endTime;

	/**
	 * CANCEL maps to "canceled"; null and UNKNOWN both fall through to "unknown".
	 */
	public static String statusName(ListingStatus status) {
		if (status == ListingStatus.ACTIVE)
			return "active";
		if (status == ListingStatus.SOLD)
			return "sold";
		if (status == ListingStatus.CANCEL)
			return "canceled";
		return "unknown";
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// The request name is the enum name lower-cased, so "sell".
		JsonUtil.put(json, "request", MarketTransaction.requestName(OrderType.SELL));
		JsonUtil.put(json, "v", "1");
		JsonUtil.put(json, "listing_id", goodsId);
		JsonUtil.put(json, "seller", sellerRs);
		JsonUtil.put(json, "item_title", title);
		if (price != null) {
			JsonUtil.put(json, "price", price.amount);
			JsonUtil.put(json, "currency", price.currency);
		}
		JsonUtil.put(json, "quantity", quantity);
		JsonUtil.put(json, "expireTime", expireTime);
		JsonUtil.put(json, "level", level);
		json.put("categories", toArray(categories));
		json.put("tags", toArray(tags));
		JsonUtil.put(json, "item_description", description);
		JsonUtil.put(json, "main_image_url", mainImageUrl);
		json.put("additional_images", toArray(additionalImages));
		JSONArray shipping = new JSONArray();
		for (ShippingOption option : shippingOptions) {
			JSONObject o = new JSONObject();
			JsonUtil.put(o, "method", option.method);
			// Only the amount goes out and the listing's currency stands for it, e.g. a cost of 5
			// on a listing priced in an asset writes {"method": ..., "cost": 5}.
			if (option.cost != null)
				JsonUtil.put(o, "cost", option.cost.amount);
			shipping.add(o);
		}
		json.put("shipping", shipping);
		JsonUtil.put(json, "region", region);
		JsonUtil.put(json, "origin", origin);
		JsonUtil.put(json, "escrow", escrow);
		// Only when status is set, so a fresh listing sent as a request carries no item_status.
		if (status != null)
			json.put("item_status", statusName(status));
		JsonUtil.put(json, "start_time", startTime);
		JsonUtil.put(json, "end_time", endTime);
		return json;
	}

	/** Reads a listing back from the sell request that toJson wrote. */
	public static Listing parse(JSONObject json) {
		Listing listing = new Listing();
		listing.title = (String) json.get("item_title");
		String currency = (String) json.get("currency");
		// Built even when both keys are missing, which gives a price with a null currency and a
		// null amount.
		listing.price = new CurrencyAmount(currency, toLong(json.get("price")));
		listing.quantity = toLong(json.get("quantity"));
		listing.expireTime = toLong(json.get("expireTime"));
		listing.level = toLong(json.get("level"));
		listing.categories = toList(json.get("categories"));
		listing.tags = toList(json.get("tags"));
		listing.description = (String) json.get("item_description");
		listing.mainImageUrl = (String) json.get("main_image_url");
		listing.additionalImages = toList(json.get("additional_images"));
		// A listing without "shipping" keeps its empty option list.
		if (json.get("shipping") != null) {
			for (Object o : (JSONArray) json.get("shipping")) {
				JSONObject shipping = (JSONObject) o;
				ShippingOption option = new ShippingOption();
				option.method = (String) shipping.get("method");
				if (shipping.get("cost") != null)
					option.cost = new CurrencyAmount(currency, toLong(shipping.get("cost")));
				listing.shippingOptions.add(option);
			}
		}
		listing.region = (String) json.get("region");
		listing.origin = (String) json.get("origin");
		listing.escrow = (String) json.get("escrow");
		return listing;
	}

	/** A JSON number or its text; null stays null. */
	static Long toLong(Object value) {
		// The guard is needed because Codec.parseLong throws NumberFormatException on null, as
		// CodecTest shows.
		return value == null ? null : Codec.parseLong(value);
	}

	@SuppressWarnings("unchecked")
	private static JSONArray toArray(List<String> values) {
		JSONArray array = new JSONArray();
		array.addAll(values);
		return array;
	}

	@SuppressWarnings("unchecked")
	private static List<String> toList(Object array) {
		List<String> list = new ArrayList<String>();
		// A missing array gives an empty list, so the list fields are never null after parse.
		if (array != null)
			list.addAll((JSONArray) array);
		return list;
	}
}
