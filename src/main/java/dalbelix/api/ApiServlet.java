/*
 * Routes POST API calls to handler singletons by the requestType parameter and writes the
 * handler's JSON answer as the body. A static map, built once at class load and made read-only,
 * binds names to handlers, and several names share one handler, such as allListings and
 * all_listings. doPost first sends no-cache headers, then rejects hosts outside
 * Application.allowedHosts, then looks up and runs the handler. Whatever response object is set
 * when the try ends, including error constants from early returns or the catch, is written in
 * finally.
 */
package dalbelix.api;

import dalbelix.Application;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public class ApiServlet extends HttpServlet {
	
	/**
	 * Raw map from request name to ApiRequestHandler, read with a cast in doPost and never changed
	 * after the static block.
	 */
	private static Map handlers;
		
	static {
		Map handlersMap = new HashMap();

		handlersMap.put("login", LoginApi.INSTANCE);
		
		handlersMap.put("allListings", AllListingsApi.INSTANCE);
		handlersMap.put("listItem", ListingHandler.INSTANCE);
        handlersMap.put("cancelItem", CancelListing.instance);
        handlersMap.put("buyItem", CreateBuyOrder.instance);
		handlersMap.put("marketStatus", PeerStatusQuery.INSTANCE);
		handlersMap.put("marketNews", NewsQuery.INSTANCE);
		handlersMap.put("accountInfo", GetAccountBalance.instance);
        handlersMap.put("ownListings", AccountListingsQuery.INSTANCE); 
        handlersMap.put("ownPurchases", AccountItemsQuery.INSTANCE);        
		handlersMap.put("finalizePurchase", SendMessageToBuyer.instance);
		handlersMap.put("rejectPurchase", RejectPurchaseApi.INSTANCE);
		handlersMap.put("getItemPublic", GetListingPurchases.instance);
		handlersMap.put("getItem", GetSellerListingPurchases.instance);
		handlersMap.put("callNxt", NxtRequestProxy.instance);
		handlersMap.put("getEscrows", GetEscrows.instance);
		handlersMap.put("getEscrowInfo", GetAccountInfo.instance);
		handlersMap.put("satisfiedDispute", SendPurchaseFeedback.instance);
		handlersMap.put("openDispute", SendPurchaseDispute.instance);
		handlersMap.put("lockInfo", LockInfoApi.INSTANCE);
		
        // The snake-case and alternate names below reuse the same singletons as the names above,
        // so both spellings behave the same.
        handlersMap.put("all_listings", AllListingsApi.INSTANCE);
		 handlersMap.put("own_listings", SecretPhraseListingsQuery.INSTANCE);
        handlersMap.put("getPendingOrders", ListingBuyingsBySecretQuery.INSTANCE);
        handlersMap.put("own_purchases", SecretPhraseItemsQuery.INSTANCE);
	   handlersMap.put("searchSoldItem", SearchSoldItemApi.INSTANCE);
       handlersMap.put("searchPendingItem", SearchPendingItemApi.INSTANCE);
	   handlersMap.put("getSoldOrders", ListingSoldBySecretQuery.INSTANCE);
        handlersMap.put("cancel_listing", CancelListing.instance);
		 handlersMap.put("finalize_purchase", SendMessageToBuyer.instance);
        handlersMap.put("reject_purchase", RejectPurchaseApi.INSTANCE);
	   handlersMap.put("item_statuses", ListingStatusQuery.INSTANCE);
       handlersMap.put("searchSingleItem", SearchSingleItemApi.INSTANCE);

	   handlersMap.put("pendingOrders", ListingBuyingsBySecretQuery.INSTANCE);
	   handlersMap.put("pendingPublicOrders", ListingBuyingsQuery.INSTANCE);
	   handlersMap.put("soldOrders", ListingSoldBySecretQuery.INSTANCE);
	   handlersMap.put("soldPublicOrders", ListingSoldQuery.INSTANCE);
	   handlersMap.put("searchByTag", SearchByTagApi.INSTANCE);
	   handlersMap.put("getMarketStatus", PeerStatusQuery.INSTANCE);

		
		// The wrapper makes later put calls throw, so the routing table stays as built here.
		handlers = Collections.unmodifiableMap(handlersMap);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, private");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);
	
		// Starts as an empty JSON object so finally has something to write even if a step throws
		// before a response is chosen.
		JSONStreamAware response = new JSONObject();
		
		try {
			
			// A null allowedHosts turns the host check off; otherwise a remote host not in the set
			// gets IP_NOT_ALLOWED.
			if ((Application.allowedHosts != null) && (!Application.allowedHosts.contains(req.getRemoteHost()))) {
				response = ErrorMessages.IP_NOT_ALLOWED;
				// Returning here still runs finally, which is what writes the error object to the
				// client.
				return;
			}
			
			if (!"POST".equals(req.getMethod())) {
				response = ErrorMessages.METHOD_NOT_POST;
				return;
			}
			
			final String requestType = attachment.util.Codec.trimToNull(req.getParameter("requestType"));
			// A missing, blank or unknown requestType gives a null handler; calling it throws, and
			// the catch below answers INTERNAL_ERROR.
			final ApiRequestHandler handler = (ApiRequestHandler) handlers.get(requestType);
			
			response = handler.handle(req);
		
		} catch (Exception e) {
			attachment.util.Log.error("Error processing API request", e);
			response = ErrorMessages.INTERNAL_ERROR;
		} finally {
			// The content type is set before getWriter so the UTF-8 charset applies to the writer,
			// and try-with-resources closes the writer after the JSON is written.
			resp.setContentType("text/plain; charset=UTF-8");
			try (
				Writer writer = resp.getWriter()
			) {
				response.writeJSONString(writer);
			}
		}
		
	}

}
