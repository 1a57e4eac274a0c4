/*
 * Drives the API's account and status requests. login and accountInfo derive or read an account
 * and are compared with what the node reports. The market status and news come from the market's
 * info message. The rest covers callNxt forwarding and the servlet's host check, its handling of
 * unknown requests and its no-cache headers.
 */
package dalbelix.api;

import static dalbelix.TestNode.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import attachment.crypto.Bytes;
import attachment.util.Codec;
import dalbelix.Application;
import dalbelix.TestNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONObject;
import org.junit.Test;

public class AccountJobsTest {

	/**
	 * Derived from the secret phrase's public key, which is the account login is expected to
	 * report.
	 */
	private static final String ESCROW_RS = Codec.toRsAccount(Codec.toAccountId(Bytes.getPublicKey(TestNode.ESCROW)));

	private static JSONObject nodeAccount(String account) throws Exception {
		return (JSONObject) post("requestType", "callNxt", "requestTypeNxt", "getAccount", "account", account).get("result");
	}

	@Test
	public void loginDerivesTheAccountAndReadsItsBalance() throws Exception {
		JSONObject login = post("requestType", "login", "usersSecretPhrase", TestNode.ESCROW);
		assertEquals("good", login.get("query_status"));
		assertEquals(ESCROW_RS, login.get("RSaccountNumber"));
		JSONObject node = nodeAccount(ESCROW_RS);
		assertEquals(node.get("account"), login.get("accountNumber"));
		// Integer division by 100000000 NQT per NXT, so 250000000 NQT reads as 2.
		assertEquals(Long.parseLong((String) node.get("balanceNQT")) / 100000000L, login.get("effectiveBalanceNXT"));
		// A phrase whose account the node does not know gives empty_account rather than an error.
		assertEquals("empty_account", post("requestType", "login", "usersSecretPhrase", "nobody knows me").get("query_status"));
		// Without a phrase the reply is error code 3.
		assertEquals(3L, post("requestType", "login").get("errorCode"));
	}

	@Test
	public void accountInfoReadsAnAccountByNumberOrRs() throws Exception {
		JSONObject byRs = post("requestType", "accountInfo", "account", ESCROW_RS);
		assertEquals("good", byRs.get("query_status"));
		JSONObject byNumber = post("requestType", "accountInfo", "account", (String) byRs.get("accountNumber"));
		assertEquals(ESCROW_RS, byNumber.get("RSaccountNumber"));
		assertEquals(byRs.get("effectiveBalanceNXT"), byNumber.get("effectiveBalanceNXT"));
		assertEquals("empty_account", post("requestType", "accountInfo", "account", "12345").get("query_status"));
	}

	@Test
	public void marketStatusAndNewsComeFromTheNodeAndTheMarketInfo() throws Exception {
		// marketVersion appears only once the block watcher has read the market's info message;
		// String.valueOf accepts it as a number or as text.
		TestNode.await(() -> "1".equals(String.valueOf(post("requestType", "marketStatus").get("marketVersion"))));
		String nodeVersion = (String) ((JSONObject) post("requestType", "callNxt", "requestTypeNxt", "getBlockchainStatus").get("result")).get("version");
		// Both request names must give the same reply.
		for (String name : new String[] { "marketStatus", "getMarketStatus" }) {
			JSONObject status = post("requestType", name);
			assertEquals("good", status.get("query_status"));
			assertEquals(Application.VERSION, status.get("version"));
			assertEquals("Ready", status.get("blockchainStatus"));
			assertEquals(nodeVersion, status.get("nrsVersion"));
		}
		assertEquals(Arrays.asList("Welcome to the testnet market", "Escrowed buying is open"),
				post("requestType", "marketNews").get("news"));
	}

	@Test
	public void callNxtForwardsAnyNodeRequest() throws Exception {
		JSONObject reply = post("requestType", "callNxt", "requestTypeNxt", "getAccountPublicKey", "account", ESCROW_RS);
		assertEquals("good", reply.get("query_status"));
		assertTrue(reply.get("result") instanceof JSONObject);
		// A callNxt without requestTypeNxt returns exactly the MISSING_REQUEST_TYPE object.
		assertEquals(ErrorMessages.MISSING_REQUEST_TYPE, post("requestType", "callNxt"));
	}

	@Test
	public void servletChecksTheHostAndTheRequestTypeAndForbidsCaching() throws Exception {
		// A host list that leaves out the test's own host. It is reset in finally because the
		// field is static and the service is shared by every test.
		Application.allowedHosts = new HashSet<String>(Collections.singleton("192.0.2.1"));
		try {
			assertEquals(ErrorMessages.IP_NOT_ALLOWED, post("requestType", "marketNews"));
		} finally {
			Application.allowedHosts = null;
		}
		assertEquals(ErrorMessages.INTERNAL_ERROR, post("requestType", "noSuchRequest"));
		// The request type goes in the query string, with no body.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpPost(TestNode.api + "?requestType=marketNews"))) {
			assertEquals("no-cache, no-store, must-revalidate, private", response.getFirstHeader("Cache-Control").getValue());
			assertEquals("no-cache", response.getFirstHeader("Pragma").getValue());
		}
	}
}
