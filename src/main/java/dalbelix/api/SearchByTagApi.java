/*
 * Lists open listings once per tag. Each listing in its time window is copied into one JSON entry
 * per non-null tag, with that tag added under "tag", and all entries are returned under "items".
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

public final class SearchByTagApi extends ApiRequestHandler {

    static final SearchByTagApi INSTANCE = new SearchByTagApi();

    private SearchByTagApi() {
        super();
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {
		
		Marketplace instance = Marketplace.instance;
		
		final JSONObject response = new JSONObject();
		
		List<Listing> allListings = instance.getAllGoods();
		JSONArray jsonListings = new JSONArray();
			
		for (Listing listing : allListings) {
			if (listing != null && listing.endTime != null && listing.startTime != null) {
				if(listing.endTime >= Application.clock.now() && listing.startTime <= Application.clock.now()) {
					// A listing with tags a, null and b gives two entries that differ only in tag.
					// A listing whose tag list is empty gives none.
					for(String tag : listing.tags) {
						if(tag != null) {
							JSONObject json = listing.toJson();
							json.put("tag", tag);
							jsonListings.add(json);
						}
					}
				}
			}
		}

		response.put("items", jsonListings);
		response.put("query_status", "good");

		return response;

    }

}
