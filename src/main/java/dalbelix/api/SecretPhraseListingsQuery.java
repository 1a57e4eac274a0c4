/*
 * Lists the goods sold by the account derived from a secret phrase, each with a pending_count from
 * the marketplace's phrase-based pending search. The account comes from the same public key,
 * account id and RS conversion used by the buyer-side phrase query.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;
import dalbelix.escrow.model.Listing;

public final class SecretPhraseListingsQuery extends ApiRequestHandler {
    static final SecretPhraseListingsQuery INSTANCE = new SecretPhraseListingsQuery();

    private SecretPhraseListingsQuery() {
        super(new String[]{"usersSecretPhrase"});
    }

    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) throws EscrowException {
        String secretPhrase = Codec.trimToNull(request.getParameter("usersSecretPhrase"));
        if (secretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

    	Marketplace marketplace = Marketplace.instance;
        JSONObject response = new JSONObject();
        byte[] publicKey = Bytes.getPublicKey(secretPhrase);
        Long sellerId = Codec.toAccountId(publicKey);   
        String sellerAccount = Codec.toRsAccount(sellerId); 
		List<Listing> goods = marketplace.getGoodsBySeller(sellerAccount);
        JSONArray itemsArr = new JSONArray();
        for (Listing offer : goods) {
            // Listings without a seller are skipped before any search is run for them.
            if (offer == null || offer.sellerRs == null) {
                continue;
            }
            JSONObject item = offer.toJson();

            // The count is the size of the pending list fetched with the phrase, not the
            // countPendingBuyings used by the account query. An EscrowException here propagates
            // and fails the whole request.
            List<BuyOrder> buyings = marketplace.searchPendingBuyings(offer, secretPhrase);
            item.put("pending_count", buyings.size());
            itemsArr.add(item);
        }
        response.put("items", itemsArr);
        response.put("query_status", "good");
    	return response;
    }
}
