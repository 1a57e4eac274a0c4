/*
 * Cancels a marketplace listing for the seller who signs the request with a secret phrase. The
 * phrase is checked first, then the listing id. The phrase is then turned into a public key, a
 * numeric account id and an RS account string, and marketplace.cancel takes that RS id together
 * with the phrase.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;

public final class CancelListing extends ApiRequestHandler {
    static final CancelListing instance = new CancelListing();

    private CancelListing() {
        super("listing_id", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) {
        String secretPhrase = Codec.trimToNull(req.getParameter("usersSecretPhrase"));

        if (secretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        String listingId = Codec.trimToNull(req.getParameter("listing_id"));

        if (listingId == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }

        // The seller id comes from the phrase, not from a request parameter.
        final byte[] publicKey = Bytes.getPublicKey(secretPhrase);
        Long accountId = Codec.toAccountId(publicKey);
        String sellerId = Codec.toRsAccount(accountId);

        Marketplace marketplace = Marketplace.instance;
        String cancelledId;
        final JSONObject reply = new JSONObject();
        
        try {
            cancelledId = marketplace.cancel(listingId, sellerId, secretPhrase);
            reply.put("query_status", "good");
            reply.put("listing_id", cancelledId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        // A null id means nothing was cancelled, and the unknown-listing error replaces the
        // success reply already filled in above.
        if (cancelledId == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        return reply;
    }
}
