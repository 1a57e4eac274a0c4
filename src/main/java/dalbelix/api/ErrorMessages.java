/*
 * Builds the API's fixed error replies once, at class load; handlers return these shared instances
 * directly.
 */
package dalbelix.api;

import org.json.simple.JSONObject;

/**
 * The API's error replies, each a JSON object with errorCode and errorDescription.
 */
public final class ErrorMessages {

	/**
	 * The codes group causes: 0 internal, 1 wrong method, 7 host not allowed, 3 missing parameter,
	 * 4 malformed value, 5 unknown item, 6 inactive listing. Several replies share a code and
	 * differ only in their description.
	 */
	public static final JSONObject INTERNAL_ERROR = error(0, "Internal error");
	public static final JSONObject METHOD_NOT_POST = error(1, "This request is only accepted using POST");
	public static final JSONObject IP_NOT_ALLOWED = error(7, "Not allowed");

	public static final JSONObject MISSING_SECRET_PHRASE = error(3, "usersSecretPhrase not specified");
	public static final JSONObject MISSING_LISTING_ID = error(3, "listing_id not specified");
	public static final JSONObject MISSING_BUYING_ID = error(3, "buying_id not specified");
	public static final JSONObject MISSING_ACCOUNT = error(3, "account not specified");
	public static final JSONObject MISSING_GOODS_ID = error(3, "goodsId not specified");
	public static final JSONObject MISSING_SHIPPING_ADDRESS = error(3, "shippingAddress not specified");
	public static final JSONObject MISSING_JSON = error(3, "jsonData not specified");
	public static final JSONObject MISSING_LOCK_ID = error(3, "lock_id not specified");
	public static final JSONObject MISSING_PRICE = error(3, "finalPrice not specified");
	public static final JSONObject MISSING_REQUEST_TYPE = error(3, "requestTypeNxt not specified");

	public static final JSONObject INVALID_AMOUNT = error(4, "Incorrect price");
	public static final JSONObject INVALID_PRICE_RANGE = error(4, "Price out of range");
	public static final JSONObject INVALID_ESCROW = error(4, "Incorrect escrow");
	public static final JSONObject INVALID_IS_BUYER = error(4, "isBuyer must be true or false");
	public static final JSONObject INVALID_ACCOUNT = error(4, "Incorrect account");

	public static final JSONObject UNKNOWN_LISTING = error(5, "Unknown listing");
	public static final JSONObject BUYING_NOT_FOUND = error(5, "Unknown buying");
	public static final JSONObject LISTING_NOT_ACTIVE = error(6, "Listing is not active");

	private ErrorMessages() { }

	@SuppressWarnings("unchecked")
	private static JSONObject error(long code, String description) {
		// Each constant is one object handed to every caller, so a key added to a returned reply
		// would stay for all later replies; a reply that needs more fields must be a new object.
		JSONObject json = new JSONObject();
		json.put("errorCode", code);
		json.put("errorDescription", description);
		return json;
	}
}
