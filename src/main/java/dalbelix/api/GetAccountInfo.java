/*
 * Returns stored information for one account by loading an NxtUtil for it and wrapping its info as
 * JSON. The account must be present and must not parse to zero. load has to run before info. A
 * BralaLinException from either call, or any other exception while the reply is built, becomes a
 * bad status with errorCode 9.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import attachment.BralaLinException;
import attachment.util.Codec;
import dalbelix.escrow.nxt.JsonUtil;
import dalbelix.escrow.nxt.NxtUtil;

public final class GetAccountInfo extends ApiRequestHandler {
    static final GetAccountInfo instance = new GetAccountInfo();

    private GetAccountInfo() {
        super("account");
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) {
        String account = Codec.trimToNull(req.getParameter("account"));

        if (account == null) {
            return ErrorMessages.MISSING_ACCOUNT;
        }

        // An account string that parses to zero is rejected as invalid before anything is loaded.
        if (Codec.parseLong(account).longValue() == 0L) {
            return ErrorMessages.INVALID_ACCOUNT;
        }

        final JSONObject reply = new JSONObject();
        NxtUtil nxt = new NxtUtil(account);

        try {
            JsonUtil json;

            try {
                nxt.load();
                json = nxt.info();
            } catch (BralaLinException dbExc) {
                reply.put("query_status", "bad");
                reply.put("errorCode", 9);
                reply.put("errorDescription", dbExc.getMessage());
                return reply;
            }

            reply.put("query_status", "good");

            reply.put("account", account);
            // toJson runs inside the outer try, so if it fails the catch overwrites query_status
            // with bad, while the account key already set stays in the reply.
            reply.put("info", json.toJson());

        } catch (Exception e) {
            reply.put("query_status", "bad");
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
        }

        return reply;
    }
}
