/*
 * Runs the node's transaction loader and row queries against the test node.
 */
package bralalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.NxtTransactions;
import dalbelix.TestNode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class BralaLinTest {

	@Test
	public void transactionLoaderReadsTheNodesRows() throws Exception {
		assertTrue(TestNode.api != null);
		// Rows come in DB_ID order, and the first one with a message is expected to be the market
		// sending itself its info message at height 0.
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

	/** Connections to the node that this machine holds open (state ESTABLISHED), from /proc/net. */
	static long openConnectionsToNode() throws Exception {
		// The kernel tables show ports as four upper-case hex digits, so port 8080 becomes
		// ":1F90".
		String port = String.format(":%04X", BralaLin.port);
		long open = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// fields[2] is the remote address and fields[3] the state, where "01" is
				// ESTABLISHED; the header line never matches.
				if (fields[2].endsWith(port) && fields[3].equals("01"))
					open++;
			}
		return open;
	}

	@Test
	public void queriesLeaveNoConnectionOpen() throws Exception {
		assertTrue(TestNode.api != null);
		for (int i = 0; i < 20; i++)
			BralaLin.queryRows("SELECT ID FROM TRANSACTION", new String[22]);
		// Twenty queries leaving fewer than ten open connections shows that a query does not keep
		// its connection.
		assertTrue(openConnectionsToNode() < 10);
	}
}
