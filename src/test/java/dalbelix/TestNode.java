package dalbelix;

import bralalin.BralaLin;
import node.StandInNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
import org.eclipse.jetty.server.Server;

/**
 * One node stand-in and one service for all tests, started as the README starts them, each on a
 * free port.
 */
public final class TestNode {

	public static final String SELLER_1 = "seller one secret";
	public static final String SELLER_2 = "seller two secret";
	public static final String BUYER_1 = "buyer one secret";
	public static final String BUYER_2 = "buyer two secret";
	public static final String ESCROW = "escrow one secret";
	/** GOLD, the asset of stubs/genesis.json; the buyers hold some. */
	public static final String ASSET = "7000000000000000001";

	public static final StandInNode node;
	public static final String api;

	static {
		try {
			node = StandInNode.start(0, "stubs/genesis.json");
			System.setProperty("dalbelix.nodePort", String.valueOf(node.port()));
			BralaLin.port = node.port();
			Server server = Application.start(0);
			api = "http://localhost:" + server.getURI().getPort() + "/api";
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestNode() { }

	/** POSTs the name/value pairs to the service's API and returns its JSON reply. */
	public static JSONObject post(String... parameters) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < parameters.length; i += 2)
			form.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(api);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			try (CloseableHttpResponse response = client.execute(post)) {
				return (JSONObject) new JSONParser().parse(EntityUtils.toString(response.getEntity()));
			}
		}
	}

	/** Waits, up to a minute, until the block watcher has scanned what the condition looks for. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the block watcher did not scan it in time");
			Thread.sleep(250);
		}
	}
}
