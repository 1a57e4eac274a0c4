/*
 * Rebuilds the state of one order's escrow lock by walking the escrow account's transactions in
 * the order NxtUtil holds them. load must run before state is read: it fills state in place and
 * throws when no lock transaction for the order exists.
 */
package dalbelix.escrow.lock;

import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.escrow.EscrowFailureException;
import dalbelix.escrow.model.BuyOrder;
import dalbelix.escrow.model.LockParser;
import dalbelix.escrow.model.LockType;
import dalbelix.escrow.model.MarketTransaction;
import dalbelix.escrow.nxt.NxtUtil;

import org.json.simple.JSONObject;

/**
 * The escrow lock of a buy order, read from the escrow account's transactions: the lock itself
 * (peer A pays, peer B is named in recipientRS), then the unlock and freeze envelopes of its peers.
 */
public final class Lock {

	public static final class State {
		public String peerA;
		public String peerB;
		public LockStatus status;
		public Long lockHeight;
		public Long lockTimeout;
		public Long amountNQT;
		public boolean assetPayment;
		public String assetId;
		public Long assetAmount;
		public Long freezeHeight;
		public Long freezeTimeout;
	}

	private final BuyOrder order;
	private final NxtUtil nxtUtil;
	public final State state = new State();

	public Lock(BuyOrder order, NxtUtil nxtUtil) {
		this.order = order;
		this.nxtUtil = nxtUtil;
	}

	public void load() throws EscrowFailureException {
		boolean locked = false, unlocked = false, frozenA = false, frozenB = false;
		for (Transaction tx : nxtUtil.transactions) {
			JSONObject json = MarketTransaction.messageJson(tx);
			LockType type = json == null ? LockType.EMPTY : LockParser.parse(json);
			// The lock is the transaction whose own id equals the order's buying id; a second such
			// transaction would overwrite these fields.
			if (type == LockType.LOCK && Codec.toUnsignedLong(tx.id).equals(order.buyingId)) {
				locked = true;
				state.peerA = Codec.toRsAccount(tx.senderId);
				state.peerB = Codec.normalizeRs((String) json.get("recipientRS"));
				state.lockHeight = (long) tx.height;
				state.lockTimeout = Codec.parseLong(json.get("lock_timeout"));
				state.assetPayment = tx.assetTransfer != null;
				if (state.assetPayment) {
					state.assetId = Codec.toUnsignedLong(tx.assetTransfer.getAssetId());
					state.assetAmount = tx.assetTransfer.getQuantity();
				} else {
					state.amountNQT = tx.amount;
				}
				continue;
			}
			// Unlocks and freezes count only after the lock has been seen and only when lock_id
			// matches; String.valueOf lets lock_id be a number or text. A null message gives
			// EMPTY, so a null json is never read here.
			if (!locked || (type != LockType.UNLOCK && type != LockType.FREEZE)
					|| !order.buyingId.equals(String.valueOf(json.get("lock_id"))))
				continue;
			String sender = Codec.toRsAccount(tx.senderId);
			boolean fromA = sender.equals(state.peerA), fromB = sender.equals(state.peerB);
			if (type == LockType.UNLOCK) {
				// An unlock from any sender other than the two peers is ignored.
				unlocked |= fromA || fromB;
			} else if (fromA || fromB) {
				// Keeps the height of the first freeze by either peer.
				if (state.freezeHeight == null)
					state.freezeHeight = (long) tx.height;
				frozenA |= fromA;
				frozenB |= fromB;
			}
		}
		if (!locked)
			throw new EscrowFailureException("No lock " + order.buyingId + " at the escrow");
		state.freezeTimeout = state.lockTimeout;
		// An unlock wins over any freeze, then both peers frozen, then one. For example, if A
		// freezes and B then unlocks, the status is UNLOCKED.
		state.status = unlocked ? LockStatus.UNLOCKED : frozenA && frozenB ? LockStatus.FROZEN
				: frozenA ? LockStatus.FROZEN_A : frozenB ? LockStatus.FROZEN_B : LockStatus.LOCKED;
	}
}
