/*
 * Holds the market account's transactions and derives the market's info from the latest message
 * the account sent itself. scan must run before lookup; otherwise lookup sees an empty list and
 * returns a default AccountInfo.
 */
package dalbelix.escrow.scan;

import attachment.BralaLinException;
import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.NxtTransactions;
import dalbelix.escrow.data.AccountInfo;
import dalbelix.escrow.nxt.NxtUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The market account's transactions with messages: the sell and cancel requests sent to it, and
 * the info messages it sent itself.
 */
public final class AccountLookup {

	private final String account;
	public List<Transaction> transactions = new ArrayList<Transaction>();

	public AccountLookup(String account) {
		this.account = account;
	}

	/**
	 * The list is copied, but the Transaction objects in it are shared.
	 */
	public AccountLookup(AccountLookup other) {
		this.account = other.account;
		this.transactions = new ArrayList<Transaction>(other.transactions);
	}

	public void scan() throws BralaLinException {
		transactions = NxtTransactions.getAccountTransactions(account);
	}

	/** The market's info as of the height of the node's state. */
	public AccountInfo lookup(JSONObject state) {
		AccountInfo info = new AccountInfo();
		// The highest block height, e.g. numberOfBlocks 1 gives height 0, so messages in the first
		// block count and later ones do not; a missing key makes Codec.parseLong throw.
		long height = Codec.parseLong(state.get("numberOfBlocks")) - 1;
		JSONObject json = NxtUtil.selfMessage(transactions, Codec.parseAccountId(account), height);
		// With no self message yet, every field keeps AccountInfo's defaults.
		if (json == null)
			return info;
		if (json.get("standardFee") != null)
			info.standardFee = Codec.parseLong(json.get("standardFee"));
		if (json.get("extendedFee") != null)
			info.extendedFee = Codec.parseLong(json.get("extendedFee"));
		if (json.get("escrows") != null)
			for (Object escrow : (JSONArray) json.get("escrows"))
				info.escrowIds.add(String.valueOf(escrow));
		if (json.get("news") != null)
			for (Object news : (JSONArray) json.get("news"))
				info.news.add(String.valueOf(news));
		// String.valueOf makes a numeric version 1 and a text "1" read alike.
		info.version = json.get("version") == null ? null : String.valueOf(json.get("version"));
		return info;
	}
}
