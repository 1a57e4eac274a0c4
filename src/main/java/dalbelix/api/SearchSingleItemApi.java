/*
 * Returns one listing's JSON with counts of its pending and purchased buy orders, needing only
 * listing_id and no secret phrase. Counting errors are ignored, so the counts fall back to zero.
 */
package dalbelix.api;

import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.Listing;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

/**
 * Returns listing details with pending and sold order counts
 */
public final class SearchSingleItemApi extends ApiRequestHandler {

    static final SearchSingleItemApi INSTANCE = new SearchSingleItemApi();

    private SearchSingleItemApi() {
        super("listing_id");
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {

        final String listingId;

        if ((listingId = attachment.util.Codec.trimToNull(req.getParameter("listing_id"))) == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }

        Marketplace instance = Marketplace.instance;
    
        JSONObject response = new JSONObject();

        Listing l;

        if ((l = instance.findGoods(listingId)) == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        int pending_count, sold_count;
        pending_count = sold_count = 0;

        // If countPendingBuyings succeeds and countPurchasedBuyings throws, the pending count is
        // kept and sold_count stays 0, for example 2 and 0.
        try {
            pending_count = instance.countPendingBuyings(l);
            sold_count = instance.countPurchasedBuyings(l);
        } catch (final EscrowException e) {
            
        }

        try {
            response = l.toJson();

            response.put("pending_count", pending_count);
            response.put("sold_count", sold_count);
            response.put("query_status", "good");

        } catch (final Exception e) {
            // Only a failure while building the JSON gives query_status bad with errorCode 9.
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
        }

        return response;

    }

}
