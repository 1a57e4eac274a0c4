package dalbelix.escrow.model;

/** An amount in a currency: "NXT" (in NQT) or "a:" and an asset id (in QNT). */
public final class CurrencyAmount {

	public String currency;
	public Long amount;

	public CurrencyAmount(String currency, Long amount) {
		this.currency = currency;
		this.amount = amount;
	}
}
