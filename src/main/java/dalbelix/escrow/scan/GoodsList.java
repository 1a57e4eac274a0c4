package dalbelix.escrow.scan;

import attachment.BralaLinException;
import attachment.Transaction;
import attachment.util.Codec;
import dalbelix.escrow.model.CancelRequest;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.ListingStatus;
import dalbelix.escrow.model.MarketTransaction;
import dalbelix.escrow.model.OrderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The market's listings, read from the sell and cancel requests sent to the market account. Each
 * listing is made once and updated in place, so every holder of it sees a cancel.
 */
public final class GoodsList {

	private final String account;
	/** Goods id to listing, canceled ones included. */
	private final Map<String, Listing> made;
	/** The listings not canceled, in chain order. */
	public List<Listing> listings;

	public GoodsList(String account) {
		this.account = account;
		this.made = new HashMap<String, Listing>();
		this.listings = new ArrayList<Listing>();
	}

	public GoodsList(GoodsList other) {
		this.account = other.account;
		this.made = new HashMap<String, Listing>(other.made);
		this.listings = new ArrayList<Listing>(other.listings);
	}

	public void update(AccountLookup lookup) throws BralaLinException {
		long market = Codec.parseAccountId(account);
		List<Listing> result = new ArrayList<Listing>();
		for (Transaction tx : lookup.transactions) {
			JSONObject json = MarketTransaction.messageJson(tx);
			if (tx.recipientId != market || json == null)
				continue;
			try {
				OrderType type = MarketTransaction.parseType(json);
				if (type == OrderType.SELL) {
					result.add(listingOf(tx, json));
				} else if (type == OrderType.CANCEL) {
					CancelRequest cancel = new CancelRequest();
					cancel.parse(json);
					Listing listing = made.get(cancel.goodsId);
					// only the listing's seller can cancel it
					if (listing != null && listing.sellerRs.equals(Codec.toRsAccount(tx.senderId))) {
						listing.status = ListingStatus.CANCEL;
						result.remove(listing);
					}
				}
			} catch (Exception e) {
				// a message that is no market request is passed over
			}
		}
		listings = result;
	}

	private Listing listingOf(Transaction tx, JSONObject json) {
		String goodsId = Codec.toUnsignedLong(tx.id);
		Listing listing = made.get(goodsId);
		if (listing == null) {
			listing = Listing.parse(json);
			listing.goodsId = goodsId;
			listing.sellerRs = Codec.toRsAccount(tx.senderId);
			listing.startTime = (long) tx.timestamp;
			listing.endTime = listing.startTime + listing.expireTime;
			listing.status = ListingStatus.ACTIVE;
			made.put(goodsId, listing);
		}
		return listing;
	}
}
