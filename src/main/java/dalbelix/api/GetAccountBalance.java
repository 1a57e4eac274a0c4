/*
 * Looks up an account's balance by posting a form-encoded getAccount request to the node URL from
 * NodeConfig and parsing the JSON reply. A reply without accountRS is reported as an empty
 * account. Otherwise the raw balance is cut to whole units and returned with both forms of the
 * account number. Any failure in the call or in parsing becomes an error reply, and the response
 * and the client are closed on every path.
 */
package dalbelix.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;
import org.json.simple.parser.JSONParser;

import attachment.util.Codec;
import attachment.util.Log;
import dalbelix.NodeConfig;

//posts a getAccount request to NRS to get the account balance
public final class GetAccountBalance extends ApiRequestHandler {
    static final GetAccountBalance instance = new GetAccountBalance();
    
    private GetAccountBalance() {
        super("peer_ip", "account");
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) throws IOException {
        String account = Codec.trimToNull(req.getParameter("account"));

        // A blank or absent account is rejected before any network call is made.
        if (account == null) {
            return ErrorMessages.MISSING_ACCOUNT;
        }

        List<NameValuePair> nrsParams = new ArrayList<>();
        nrsParams.add(new BasicNameValuePair("requestType", "getAccount"));
        nrsParams.add(new BasicNameValuePair("account", account));

        final JSONObject reply = new JSONObject();

        CloseableHttpResponse response = null;
        // A new client is created for each request and closed in the finally block.
        CloseableHttpClient httpclient = HttpClients.createDefault();

        try {
            UrlEncodedFormEntity nrsReq = new UrlEncodedFormEntity(nrsParams, "UTF-8");
            HttpPost httppost = new HttpPost(NodeConfig.url());
            // Each outgoing call carries the configured Origin header.
            httppost.setHeader("Origin", NodeConfig.ORIGIN);
            httppost.setEntity(nrsReq);

            response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            JSONParser parser = new JSONParser();
            // A reply that is not a JSON object fails this cast and ends up in the catch below as
            // an error reply.
            JSONObject json = (JSONObject)parser.parse(result);
            String accountId = Codec.trimToNull((String)json.get("accountRS"));

            // A missing or blank accountRS gives the empty_account status, and the status code and
            // raw body are logged for diagnosis.
            if (accountId == null) {
                Log.info("No account id from NRS");
                Log.info("Response status: " + response.getStatusLine().getStatusCode());
                Log.info("Response content: " + result);

                reply.put("query_status", "empty_account");
            } else {
                // The balance starts at zero, so an absent balanceNQT also reports zero.
                Long balanceNXT = 0L;
                String balanceNQT = Codec.trimToNull((String)json.get("balanceNQT"));

                if (balanceNQT != null) {
                    try {
                        balanceNXT = Codec.parseLong(balanceNQT);
                    } catch (Exception e) {
                        // an unparseable balance is reported as zero
                    }
                }

                reply.put("query_status", "good");
                // Integer division drops the remainder: 250000000 gives 2, and 99999999 gives 0.
                reply.put("effectiveBalanceNXT", balanceNXT / 100000000L);
                reply.put("accountNumber", json.get("account"));
                reply.put("RSaccountNumber", json.get("accountRS"));
            }
        } catch (Exception e) {
			Log.info("Error in NRS API call: " + e.getMessage());
            // Error replies carry no query_status, only errorCode 9 and the message under two
            // keys.
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            reply.put("error", e.getMessage());
        } finally {
            // response stays null if execute failed, so it is closed only when one was obtained.
            // close can throw IOException, which handle declares.
            if (response != null) {
                response.close();
            }
            httpclient.close();
        }

        return reply;
    }
}
