/*
 * Marks a buy order as purchased, with an optional message to the buyer, signed with the seller's
 * secret phrase. The phrase and the buying id are required. The id is parsed into an order, and
 * markPurchased returns an id that the reply reports as listing_id. An EscrowException from
 * parsing or marking gives a bad status with errorCode 9, and a null order or a null result is
 * reported as an unknown listing.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.util.Codec;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;

public final class SendMessageToBuyer extends ApiRequestHandler {
    static final SendMessageToBuyer instance = new SendMessageToBuyer();

    private SendMessageToBuyer() {
        super("buying_id", "messageToBuyer", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) {
        String secretPhrase = Codec.trimToNull(req.getParameter("usersSecretPhrase"));

        if (secretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        String buyingId = Codec.trimToNull(req.getParameter("buying_id"));

        if (buyingId == null) {
            return ErrorMessages.MISSING_BUYING_ID;
        }

        // The message is optional; when blank or absent it reaches markPurchased as null.
        String messageToBuyer = Codec.trimToNull(req.getParameter("messageToBuyer"));

        Marketplace marketplace = Marketplace.instance;
        final JSONObject reply = new JSONObject();

        BuyOrder order = null;

        try {
            // A parsing failure returns before markPurchased is tried.
            order = Marketplace.parseOrder(buyingId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        if (order == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        String markId;
        
        try {
            markId = marketplace.markPurchased(order, messageToBuyer, secretPhrase);
            reply.put("query_status", "good");
            reply.put("listing_id", markId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        // A null id replaces the good reply already filled in above.
        if (markId == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        return reply;
    }
}
