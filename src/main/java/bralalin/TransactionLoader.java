/*
 * Builds a TRANSACTION table query, turns each returned row into a Transaction and returns the
 * non-phased ones. A bad required numeric column aborts only that row and logs its id; optional
 * columns fall back to zero or false.
 */
package bralalin;

import attachment.util.Codec;
import attachment.util.Log;
import attachment.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Loads transactions from the node's TRANSACTION table using BralaLin.queryRows.
public class TransactionLoader {

	// Public Methods //////////////////////////////////////////////////////////////////////////////////////////////////

	public List load(String filter) {

		String queryString = "SELECT * FROM TRANSACTION";

		String query = queryString;
		if (filter != null && filter.length() > 0) {
			// The filter follows after one space, so "WHERE HEIGHT > 100" gives SELECT * FROM
			// TRANSACTION WHERE HEIGHT > 100.
			query = queryString + " " + filter;
		}

		// This order fixes the row indexes read below, e.g. r[3] is AMOUNT and r[12] is VERSION.
		String[] columnNames = {
				"DB_ID",							//  0 long
				"ID",								//  1 long
				"RECIPIENT_ID",						//  2 long
				"AMOUNT",							//  3 long
				"HEIGHT",							//  4 int
				"BLOCK_ID",							//  5 long
				"TIMESTAMP",						//  6 int
				"TYPE",								//  7 byte
				"SUBTYPE",							//  8 byte
				"SENDER_ID",						//  9 long
				"BLOCK_TIMESTAMP",					// 10 int
				"REFERENCED_TRANSACTION_FULL_HASH",	// 11 byte[] hexstr
				"VERSION",							// 12 byte
				"HAS_MESSAGE",						// 13 boolean
				"HAS_ENCRYPTED_MESSAGE",			// 14 boolean
				"EC_BLOCK_HEIGHT",					// 15 int
				"EC_BLOCK_ID",						// 16 long
				"HAS_ENCRYPTTOSELF_MESSAGE",		// 17 boolean
				"TRANSACTION_INDEX",				// 18 int
				"PHASED",							// 19 boolean
				"HAS_PRUNABLE_MESSAGE",				// 20 boolean
				"HAS_PRUNABLE_ENCRYPTED_MESSAGE"	// 21 boolean
		};

		List list = new ArrayList();
		List rows = BralaLin.queryRows(query, columnNames);

		for(Iterator it = rows.iterator(); it.hasNext();) {

			String[] r = (String[])it.next();

			if (r == null || r.length == 0 || r.length != 22)
				continue;

			try {
				Transaction tx = new Transaction();

				// Fields not read from the table get fixed defaults, and a null cell in a required
				// column throws NumberFormatException.
				tx.deadline = 0;
				tx.senderPublicKey = null;
				tx.amount = Long.parseLong(r[3]); // amount
				tx.fee = 0L;
				tx.type = Byte.parseByte(r[7]); // type
				tx.subtype = Byte.parseByte(r[8]); // subtype
				tx.version = Byte.parseByte(r[12]); // version
				tx.timestamp = Integer.parseInt(r[6]); // timestamp
				tx.recipientId = Long.parseLong(r[2]); // recipientId
				tx.senderId = Long.parseLong(r[9]); // senderId
				// Kept as the lower-cased, trimmed string from queryRows, or null when the column
				// is absent.
				tx.referencedTransactionFullHash = r[11]; // referencedTransactionFullHash
				tx.signature = null;
				tx.fullHash = null;
				tx.attachmentBytes = null;

				try {
					// A missing or non-numeric HEIGHT becomes 0 instead of dropping the row; the
					// EC block fields below work the same way.
					tx.height = Integer.parseInt(r[4]); // height
				} catch (Exception e) {
					tx.height = 0;
				}

				tx.id = Long.parseLong(r[1]); // transactionId
				tx.senderAccount = Codec.toRsAccount(tx.senderId); // derived from senderId
				try {
					tx.ecBlockHeight = Integer.parseInt(r[15]); // ecBlockHeight
				} catch (Exception e) {
					tx.ecBlockHeight = 0;
				}
				try {
					tx.ecBlockId = Long.parseLong(r[16]); // ecBlockId
				} catch (Exception e) {
					tx.ecBlockId = 0L;
				}
				try {
					// Boolean.parseBoolean does not throw; anything but "true" gives false.
					tx.phased = Boolean.parseBoolean(r[19]); // phased
				} catch (Exception e) {
					tx.phased = false;
				}
				tx.prunablePlainMessage = null;
				tx.transactionIndex = 0;

				if (tx.phased) {
					// phased transactions are skipped
				} else {
					list.add(tx);
				}
			} catch (Exception e) {

				// For the log, a parsable nonzero id is shown through Codec.toUnsignedLong, a zero
				// or unparsable one as its raw text, and a null one as empty.
				String txId = "";
				if (r[1] != null) {
					long longTxId = 0L;
					try {
						longTxId = Long.parseLong(r[1]);
					} catch (Exception e2) {
						// ignore this one
					}
					if (longTxId != 0L) {
						txId = Codec.toUnsignedLong(longTxId);
					} else {
						txId = r[1]; // unparsed Long
					}
				}

				Log.error("TX " + txId + ": " + e.getMessage());
			}
		}

		return list;
	}
}
