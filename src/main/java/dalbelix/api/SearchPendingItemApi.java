/*
 * Looks up one listing and the pending buy orders visible with the given secret phrase, and
 * replies with the listing's JSON extended by the first pending order's details. Both
 * usersSecretPhrase and listing_id are required, and an unknown listing gives UNKNOWN_LISTING. An
 * EscrowException from the pending search answers bad with errorCode 9. With no pending orders,
 * the listing status picks the query_status instead.
 */
package dalbelix.api;

import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.ListingStatus;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

/**
 * Returns listing details and pending order fields, if exist
 */
public final class SearchPendingItemApi extends ApiRequestHandler {

    static final SearchPendingItemApi INSTANCE = new SearchPendingItemApi();

    private SearchPendingItemApi() {
        super("listing_id", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {

        final String secretPhrase;

        if ((secretPhrase = attachment.util.Codec.trimToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        final String listingId;

        if ((listingId = attachment.util.Codec.trimToNull(req.getParameter("listing_id"))) == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }

        Marketplace instance = Marketplace.instance;
    
        // This object only carries the search error; on the normal path it is replaced by the
        // listing's own JSON.
        JSONObject response = new JSONObject();

        Listing l;

        if ((l = instance.findGoods(listingId)) == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        List<BuyOrder> pending = null;

        try {
            pending = instance.searchPendingBuyings(l, secretPhrase);
        } catch (final EscrowException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
            return response;
        }

        try {
            response = l.toJson();

            // Only the first order's fields are sent, while pending_count gives the full size, so
            // a listing with three pending orders reports one buyer and a count of 3.
            if (pending.size() > 0) {
                BuyOrder bo = pending.get(0);

                // A null first entry still yields query_status good with the count, only without
                // the order fields.
                if(bo !=  null) {
                    response.put("buying_id", bo.buyingId);
                    response.put("buyer_id", bo.buyerRs);
                    response.put("receivedAmount", attachment.util.Codec.nullToZero(bo.amount));
                    response.put("sold_timestamp", attachment.util.Codec.nullToZero(bo.timestamp));
                    response.put("message", attachment.util.Codec.nullToEmpty(bo.message));
                    response.put("selectedShippingMethod", attachment.util.Codec.nullToEmpty(bo.shippingMethod));
                    response.put("shippingAddress", attachment.util.Codec.nullToEmpty(bo.shippingAddress));
                    response.put("currency", attachment.util.Codec.nullToEmpty(bo.currency));
                }

                response.put("query_status", "good");
                response.put("pending_count", pending.size());
            }
            else {

                // Without pending orders, ACTIVE maps to available, SOLD to sold, CANCEL to
                // canceled and any other status to no_pending, always with pending_count 0.
                if(l.status == ListingStatus.ACTIVE) {
                    response.put("query_status", "available");
                }
                else if(l.status == ListingStatus.SOLD) {
                    response.put("query_status", "sold");
                }
                else if(l.status == ListingStatus.CANCEL) {
                    response.put("query_status", "canceled");
                }
                else {
                    response.put("query_status", "no_pending");
                }

                response.put("pending_count", 0);
            }

        } catch (final Exception e) {
            // If toJson itself fails, the error goes into the first, empty object. Later failures
            // add the error keys to the listing JSON.
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
        }

        return response;

    }

}
