/*
 * Lists the escrow ids held by the marketplace's own account. It reads no request parameters and
 * copies the ids into a JSON array in the set's iteration order. Any exception, for example from
 * fetching the account, becomes a bad status with errorCode 9.
 */
package dalbelix.api;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.escrow.Marketplace;

public final class GetEscrows extends ApiRequestHandler {
    static final GetEscrows instance = new GetEscrows();

    private GetEscrows() {
        super();
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) {
        final JSONObject reply = new JSONObject();

        try {
            Marketplace marketplace = Marketplace.instance;
            Set<String> escrows = marketplace.getAccount().escrowIds;
            final JSONArray array = new JSONArray();

            for (String id : escrows) {
                array.add(id);
            }

            reply.put("query_status", "good");
            reply.put("escrows", array);
            // Success returns here, so the return after the catch serves only the error path.
            return reply;
        } catch (Exception e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
        }

        return reply;
    }
}
