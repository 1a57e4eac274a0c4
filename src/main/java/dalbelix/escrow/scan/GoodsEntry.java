/*
 * Collects the buy, purchased and refunded requests for one listing from the transactions it
 * reads, unwrapping escrow envelopes first. scan builds its result in a local list and assigns it
 * only at the end, so a throw from the node call leaves the previous list in place.
 */
package dalbelix.escrow.scan;

import attachment.BralaLinException;
import attachment.Transaction;
import dalbelix.NxtTransactions;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.LockParser;
import dalbelix.escrow.model.LockType;
import dalbelix.escrow.model.MarketTransaction;
import dalbelix.escrow.model.OrderType;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * One listing and the buy, purchase and refund requests on it, plain or inside an escrow envelope,
 * in chain order.
 */
public final class GoodsEntry {

	private final String account;
	public final Listing listing;
	public List<MarketTransaction> transactions = new ArrayList<MarketTransaction>();

	public GoodsEntry(Listing listing, String account) {
		this.listing = listing;
		this.account = account;
	}

	/**
	 * Shares the same listing object but copies the list of transactions.
	 */
	public GoodsEntry(GoodsEntry other) {
		this.listing = other.listing;
		this.account = other.account;
		this.transactions = new ArrayList<MarketTransaction>(other.transactions);
	}

	public void scan() throws BralaLinException {
		List<MarketTransaction> result = new ArrayList<MarketTransaction>();
		for (Transaction tx : NxtTransactions.getAccountTransactions(null)) {
			JSONObject json = MarketTransaction.messageJson(tx);
			if (json == null)
				continue;
			try {
				JSONObject request = json;
				if (LockParser.parse(json) != LockType.EMPTY)
					request = (JSONObject) ((JSONObject) json.get("transaction")).get("message");
				OrderType type = MarketTransaction.parseType(request);
				// The listing's goodsId must be non-null; a request goodsId of another type simply
				// fails equals.
				if ((type == OrderType.BUY || type == OrderType.PURCHASED || type == OrderType.REFUNDED)
						&& listing.goodsId.equals(request.get("goodsId")))
					result.add(new MarketTransaction(type, tx));
			} catch (Exception e) {
				// an envelope without a request, or a message that is no market request
			}
		}
		transactions = result;
	}
}
