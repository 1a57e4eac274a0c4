/*
 * Relays any request to the node. The requestTypeNxt parameter becomes the outgoing requestType,
 * and the other parameters follow as form fields. The node's reply is parsed as a JSON object and
 * nested under result with a good status. Any failure in the call or in parsing gives an error
 * reply with no query_status, and the response and the client are closed in the finally block.
 */
package dalbelix.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public final class NxtRequestProxy extends ApiRequestHandler {
    static final NxtRequestProxy instance = new NxtRequestProxy();

    private NxtRequestProxy() {
        super("requestTypeNxt");
    }

    @Override
    final JSONStreamAware handle(HttpServletRequest req) throws IOException {
        String requestTypeNxt = Codec.trimToNull(req.getParameter("requestTypeNxt"));

        if (requestTypeNxt == null) {
            return ErrorMessages.MISSING_REQUEST_TYPE;
        }

        List<NameValuePair> nrsParams = new ArrayList<>();
        // The outgoing request type comes only from requestTypeNxt, and it is added first.
        nrsParams.add(new BasicNameValuePair("requestType", requestTypeNxt));

        final Map<String, String[]> parametersAll = req.getParameterMap();

        // forward every other parameter unchanged, using its first value
        for (String key : parametersAll.keySet()) {
            if (key == null) {
                continue;
            }

            // An incoming requestType is dropped so that it cannot appear next to the value added
            // above. requestTypeNxt is dropped because it has already been translated.
            if (key.equals("requestType") || key.equals("requestTypeNxt")) {
                continue;
            }

            String[] values = parametersAll.get(key);
            String value = values[0];
            nrsParams.add(new BasicNameValuePair(key, value));
        }

        final JSONObject reply = new JSONObject();

        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();

        try {
            UrlEncodedFormEntity nrsReq = new UrlEncodedFormEntity(nrsParams, "UTF-8");
            HttpPost httppost = new HttpPost(NodeConfig.url());
            httppost.setHeader("Origin", NodeConfig.ORIGIN);
            httppost.setEntity(nrsReq);

            response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            JSONParser parser = new JSONParser();
            // A JSON array or any other non-object reply fails this cast and becomes an error
            // reply.
            JSONObject json = (JSONObject)parser.parse(result);

            reply.put("query_status", "good");
            // The node's whole object is passed through unchanged under result.
            reply.put("result", json);
        } catch (Exception e) {
			Log.info("Error in NRS API call: " + e.getMessage());
            reply.put("errorCode", 9);
            reply.put("errorDescription", e.getMessage());
            reply.put("error", e.getMessage());
        } finally {
            // close can throw IOException, which is why handle declares it.
            if (response != null) {
                response.close();
            }
            httpclient.close();
        }

        return reply;
    }
}
