/*
 * Handles a buy request. It checks the secret phrase, listing id, price, quantity and escrow in
 * that order and returns the error of the first check that fails. It then requires an active
 * listing, derives the buyer's account from the phrase and passes a filled BuyOrder to the
 * marketplace. The reply carries either the new buying id or the marketplace's error.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.Defaults;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.BuyOrder;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.ListingStatus;

public final class CreateBuyOrder extends ApiRequestHandler {
    static final CreateBuyOrder instance = new CreateBuyOrder();

    private CreateBuyOrder() {
        super("peer_ip", "listing_id", "finalPrice", "shippingMethod", "shippingAddress", "usersSecretPhrase", "message", "quantity", "escrow", "currency");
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

        String finalPriceStr = Codec.trimToNull(req.getParameter("finalPrice"));
        Long finalPrice = null;

        if (finalPriceStr != null) { 
            try {
                // Non-numeric text such as "12a" gives INVALID_AMOUNT; a missing price falls
                // through to MISSING_PRICE.
                finalPrice = Long.parseLong(finalPriceStr);
            } catch (RuntimeException e) {
                return ErrorMessages.INVALID_AMOUNT;
            }
        }

        if (finalPrice == null) {
            return ErrorMessages.MISSING_PRICE;
        }

        // The accepted range is 1 through 10^17 inclusive, so "0" or a negative price gives
        // INVALID_PRICE_RANGE.
        if (finalPrice <= 0 || finalPrice > 100000000000000000L) {
            return ErrorMessages.INVALID_PRICE_RANGE;
        }

        String quantityStr = Codec.trimToNull(req.getParameter("quantity"));
        Long quantity = 0L;

        if (quantityStr != null) {
            try {
                quantity = Long.parseLong(quantityStr);
            } catch (RuntimeException e) {}
        }

        // Unparsable text keeps 0, and 0 becomes 1, so "x", "0" or no quantity all order one unit.
        // A negative number passes unchanged.
        if (quantity == 0L) {
            quantity = 1L;
        }

        String escrow = Codec.trimToNull(req.getParameter("escrow"));

        if (escrow != null) {
            try {
                // Only decimal number text passes. The parsed value is discarded, and the text is
                // stored as given in escrowRs.
                Codec.parseLong(escrow);
            } catch (Exception e) {
                return ErrorMessages.INVALID_ESCROW;
            }
        }

        Marketplace marketplace = Marketplace.instance;
        final JSONObject reply = new JSONObject();
        Listing listing = marketplace.findGoods(listingId);

        if (listing == null) {
            return ErrorMessages.UNKNOWN_LISTING;
        }

        if (listing.status != ListingStatus.ACTIVE) {
            return ErrorMessages.LISTING_NOT_ACTIVE;
        }

        // The buyer is whoever holds the phrase: the phrase's SHA-256 gives the X25519 public key,
        // and the first 8 bytes of that key's SHA-256 give the account id, shown in RS form.
        final byte[] publicKey = Bytes.getPublicKey(secretPhrase);
        Long accountId = Codec.toAccountId(publicKey);
        String account = Codec.toRsAccount(accountId);

        BuyOrder buying = new BuyOrder();

        buying.goodsId = listingId;
        buying.buyerRs = account;
        buying.sellerRs = listing.sellerRs;

        buying.amount = finalPrice;
        buying.quantity = quantity;

        buying.message = Codec.trimToNull(req.getParameter("message"));
        buying.shippingMethod = Codec.trimToNull(req.getParameter("shippingMethod"));
        buying.shippingAddress = Codec.trimToNull(req.getParameter("shippingAddress"));
        // The delivery deadline in seconds (14 days) is stored in expireTime.
        buying.expireTime = Defaults.DELIVERY_DEADLINE;
        buying.escrowRs = escrow;
        
        String currency = Codec.trimToNull(req.getParameter("currency"));

        if (currency == null) {
            currency = "NXT";
        }

        buying.currency = currency;
        String buyingId;
        try {
            buyingId = marketplace.buy(buying, secretPhrase);
            reply.put("query_status", "good");
            // The new buying id goes back under listing_id.
            reply.put("listing_id", buyingId);
            return reply;

        } catch (EscrowException e) {
            reply.put("query_status", "bad");
            // Marketplace failures use code 9, which has no constant in ErrorMessages.
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            return reply;
        }
    }
}
