package dalbelix.escrow.lock;

/** LOCKED until a peer unlocks or freezes; FROZEN_A or FROZEN_B when one peer froze, FROZEN when both did. */
public enum LockStatus {
	LOCKED, UNLOCKED, FROZEN_A, FROZEN_B, FROZEN
}
