package dalbelix.escrow.model;

import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.escrow.PurchaseException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A transaction that carries a market request, with the kind of that request.
 */
public final class MarketTransaction {

	public final OrderType type;
	public final Transaction transaction;

	public MarketTransaction(OrderType type, Transaction transaction) {
		this.type = type;
		this.transaction = transaction;
	}

	/** The name a request of this kind carries under "request". */
	public static String requestName(OrderType type) {
		return type.name().toLowerCase();
	}

	/** EMPTY for a message without "request"; a request name this market does not know throws. */
	public static OrderType parseType(JSONObject json) throws PurchaseException {
		Object request = json.get("request");
		if (request == null)
			return OrderType.EMPTY;
		for (OrderType type : OrderType.values())
			if (type != OrderType.EMPTY && requestName(type).equals(request))
				return type;
		throw new PurchaseException("Unknown request " + request);
	}

	/** The transaction's message as a JSON object, or null when it has none or it is no JSON object. */
	public static JSONObject messageJson(Transaction tx) {
		if (tx.message == null)
			return null;
		try {
			Object json = new JSONParser().parse(Codec.bytesToString(tx.message.getMessageBytes()));
			return json instanceof JSONObject ? (JSONObject) json : null;
		} catch (ParseException e) {
			return null;
		}
	}
}
