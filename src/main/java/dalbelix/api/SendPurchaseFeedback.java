/*
 * Sends a satisfied notice for a buy order from either buyer or seller, signed with that party's
 * secret phrase. It checks the phrase, the buying id and isBuyer in that order and parses the id
 * into an order. The order then goes to sendSatisfied with the public message, the private message
 * and the role. The returned id is reported as listing_id. Escrow failures give a bad status with
 * errorCode 9, and a null order or a null id is reported as an unknown listing.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.util.Codec;
import dalbelix.escrow.EscrowActions;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;

public final class SendPurchaseFeedback extends ApiRequestHandler {
    static final SendPurchaseFeedback instance = new SendPurchaseFeedback();

    private SendPurchaseFeedback() {
        super("buying_id", "usersSecretPhrase", "message", "privateMessage", "isBuyer");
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

        // Both messages are optional; blank or absent ones reach sendSatisfied as null.
        String message = Codec.trimToNull(req.getParameter("message"));
        String privateMessage = Codec.trimToNull(req.getParameter("privateMessage"));

        boolean isBuyer;

        try {
            // isBuyer picks which side the notice comes from, and any exception while parsing it
            // maps to one error.
            isBuyer = Codec.parseBoolean(req.getParameter("isBuyer"));
        } catch (Exception e) {
            return ErrorMessages.INVALID_IS_BUYER;
        }

        final JSONObject reply = new JSONObject();

        BuyOrder buying = null;

        try {
            buying = Marketplace.parseOrder(buyingId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        if (buying == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        // final works here because each catch path returns, so satisfiedId is assigned exactly
        // once before it is read.
        final String satisfiedId;

        try {
            satisfiedId = EscrowActions.sendSatisfied(buying, message, privateMessage, secretPhrase, isBuyer);
            reply.put("query_status", "good");
            reply.put("listing_id", satisfiedId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        if (satisfiedId == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        return reply;
    }
}
