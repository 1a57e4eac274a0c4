package bralalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.NxtTransactions;
import dalbelix.TestNode;

import java.util.List;

import org.junit.Test;

public class BralaLinTest {

	@Test
	public void transactionLoaderReadsTheNodesRows() throws Exception {
		assertTrue(TestNode.api != null);
		List rows = new TransactionLoader().load("WHERE HAS_MESSAGE = TRUE ORDER BY DB_ID");
		Transaction first = (Transaction) rows.get(0);
		long market = Codec.parseAccountId("NXT-2222-3333-4444-55555");
		assertEquals(market, first.senderId);
		assertEquals(market, first.recipientId);
		assertEquals(0, first.height);
		Transaction whole = NxtTransactions.getTransaction(Codec.toUnsignedLong(first.id), true);
		assertEquals(first.id, whole.id);
		assertTrue(Codec.bytesToString(whole.message.getMessageBytes()).contains("standardFee"));
	}
}
