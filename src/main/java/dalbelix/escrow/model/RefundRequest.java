package dalbelix.escrow.model;

/** A seller's refund of a buy order; it carries the same fields as a purchase mark. */
public final class RefundRequest extends PurchaseRequest {

	public static final OrderType TYPE = OrderType.REFUNDED;
}
