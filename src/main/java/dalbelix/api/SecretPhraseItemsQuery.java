/*
 * Lists the listings behind the buy orders of the account that owns a secret phrase. The phrase
 * becomes a public key, then an account id, then its RS form. From there the lookup matches the
 * account-based items query.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.Listing;

public final class SecretPhraseItemsQuery extends ApiRequestHandler {
    static final SecretPhraseItemsQuery INSTANCE = new SecretPhraseItemsQuery();

    private SecretPhraseItemsQuery() {
        super(new String[]{"usersSecretPhrase"});
    }

    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) {
        String secretPhrase = Codec.trimToNull(request.getParameter("usersSecretPhrase"));
        if (secretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

    	Marketplace marketplace = Marketplace.instance;
        JSONObject response = new JSONObject();
        // The account is derived rather than supplied, so no account parameter exists. A different
        // phrase simply derives a different account and returns that account's orders.
        byte[] publicKey = Bytes.getPublicKey(secretPhrase);
        Long buyerId = Codec.toAccountId(publicKey);   
        String buyerAccount = Codec.toRsAccount(buyerId); 
        List<Listing> buyings = marketplace.getBuyOrdersFor(buyerAccount);
        JSONArray itemsArr = new JSONArray();
        for (Listing offer : buyings) {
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
