/*
 * Answers a lookup of the listings tied to an account's buy orders: the account parameter is
 * trimmed, the marketplace singleton returns the matching listings, and each non-null one is
 * serialized by its own toJson into an items array returned beside a good status.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.util.Codec;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.Listing;

public final class AccountItemsQuery extends ApiRequestHandler {
    static final AccountItemsQuery INSTANCE = new AccountItemsQuery();

    private AccountItemsQuery() {
        super(new String[]{"account"});
    }

    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) {
        // A blank or whitespace-only value counts as absent, so the missing-account error comes
        // back before the marketplace is touched.
        String account = Codec.trimToNull(request.getParameter("account"));
        if (account == null) {
            return ErrorMessages.MISSING_ACCOUNT;
        }
        
    	Marketplace marketplace = Marketplace.instance;
        JSONObject response = new JSONObject();
        List<Listing> buyOrders = marketplace.getBuyOrdersFor(account);
        JSONArray itemsArr = new JSONArray();
        for (Listing offer : buyOrders) {
            if (offer == null) {
                continue;
            }
            JSONObject item = offer.toJson();
            itemsArr.add(item);
        }
        response.put("items", itemsArr);
        response.put("query_status", "good");
        return response;
    }
}
