package dalbelix.escrow.model;

/** The kind of market request a transaction carries. */
public enum OrderType {
	EMPTY, SELL, BUY, CANCEL, PURCHASED, REFUNDED
}
