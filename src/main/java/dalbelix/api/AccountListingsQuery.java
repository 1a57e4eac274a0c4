/*
 * Lists the goods a seller account offers. Each listing is serialized by its own toJson and gains
 * a pending_count from the marketplace, so the caller sees how many buy orders await each item.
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
import dalbelix.escrow.model.Listing;

public final class AccountListingsQuery extends ApiRequestHandler {
    static final AccountListingsQuery INSTANCE = new AccountListingsQuery();

    private AccountListingsQuery() {
        super(new String[]{"account"});
    }

    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) throws EscrowException {
        String account = Codec.trimToNull(request.getParameter("account"));
        if (account == null) {
            return ErrorMessages.MISSING_ACCOUNT;
        }
        
    	Marketplace marketplace = Marketplace.instance;
        JSONObject response = new JSONObject();
        List<Listing> goods = marketplace.getGoodsBySeller(account);
        JSONArray itemsArr = new JSONArray();
        for (Listing offer : goods) {
            // Listings without a seller are dropped, so they are neither shown nor counted.
            if (offer == null || offer.sellerRs == null) {
                continue;
            }
            JSONObject item = offer.toJson();
            int pendingCount = marketplace.countPendingBuyings(offer);
            
            item.put("pending_count", pendingCount);
            itemsArr.add(item);
        }
        response.put("items", itemsArr);
        response.put("query_status", "good");
        return response;
    }
}
