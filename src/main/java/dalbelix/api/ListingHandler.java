/*
 * Builds a marketplace listing from an HTTP request's form parameters, submits it, and returns a
 * JSON status object. The handler first requires the secret phrase and derives the account id from
 * it. It then reads the price, quantity, expiry, category, tags, images, three shipping slots and
 * location fields, each trimmed to null when blank. The same parseAmount helper and currency
 * parameter serve both the price and each shipping cost. The filled listing goes to
 * Marketplace.instance.sell together with the secret, and a failure there becomes an error JSON.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.Defaults;
import dalbelix.escrow.EscrowException;
import dalbelix.escrow.EscrowScanner;
import dalbelix.escrow.Marketplace;
import dalbelix.escrow.model.CurrencyAmount;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.ShippingOption;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public final class ListingHandler extends ApiRequestHandler {
    /**
     * Shared single instance; the private constructor prevents others.
     */
    static final ListingHandler INSTANCE = new ListingHandler();

    private ListingHandler() {
        // Parameter names handed to the superclass, matching the names read in handle.
        super("item_title", "price", "usersSecretPhrase", "category1", "item_tag1", "item_tag2", "item_tag3",
                "item_description", "main_image_url", "additional_image_1_URL", "additional_image_2_URL",
                "additional_image_3_URL", "shippingMethod1", "shippingCost1", "shippingMethod2", "shippingCost2",
                "shippingMethod3", "shippingCost3", "expireTime", "quantity", "region", "currency", "origin", "escrow");
    }

    /**
     * Returns null when the amount is missing or not a whole number, since a NumberFormatException
     * is a RuntimeException and is caught. Otherwise it pairs the value with the currency, which
     * defaults to NXT. Example: ("USD", "250") gives USD 250, (null, "40") gives NXT 40, and
     * ("USD", "12.5") gives null.
     */
    private static CurrencyAmount parseAmount(String currency, String amount) {
        CurrencyAmount result = null;
        Long value = null;
        if (amount != null) {
            try {
                value = Long.parseLong(amount);
            } catch (RuntimeException e) {
            }
        }
        if (value != null) {
            if (currency == null) {
                // setting default currency in case currency is not provided
                currency = "NXT";
            }
            result = new CurrencyAmount(currency, value);
        }
        return result;
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {
        String secret;
        // A missing or blank phrase is rejected before any other parameter is read.
        if ((secret = Codec.trimToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }
        Listing listing = new Listing();
        // account id derived from the secret phrase
        listing.accountId = Codec.digest(Codec.digest(Bytes.getPublicKey(secret)));

        listing.title = Codec.trimToNull(req.getParameter("item_title"));
        listing.price = parseAmount(Codec.trimToNull(req.getParameter("currency")),
                Codec.trimToNull(req.getParameter("price")));
        // Price is the only required amount; a missing or non-numeric price stops the request
        // here.
        if (listing.price == null) {
            return ErrorMessages.INVALID_AMOUNT;
        }
        String quantityString = Codec.trimToNull(req.getParameter("quantity"));
        // Starts at 0 so that an absent or unparsable value falls through to the default below.
        Long quantityValue = 0L;
        if (quantityString != null) {
            try {
                quantityValue = Long.parseLong(quantityString);
            } catch (RuntimeException e) {
            }
        }
        // Zero means "not given", so "0", "abc" and a missing field all become 1, while "5" stays
        // 5. Any other parsed value, including a negative one, is kept as is.
        if (quantityValue == 0L) {
            quantityValue = 1L;
        }
        listing.quantity = quantityValue;

        String expireTimeString = Codec.trimToNull(req.getParameter("expireTime"));
        Long expireTimeValue = 0L;
        if (expireTimeString != null) {
            try {
                expireTimeValue = Long.parseLong(expireTimeString);
            } catch (RuntimeException e) {
            }
        }
        // Same fallback rule as quantity: absent, unparsable or 0 takes Defaults.EXPIRE_TIME.
        if (expireTimeValue == 0L) {
            expireTimeValue = Defaults.EXPIRE_TIME;
        }
        listing.expireTime = expireTimeValue;

        String cat1 = Codec.trimToNull(req.getParameter("category1"));
        // Each category, tag and image value is trimmed to null first, so blank fields reach
        // addIfNotNull as null.
        EscrowScanner.addIfNotNull(listing.categories, cat1);
        String tag1 = Codec.trimToNull(req.getParameter("item_tag1"));
        EscrowScanner.addIfNotNull(listing.tags, tag1);
        String tag2 = Codec.trimToNull(req.getParameter("item_tag2"));
        EscrowScanner.addIfNotNull(listing.tags, tag2);
        String tag3 = Codec.trimToNull(req.getParameter("item_tag3"));
        EscrowScanner.addIfNotNull(listing.tags, tag3);

        listing.description = Codec.trimToNull(req.getParameter("item_description"));
        listing.mainImageUrl = Codec.trimToNull(req.getParameter("main_image_url"));
        String image1 = Codec.trimToNull(req.getParameter("additional_image_1_URL"));
        EscrowScanner.addIfNotNull(listing.additionalImages, image1);
        String image2 = Codec.trimToNull(req.getParameter("additional_image_2_URL"));
        EscrowScanner.addIfNotNull(listing.additionalImages, image2);
        String image3 = Codec.trimToNull(req.getParameter("additional_image_3_URL"));
        EscrowScanner.addIfNotNull(listing.additionalImages, image3);

        // Shipping options
        ShippingOption shipping1 = new ShippingOption();
        shipping1.method = Codec.trimToNull(req.getParameter("shippingMethod1"));
        // Shipping costs use the listing's currency parameter, with the same NXT default.
        shipping1.cost = parseAmount(Codec.trimToNull(req.getParameter("currency")),
                Codec.trimToNull(req.getParameter("shippingCost1")));
        // Each slot is added even when its method and cost are both null, so the list always holds
        // three options in slot order.
        listing.shippingOptions.add(shipping1);

        ShippingOption shipping2 = new ShippingOption();
        shipping2.method = Codec.trimToNull(req.getParameter("shippingMethod2"));
        shipping2.cost = parseAmount(Codec.trimToNull(req.getParameter("currency")),
                Codec.trimToNull(req.getParameter("shippingCost2")));
        listing.shippingOptions.add(shipping2);

        ShippingOption shipping3 = new ShippingOption();
        shipping3.method = Codec.trimToNull(req.getParameter("shippingMethod3"));
        shipping3.cost = parseAmount(Codec.trimToNull(req.getParameter("currency")),
                Codec.trimToNull(req.getParameter("shippingCost3")));
        listing.shippingOptions.add(shipping3);


        listing.region = Codec.trimToNull(req.getParameter("region"));
        listing.origin = Codec.trimToNull(req.getParameter("origin"));
        listing.escrow = Codec.trimToNull(req.getParameter("escrow"));

        // sell receives the secret as well as the listing, which already carries the derived
        // account id.
        Marketplace market = Marketplace.instance;
        JSONObject result = new JSONObject();
        try {
            String listingId = market.sell(listing, secret);
            result.put("query_status", "good");
            result.put("listing_id", listingId);
        } catch (EscrowException e) {
            result.put("query_status", "bad");
            result.put("errorCode", 9);
            result.put("errorDescription", e.getMessage());
        }
        return result;
    }
}
