/*
 * Takes a batch of listing ids packed in a jsonData parameter and returns, for each one, its
 * status name and its pending and sold buy-order counts. A first pass resolves ids into listings,
 * replacing unknown or failing lookups with placeholders of UNKNOWN status. A second pass queries
 * the marketplace counts and builds the result array. A malformed JSON string throws
 * ParseException out of handle.
 */
package dalbelix.api;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import attachment.util.Codec;
import attachment.util.Log;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.ListingStatus;

public final class ListingStatusQuery extends ApiRequestHandler {
    static final ListingStatusQuery INSTANCE = new ListingStatusQuery();

    private ListingStatusQuery() {
        super(new String[]{"jsonData"});
    }

    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) throws ParseException {
        String jsonStr = Codec.trimToNull(request.getParameter("jsonData"));
        if (jsonStr == null) {
            return ErrorMessages.MISSING_JSON;
        }

        JSONParser parser = new JSONParser();
        JSONObject requestObj = (JSONObject)parser.parse(jsonStr);
        // Guards against the parser yielding null, as it does for the literal text null; this is
        // reported as missing JSON.
        if (requestObj == null) {
            return ErrorMessages.MISSING_JSON;
        }      

        JSONArray itemsArr = (JSONArray)requestObj.get("items");
        if (itemsArr == null) {
            return ErrorMessages.MISSING_JSON;
        }      
        
        Marketplace marketplace = Marketplace.instance;
        
        List<Listing> items = new ArrayList<Listing>();
        for (Object itemsObj : itemsArr) {
    		if(itemsObj == null) {
    			continue;
    		}
    		
    		JSONObject item = (JSONObject)itemsObj;
    		String listingId = Codec.trimToNull((String)item.get("listing_id"));
    		// Entries without a listing_id are skipped, so the output can hold fewer rows than the
    		// request.
    		if(listingId == null) {
    			continue;
    		}
    		
    		Listing listing = null;
    		try {
    			listing = marketplace.findGoods(listingId);
    		} catch (Exception e1) {
    			Log.warn("Search item " + listingId + " failed", e1);
    		}
    		// A lookup that found nothing or threw still produces a row. The placeholder keeps the
    		// requested id and has UNKNOWN status.
    		if(listing == null) {
    			listing = new Listing();
    			listing.goodsId = listingId;
    			listing.title = "";
    			listing.sellerRs = null;
    			listing.status = ListingStatus.UNKNOWN;
    		}
    		items.add(listing);
        }
    
        JSONArray resultArr = new JSONArray();
        for (Listing listing : items) {
            if (listing == null) {
                continue;
            }
            int pendingCount = 0;
            int soldCount = 0;
            // Counts default to 0. If the pending count succeeds and the sold count throws, the
            // row keeps the pending value with a sold_count of 0 (for example, 2 and 0).
            try {
				pendingCount = marketplace.countPendingBuyings(listing);
				soldCount = marketplace.countPurchasedBuyings(listing);
			} catch (EscrowException e) {
			}
            JSONObject jsonListing = new JSONObject();
            jsonListing.put("listing_id", Codec.nullToEmpty(listing.goodsId));
            jsonListing.put("item_status", Listing.statusName(listing.status));
            jsonListing.put("pending_count", pendingCount);
            jsonListing.put("sold_count", soldCount);
            resultArr.add(jsonListing);
        }
        
        JSONObject response = new JSONObject();
        response.put("items", resultArr);
        response.put("query_status", "good");

        return response;
    }
}
