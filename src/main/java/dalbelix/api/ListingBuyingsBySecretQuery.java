/*
 * Reports the pending buy orders of one listing, including buyer message and shipping details, for
 * a caller who supplies a secret phrase and a listing id. Both parameters are checked first. The
 * listing is then resolved and the phrase is handed to the marketplace search, whose
 * EscrowException becomes a bad status with errorCode 9. The listing's own JSON becomes the
 * response and gains a buyings array, plus a status and pending_count chosen by whether any orders
 * were found.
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
import dalbelix.escrow.model.ListingStatus;

public final class ListingBuyingsBySecretQuery extends ApiRequestHandler {
    static final ListingBuyingsBySecretQuery INSTANCE = new ListingBuyingsBySecretQuery();

    private ListingBuyingsBySecretQuery() {
        super(new String[]{"listing_id", "usersSecretPhrase"});
    }

    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) {
        String secretPhrase = Codec.trimToNull(request.getParameter("usersSecretPhrase"));
        if (secretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        String listingId = Codec.trimToNull(request.getParameter("listing_id"));
        if (listingId == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }
        
    	Marketplace marketplace = Marketplace.instance;
        JSONObject response = new JSONObject();
    	// An unknown id returns the shared unknown-listing error, so the search below always
    	// receives a resolved listing.
    	Listing listing = marketplace.findGoods(listingId);
    	if(listing == null) {
            return ErrorMessages.UNKNOWN_LISTING; 
    	}
    	
    	List<BuyOrder> buyings;
		try {
			buyings = marketplace.searchPendingBuyings(listing, secretPhrase);
		} catch (EscrowException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());   		
            return response;
		} 
        try {
        	// The empty object built above is replaced here. The error fields set in the catch
        	// below therefore land on the listing's JSON, unless toJson itself failed.
        	response = listing.toJson();
    
        	JSONArray itemsArr = new JSONArray();
            if(buyings.size() > 0) {
            	for(BuyOrder b: buyings) {
            		if(b == null) {
            			continue;
            		}
                    JSONObject item = new JSONObject();
                    item.put("buying_id", b.buyingId);
                    
                    item.put("buyer_id", b.buyerRs);
                    // A quantity of 0 is reported as 1, while any other value passes through.
                    if (b.quantity != 0) {
		            	item.put("quantity", b.quantity);
                    }
                    else {
		            	item.put("quantity", 1L);
                    }
	                // Absent amounts and timestamps go through nullToZero and text fields through
	                // nullToEmpty, so every item carries the same keys.
	                item.put("receivedAmount", Codec.nullToZero(b.amount));
                    item.put("sold_timestamp", Codec.nullToZero(b.timestamp)); 
                    item.put("message", Codec.nullToEmpty(b.message));
                    item.put("selectedShippingMethod", Codec.nullToEmpty(b.shippingMethod));
                    item.put("shippingAddress", Codec.nullToEmpty(b.shippingAddress));
                    item.put("currency", Codec.nullToEmpty(b.currency));
                    itemsArr.add(item);
            	}
            	
            	response.put("query_status", "good");
            	response.put("pending_count",buyings.size());
            }
            else {
            	// With no pending orders the status reflects the listing itself: ACTIVE reports
            	// available, SOLD reports sold, CANCEL reports canceled, and anything else reports
            	// no_pending. pending_count is 0 and buyings is an empty array.
            	if(listing.status == ListingStatus.ACTIVE) {
                	response.put("query_status", "available");
            	}
            	else if(listing.status == ListingStatus.SOLD) {
                	response.put("query_status", "sold"); 
            	}
            	else if(listing.status == ListingStatus.CANCEL) {
            		response.put("query_status", "canceled");	
            	}
            	else {
                    response.put("query_status", "no_pending");
            	}
                response.put("pending_count", 0);
            }
            response.put("buyings", itemsArr);
        } catch (Exception e1) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e1.getMessage());
        }

    	return response;
    }
}
