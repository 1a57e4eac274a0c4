/*
 * Derives an account from the posted secret phrase and asks the configured node for that account
 * over HTTP. The phrase gives a public key, the key gives an account id, and the id gives its RS
 * form, which is sent as a getAccount form POST to NodeConfig.url. The reply is parsed as JSON:
 * without accountRS the answer is empty_account, otherwise it is the balance in whole NXT plus
 * both account forms. Any failure during the call becomes errorCode 9, and the response and client
 * are closed in finally.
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

public final class LoginApi extends ApiRequestHandler {
    static final LoginApi INSTANCE = new LoginApi();

    private LoginApi() {
        super("peer_ip", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest request) throws IOException {

        final String phrase;

        if ((phrase = attachment.util.Codec.trimToNull(request.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

		byte[] publicKey;
		Long account_id;
		String account_rs;
	
		publicKey = attachment.crypto.Bytes.getPublicKey(phrase);
		account_id = attachment.util.Codec.toAccountId(publicKey);
		account_rs = attachment.util.Codec.toRsAccount(account_id);
		
		List<NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("requestType", "getAccount"));
        nvps.add(new BasicNameValuePair("account", account_rs));

		JSONParser parser;
		JSONObject res;
		JSONObject json = new JSONObject();
		
		CloseableHttpResponse response = null;
		// A new default client is created on every call and closed in finally with the response.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		
		try {
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
			
			HttpPost httpPost = new HttpPost(dalbelix.NodeConfig.url());
			httpPost.setHeader("Origin", dalbelix.NodeConfig.ORIGIN);
			httpPost.setEntity(formEntity);
			
			response = httpclient.execute(httpPost);
			
			HttpEntity resEntity = response.getEntity();
			
			String res_in = EntityUtils.toString(resEntity);  
		
			parser=new JSONParser();
			res = (JSONObject)parser.parse(res_in);
			
			// A blank or missing accountRS is treated as an account unknown to the node, and the
			// HTTP status and raw body are logged.
			if(attachment.util.Codec.trimToNull((String)res.get("accountRS")) == null) {
				attachment.util.Log.info("No account id from NRS");
				attachment.util.Log.info("Response status: " + response.getStatusLine().getStatusCode());
				attachment.util.Log.info("Response content: " + res_in);
				json.put("query_status", "empty_account");
			}
			else {
				String effectiveBalance = (String)res.get("balanceNQT");
				// The balance defaults to 0 when balanceNQT is missing, blank or fails to parse;
				// the parse error is dropped.
				Long long_effectiveBalance = 0L;

				if((effectiveBalance = attachment.util.Codec.trimToNull(effectiveBalance)) != null) {
					try {
						long_effectiveBalance = attachment.util.Codec.parseLong(effectiveBalance);
					}
					catch(Exception e) {	
					}
				}

				json.put("query_status", "good");
				// Integer division by 100000000 converts NQT to whole NXT and drops the remainder,
				// so 250000000 NQT reports 2.
				json.put("effectiveBalanceNXT", long_effectiveBalance/100000000L);
				json.put("accountNumber", res.get("account"));
				json.put("RSaccountNumber", res.get("accountRS"));
			}
						
		} catch (final Exception e) {
			attachment.util.Log.info("Error in NRS API call: " + e.getMessage());
			json.put("errorCode", 9);
			json.put("errorDescription", e.getMessage());
			json.put("error", e.getMessage());
		} finally {
		    // response stays null if execute threw, so it is closed only when set; a close failure
		    // here propagates as IOException from handle.
		    if(response != null) {
				response.close();
			}
			httpclient.close();
		}

		return json;

    }

}
