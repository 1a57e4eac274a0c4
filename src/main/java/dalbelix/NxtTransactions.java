package dalbelix;

import attachment.AssetTransferAttachment;
import attachment.BralaLinException;
import attachment.EncryptedMessageAttachment;
import attachment.MessageAttachment;
import attachment.PlainException;
import attachment.Transaction;
import attachment.util.Codec;
import bralalin.TransactionLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Reads whole transactions back from the node.
 */
public final class NxtTransactions {

	private NxtTransactions() { }

	/** The node's record of the transaction, or null when the node has none under that id. */
	public static Transaction getTransaction(String id, boolean withAttachment) throws BralaLinException {
		JSONObject json = NodeConfig.request("getTransaction", "transaction", id);
		if (json.get("errorDescription") != null)
			return null;
		Transaction tx = new Transaction();
		tx.id = Codec.parseUnsignedLong((String) json.get("transaction"));
		tx.senderId = Codec.parseUnsignedLong((String) json.get("sender"));
		tx.senderAccount = Codec.toRsAccount(tx.senderId);
		tx.recipientId = Codec.parseUnsignedLong((String) json.get("recipient"));
		tx.amount = Codec.parseLong(json.get("amountNQT"));
		tx.timestamp = Codec.parseLong(json.get("timestamp")).intValue();
		tx.height = Codec.parseLong(json.get("height")).intValue();
		tx.type = Codec.parseLong(json.get("type")).byteValue();
		tx.subtype = Codec.parseLong(json.get("subtype")).byteValue();
		JSONObject attachment = (JSONObject) json.get("attachment");
		if (withAttachment && attachment != null) {
			tx.message = MessageAttachment.parse(attachment);
			try {
				tx.encryptedMessage = EncryptedMessageAttachment.parse(attachment);
			} catch (PlainException e) {
				// kept without the encrypted message, as Marketplace keeps such orders
			}
			if (attachment.get("asset") != null)
				tx.assetTransfer = new AssetTransferAttachment(attachment);
		}
		return tx;
	}

	/**
	 * Every transaction with a message that the account sent or received, in chain order; a null
	 * account gives every transaction with a message. The account is RS or decimal.
	 */
	public static List<Transaction> getAccountTransactions(String account) throws BralaLinException {
		Long accountId = account == null ? null : Codec.parseAccountId(account);
		List<Transaction> result = new ArrayList<Transaction>();
		for (Object row : new TransactionLoader().load("WHERE HAS_MESSAGE = TRUE ORDER BY DB_ID")) {
			Transaction found = (Transaction) row;
			if (accountId != null && found.senderId != accountId && found.recipientId != accountId)
				continue;
			Transaction tx = getTransaction(Codec.toUnsignedLong(found.id), true);
			if (tx != null)
				result.add(tx);
		}
		return result;
	}
}
