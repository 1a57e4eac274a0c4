/*
 * Refunds a buy order on the seller's behalf. After requiring usersSecretPhrase and buying_id, it
 * parses the order and calls Marketplace.refund with the optional message to the buyer. A
 * successful refund answers good with the returned id under listing_id. An EscrowException from
 * parsing or refunding answers bad with errorCode 9.
 */
package dalbelix.api;

import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public final class RejectPurchaseApi extends ApiRequestHandler {

    static final RejectPurchaseApi INSTANCE = new RejectPurchaseApi();

    private RejectPurchaseApi() {
        super("buying_id", "messageToBuyer", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {

        final String secretPhrase;

        if ((secretPhrase = attachment.util.Codec.trimToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        final String buyingId;

        if ((buyingId = attachment.util.Codec.trimToNull(req.getParameter("buying_id"))) == null) {
            return ErrorMessages.MISSING_BUYING_ID;
        }
		
		// messageToBuyer is optional; a missing or blank value is passed to refund as null.
		final String messageToBuyer = attachment.util.Codec.trimToNull(req.getParameter("messageToBuyer"));
		
		Marketplace instance = Marketplace.instance;
    
		final JSONObject response = new JSONObject();

		String refundId = null;
			
		try {

			BuyOrder buyOrder;

			// An unparseable buying id is reported as UNKNOWN_LISTING, the same message used when
			// refund returns no id.
			if ((buyOrder = Marketplace.parseOrder(buyingId)) == null) {
				return ErrorMessages.UNKNOWN_LISTING;
			}

			try {
				
				refundId = instance.refund(buyOrder, messageToBuyer, secretPhrase);
		
				response.put("query_status", "good");
				response.put("listing_id", refundId);
			
			} catch (final EscrowException e) {
				response.put("query_status", "bad");
				response.put("errorCode", 9);
				response.put("errorDescription", e.getMessage());
				return response;
			}

		} catch (final EscrowException e) {
			response.put("query_status", "bad");
			response.put("errorCode", 9);
			response.put("errorDescription", e.getMessage());
			return response;
		}

		// A null refund id discards the built response and returns UNKNOWN_LISTING.
		if(refundId == null) {
			return ErrorMessages.UNKNOWN_LISTING;
		}
		
		return response;

    }

}
