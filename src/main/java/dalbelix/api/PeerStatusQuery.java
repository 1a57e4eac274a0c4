/*
 * Builds a status report by posting a getBlockchainStatus request to the configured node and
 * classifying its reply as Scanning, Downloading or Ready. Connection and I/O failures are
 * swallowed, so the report still goes out with defaults: Downloading, a market version of 0 and no
 * nrsVersion. The application version, a fixed supported market version, the account's market
 * version and the blockchain status are then written with a good status. Any other exception
 * yields errorCode 9.
 */
package dalbelix.api;

import dalbelix.Application;
import dalbelix.NodeConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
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
import attachment.util.JsonUtil;
import dalbelix.escrow.Marketplace;

public final class PeerStatusQuery extends ApiRequestHandler {
    static final PeerStatusQuery INSTANCE = new PeerStatusQuery();

    private PeerStatusQuery() {
        super(new String[]{"peer_ip"});
    }
    
    @Override
    @SuppressWarnings("unchecked")
    final JSONStreamAware handle(final HttpServletRequest request) throws IOException {
        // Request data
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("requestType", "getBlockchainStatus"));

        // Response data
        String blockchainStatus = "Downloading";
        // These defaults survive whenever the node call fails, since the catches below leave them
        // untouched.
        String version_supported = "0";
        String nrsVersion = null;

        JSONObject response = new JSONObject();
        CloseableHttpResponse httpRes = null;
        CloseableHttpClient hc = HttpClients.createDefault();
        try {
            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                HttpPost post = new HttpPost(NodeConfig.url());

                post.setHeader("Origin", NodeConfig.ORIGIN);
                post.setEntity(entity);

                httpRes = hc.execute(post);
                HttpEntity resEntity = httpRes.getEntity();

                String resStr = EntityUtils.toString(resEntity);

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonRes = (JSONObject) jsonParser.parse(resStr);
                
                // Missing block heights count as 0, so a reply without either field compares 0 < 0
                // and is reported as Ready unless scanning.
                Long numberOfBlocks  = Codec.nullToZero((Long)jsonRes.get("numberOfBlocks"));
                Long lastBlockchainFeederHeight = Codec.nullToZero((Long)jsonRes.get("lastBlockchainFeederHeight"));
                
                Boolean isScanning = (Boolean) jsonRes.get("isScanning"); 
                // An absent isScanning flag is treated as false, so the following check never
                // unboxes null.
                if (isScanning == null)  isScanning = false; 
                if (isScanning) {
                	blockchainStatus  = "Scanning";
                }
                else {
                    // Example: 1200 local blocks against a feeder height of 1500 yields
                    // Downloading; at 1500 or more it is Ready.
                    if (numberOfBlocks < lastBlockchainFeederHeight) {
                    	blockchainStatus = "Downloading";
                    }
                    else {
                    	blockchainStatus = "Ready";
                    }
                }            

                Marketplace marketplace = Marketplace.instance;
                // The market version comes from the marketplace account. If the node call fails
                // before this point, the string stays 0.
                version_supported = marketplace.getAccount().version;
                nrsVersion = Codec.trimToNull((String)jsonRes.get("version"));
                
            } catch (ConnectException ce) {
            } catch (ClientProtocolException cpe) {
            } catch (IOException ioe) {
            }
            
            // A non-numeric or null version string falls back to 0 instead of failing the request.
            Long marketVersionSupported;
            try {
                marketVersionSupported = Long.parseLong(version_supported);
            } catch (RuntimeException e) {
                marketVersionSupported = 0l;
            }

            Long versionSupported;
            try {
                // This parses a constant, so supportedMarketVersion is always 1.
                versionSupported = Long.parseLong("1");
            } catch (RuntimeException e) {
                versionSupported = 0l;
            }
            
            response.put("query_status", "good");
            response.put("version", Application.VERSION);
            response.put("supportedMarketVersion", versionSupported);
            response.put("marketVersion", marketVersionSupported);
            response.put("blockchainStatus", blockchainStatus);
            JsonUtil.put(response, "nrsVersion", nrsVersion);
        } catch (Exception e1) {
            // Exceptions the inner block does not catch land here. Examples are a ParseException
            // or ClassCastException from an unexpected reply, or a RuntimeException from the
            // account lookup.
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e1.getMessage());
            return response;
        } finally {
            // The node response and client are closed on every path, including the early return
            // above.
            if (httpRes != null) {
                httpRes.close();
            }
            hc.close();
        }
        return response;
    }
}
