/*
 * A shipping method and its cost, in the listing's currency.
 */
package dalbelix.escrow.model;

public final class ShippingOption {

	public String method;
	public CurrencyAmount cost;
}
