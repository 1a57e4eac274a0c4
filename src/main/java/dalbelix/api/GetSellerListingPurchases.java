/*
 * Builds the seller's view of one listing's purchases, passing the seller's secret phrase into
 * both searches. The reply has the same shape as the public one: listing JSON plus sold and
 * pending lists with their counts. Each order, however, carries its message, selected shipping
 * method and shipping address as plain strings instead of an encrypted block. The phrase is
 * checked before the listing id, and an EscrowException from the lookup or the searches propagates
 * to whoever calls handle.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.util.Codec;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;
import dalbelix.escrow.model.Listing;

public final class GetSellerListingPurchases extends ApiRequestHandler {
    static final GetSellerListingPurchases instance = new GetSellerListingPurchases();

    private GetSellerListingPurchases() {
        super("listing_id", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) throws EscrowException {
        String secretPhrase = Codec.trimToNull(req.getParameter("usersSecretPhrase"));

        if (secretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        String listingId = Codec.trimToNull(req.getParameter("listing_id"));

        if (listingId == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }

        Marketplace marketplace = Marketplace.instance;
        // The listing is found without the phrase; the phrase is used only by the two searches
        // below.
        Listing listing = marketplace.findGoods(listingId);

        if (listing == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }
        
        // Both searches take the phrase as well as the listing, unlike the public variants, which
        // take only the listing.
        List<BuyOrder> pending = marketplace.searchPendingBuyings(listing, secretPhrase);
        List<BuyOrder> sold = marketplace.searchPurchasedBuyings(listing, secretPhrase);
        final JSONArray pendingArr = new JSONArray();
        final JSONArray soldArr = new JSONArray();

        // Because the reply starts from the listing's JSON, the listing fields and the purchase
        // keys share one object.
        final JSONObject reply = listing.toJson();
        
        // With no sales only sold_count 0 is written, and sold_list is left out.
        if (sold.size() > 0) {
            for (final BuyOrder order : sold) {
                if (order != null) { 
                    JSONObject o = new JSONObject();
                    o.put("buying_id", order.buyingId);
                    o.put("buyer_id", order.buyerRs);
                    // A quantity of zero is shown as 1.
                    if (order.quantity != 0L)
                        o.put("quantity", order.quantity);
                    else 
                        o.put("quantity", 1L);
                    o.put("receivedAmount", Codec.nullToZero(order.amount));
                    o.put("sold_timestamp", Codec.nullToZero(order.timestamp));
                    // Message, shipping method and address are written through nullToEmpty, so an
                    // absent field never leaves its key null.
                    o.put("message", Codec.nullToEmpty(order.message));
                    o.put("selectedShippingMethod", Codec.nullToEmpty(order.shippingMethod));
                    o.put("shippingAddress", Codec.nullToEmpty(order.shippingAddress));
                    o.put("currency", Codec.nullToEmpty(order.currency));
                    soldArr.add(o);
                }
            }
            
            reply.put("sold_list", soldArr);
            reply.put("sold_count", sold.size());
        } else {
            reply.put("sold_count", 0);
        }
        
        // Pending orders get the same fields, and when none are pending only pending_count 0 is
        // written.
        if (pending.size() > 0) {
            for (final BuyOrder order : pending) {
                if (order != null) { 
                    JSONObject o = new JSONObject();
                    o.put("buying_id", order.buyingId);
                    o.put("buyer_id", order.buyerRs);
                    if (order.quantity != 0L)
                        o.put("quantity", order.quantity);
                    else 
                        o.put("quantity", 1L);
                    o.put("receivedAmount", Codec.nullToZero(order.amount));
                    o.put("sold_timestamp", Codec.nullToZero(order.timestamp));
                    o.put("message", Codec.nullToEmpty(order.message));
                    o.put("selectedShippingMethod", Codec.nullToEmpty(order.shippingMethod));
                    o.put("shippingAddress", Codec.nullToEmpty(order.shippingAddress));
                    o.put("currency", Codec.nullToEmpty(order.currency));
                    pendingArr.add(o);
                }
            }
            
            reply.put("pending_list", pendingArr);
            reply.put("pending_count", pending.size());
        } else {
            reply.put("pending_count", 0);
        }

        // The status is written last, after both lists.
        reply.put("query_status", "good");

        return reply;
    }
}
