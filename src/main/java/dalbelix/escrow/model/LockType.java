package dalbelix.escrow.model;

/** The kind of escrow envelope a message is, or EMPTY when it is none. */
public enum LockType {
	EMPTY, LOCK, UNLOCK, FREEZE
}
