package dalbelix.escrow.nxt;

import attachment.BralaLinException;
import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.NxtTransactions;
import dalbelix.escrow.model.MarketTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * One account's transactions with messages, as load() read them from the node.
 */
public final class NxtUtil {

	private final String account;
	public List<Transaction> transactions = new ArrayList<Transaction>();

	/** The account as RS or decimal. */
	public NxtUtil(String account) {
		this.account = account;
	}

	public void load() throws BralaLinException {
		transactions = NxtTransactions.getAccountTransactions(account);
	}

	/** The latest JSON message the account sent itself: its own statement of who it is. */
	public JsonUtil info() {
		return new JsonUtil(selfMessage(transactions, Codec.parseAccountId(account), Integer.MAX_VALUE));
	}

	/** The latest JSON message the account sent itself up to the height, or null. */
	public static JSONObject selfMessage(List<Transaction> transactions, long accountId, long height) {
		JSONObject latest = null;
		for (Transaction tx : transactions) {
			if (tx.senderId != accountId || tx.recipientId != accountId || tx.height > height)
				continue;
			JSONObject json = MarketTransaction.messageJson(tx);
			if (json != null)
				latest = json;
		}
		return latest;
	}
}
