/*
 * Opens a dispute on a buy order for either party, signed with that party's secret phrase. Inputs
 * are checked in a fixed order: phrase, buying id, then isBuyer, so the first bad one decides the
 * error. The id is parsed into an order, which goes to sendDispute with the public message, the
 * private message and the role. sendDispute's returned id is reported as listing_id, and escrow
 * failures give a bad status with errorCode 9.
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

public final class SendPurchaseDispute extends ApiRequestHandler {
    static final SendPurchaseDispute instance = new SendPurchaseDispute();

    private SendPurchaseDispute() {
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

        // Both messages are optional and arrive as null when blank or absent.
        String message = Codec.trimToNull(req.getParameter("message"));
        String privateMessage = Codec.trimToNull(req.getParameter("privateMessage"));

        boolean isBuyer;

        // Any exception while parsing isBuyer, whatever its cause, maps to the single
        // invalid-isBuyer error.
        try {
            isBuyer = Codec.parseBoolean(req.getParameter("isBuyer"));
        } catch (Exception e) {
            return ErrorMessages.INVALID_IS_BUYER;
        }

        final JSONObject reply = new JSONObject();

        BuyOrder order = null;

        try {
            order = Marketplace.parseOrder(buyingId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        // A null order is reported as an unknown listing, the same error used for a null dispute
        // id.
        if (order == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        String disputeId;

        try {
            disputeId = EscrowActions.sendDispute(order, message, privateMessage, secretPhrase, isBuyer);
            reply.put("query_status", "good");
            reply.put("listing_id", disputeId);
        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }

        // A null dispute id replaces the good reply already filled in above.
        if (disputeId == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        return reply;
    }
}
