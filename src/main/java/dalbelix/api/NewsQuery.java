/*
 * Returns the news strings held on the marketplace account as a news field with a good status. Any
 * exception while reading them, including one from a null account, becomes a bad status with
 * errorCode 9 and the exception's message.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.escrow.Marketplace;

public final class NewsQuery extends ApiRequestHandler {
    static final NewsQuery INSTANCE = new NewsQuery();

    /**
     * No parameter names are passed to the base handler, unlike the other queries.
     */
    private NewsQuery() {
        super();
    }
    
    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) {
        JSONObject response = new JSONObject();
        try {
            Marketplace marketplace = Marketplace.instance;
            List<String> news = marketplace.getAccount().news;
            response.put("query_status", "good");
            response.put("news", news);
        } catch (Exception e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
        }

        return response;
    }

}
