/*
 * Serves every currently open marketplace listing as JSON. It takes all goods from the shared
 * Marketplace, keeps those whose time window contains the current clock time, and returns them
 * under "items" with query_status "good".
 */
package dalbelix.api;

import dalbelix.Application;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.Listing;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public final class AllListingsApi extends ApiRequestHandler {

    static final AllListingsApi INSTANCE = new AllListingsApi();

    private AllListingsApi() {
        super();
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {
		
		Marketplace instance = Marketplace.instance;
		
		final JSONObject response = new JSONObject();
		
		List<Listing> allListings = instance.getAllGoods();
		JSONArray jsonListings = new JSONArray();
			
		for (Listing listing : allListings) {
			// Listings missing either bound are skipped rather than treated as open. Both bounds
			// are inclusive, so a listing whose endTime equals now still appears.
			if (listing != null && listing.endTime != null && listing.startTime != null) {
				if(listing.endTime >= Application.clock.now() && listing.startTime <= Application.clock.now()) {
					JSONObject json = listing.toJson();
					jsonListings.add(json);
				}
			}
		}

		response.put("items", jsonListings);
		response.put("query_status", "good");

		return response;

    }

}
