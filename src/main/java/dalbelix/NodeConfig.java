/*
 * Sends form-encoded POSTs to the node's /nxt endpoint and reads the JSON replies. request does
 * the HTTP work and keeps error replies as they are. call turns an errorDescription into
 * BralaLinException, and send adds the fixed fields of a payment or message before calling. The
 * BlockSource methods are thin wrappers over these three.
 */
package dalbelix;

import attachment.BralaLinException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The node client: posts requestType calls to the node's /nxt API.
 */
public final class NodeConfig implements BlockSource {

	/**
	 * Read once when the class loads, and used both as the URL host and as the Origin header.
	 */
	public static final String ORIGIN = Application.getProperty("dalbelix.nodeHost");

	public static String url() {
		// Built on every call from the host read at load time and the current port setting.
		return "http://" + ORIGIN + ":" + Application.getProperty("dalbelix.nodePort") + "/nxt";
	}

	/** The node's reply as it stands, errors included; only a failed call throws. */
	static JSONObject request(String requestType, String... parameters) throws BralaLinException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("requestType", requestType));
		// Parameters come as name, value pairs. A pair with a null value is left out, and an
		// unpaired last name is ignored, so ("asset", null) sends only requestType.
		for (int i = 0; i + 1 < parameters.length; i += 2)
			if (parameters[i + 1] != null)
				form.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
		// A new client is made for each request and closed together with its response once the
		// reply has been read.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(url());
			post.setHeader("Origin", ORIGIN);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			try (CloseableHttpResponse response = client.execute(post)) {
				return (JSONObject) new JSONParser().parse(EntityUtils.toString(response.getEntity()));
			}
		} catch (Exception e) {
			// Any failure, including a reply that is not a JSON object, becomes a
			// BralaLinException that carries the request type and the underlying message.
			throw new BralaLinException(requestType + ": " + e.getMessage());
		}
	}

	/** The node's reply; an error reply throws with the node's errorDescription. */
	private static JSONObject call(String requestType, String... parameters) throws BralaLinException {
		JSONObject reply = request(requestType, parameters);
		if (reply.get("errorDescription") != null)
			throw new BralaLinException((String) reply.get("errorDescription"));
		return reply;
	}

	private static String send(String requestType, String recipient, String secretPhrase, String message,
			String messageToEncrypt, String... parameters) throws BralaLinException {
		// Every send goes with feeNQT 0, deadline 1440 and messageToEncryptIsText true. request
		// drops a null message or messageToEncrypt, so the plain and encrypted parts are each
		// optional.
		String[] common = { "recipient", recipient, "secretPhrase", secretPhrase, "feeNQT", "0", "deadline", "1440",
				"message", message, "messageToEncrypt", messageToEncrypt, "messageToEncryptIsText", "true" };
		String[] all = Arrays.copyOf(common, common.length + parameters.length);
		System.arraycopy(parameters, 0, all, common.length, parameters.length);
		// Returns the new transaction's id as the node reports it in the transaction field.
		return (String) call(requestType, all).get("transaction");
	}

	@Override
	public JSONObject getBlockchainStatus() throws BralaLinException {
		return call("getBlockchainStatus");
	}

	@Override
	public JSONObject getState() throws BralaLinException {
		return call("getState");
	}

	@Override
	public Long getHeight() throws BralaLinException {
		// json-simple reads whole numbers as Long. Heights start at 0, so 100 blocks give height
		// 99.
		return (Long) getBlockchainStatus().get("numberOfBlocks") - 1;
	}

	@Override
	public JSONObject getAsset(String assetId) {
		try {
			return call("getAsset", "asset", assetId);
		} catch (BralaLinException e) {
			// Any node error, including an unknown asset, gives null here rather than an
			// exception.
			return null;
		}
	}

	@Override
	public String getPublicKey(String account) throws BralaLinException {
		return (String) call("getAccountPublicKey", "account", account).get("publicKey");
	}

	@Override
	public String sendMoney(String recipient, String secretPhrase, Long amountNQT, String message,
			String messageToEncrypt) throws BralaLinException {
		return send("sendMoney", recipient, secretPhrase, message, messageToEncrypt, "amountNQT", String.valueOf(amountNQT));
	}

	@Override
	public String sendAsset(String recipient, String secretPhrase, Long quantityQNT, String message,
			String messageToEncrypt, String assetId) throws BralaLinException {
		return send("transferAsset", recipient, secretPhrase, message, messageToEncrypt, "asset", assetId,
				"quantityQNT", String.valueOf(quantityQNT));
	}

	@Override
	public String sendMessage(String recipient, String secretPhrase, String message, String messageToEncrypt)
			throws BralaLinException {
		return send("sendMessage", recipient, secretPhrase, message, messageToEncrypt);
	}
}
