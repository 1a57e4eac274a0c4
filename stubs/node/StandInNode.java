/*
 * Stands in for the blockchain node (an NXT-style node) for development and tests. It is not a
 * blockchain: it keeps its chain in an in-memory H2 database, puts every accepted transaction into
 * a new block at once and charges no fees. It serves what the service calls: /nxt (by requestType)
 * and /bralalin (an SQL statement, answered as '|'-separated text).
 */
package node;

import attachment.crypto.Bytes;
import attachment.crypto.EncryptedData;
import attachment.util.Codec;
import attachment.util.JsonUtil;
import dalbelix.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked") // json-simple's JSONObject is a raw HashMap
public final class StandInNode {

	private static final AtomicInteger databases = new AtomicInteger();

	private static final String[] SCHEMA = {
			"CREATE TABLE TRANSACTION (DB_ID BIGINT AUTO_INCREMENT PRIMARY KEY, ID BIGINT NOT NULL UNIQUE,"
					+ " RECIPIENT_ID BIGINT, AMOUNT BIGINT, HEIGHT INT, BLOCK_ID BIGINT, TIMESTAMP INT, TYPE TINYINT,"
					+ " SUBTYPE TINYINT, SENDER_ID BIGINT, BLOCK_TIMESTAMP INT, REFERENCED_TRANSACTION_FULL_HASH VARBINARY(32),"
					+ " VERSION TINYINT, HAS_MESSAGE BOOLEAN, HAS_ENCRYPTED_MESSAGE BOOLEAN, EC_BLOCK_HEIGHT INT,"
					+ " EC_BLOCK_ID BIGINT, HAS_ENCRYPTTOSELF_MESSAGE BOOLEAN, TRANSACTION_INDEX SMALLINT, PHASED BOOLEAN,"
					+ " HAS_PRUNABLE_MESSAGE BOOLEAN, HAS_PRUNABLE_ENCRYPTED_MESSAGE BOOLEAN)",
			// what getTransaction answers, kept apart so that SELECT * FROM TRANSACTION stays plain values
			"CREATE TABLE TRANSACTION_JSON (ID BIGINT PRIMARY KEY, JSON VARCHAR NOT NULL)",
			// ASSET_ID 0 is NXT itself
			"CREATE TABLE BALANCE (ACCOUNT_ID BIGINT, ASSET_ID BIGINT, QUANTITY BIGINT NOT NULL, PRIMARY KEY (ACCOUNT_ID, ASSET_ID))",
			"CREATE TABLE PUBLIC_KEY (ACCOUNT_ID BIGINT PRIMARY KEY, PUBLIC_KEY VARCHAR NOT NULL)",
			"CREATE TABLE ASSET (ID BIGINT PRIMARY KEY, NAME VARCHAR, DESCRIPTION VARCHAR, DECIMALS TINYINT, QUANTITY BIGINT)"
	};

	private final HttpServer server;
	private final Connection db;
	private long counter;

	/** A node error: answered as {"errorCode": code, "errorDescription": description}. */
	private static final class NodeError extends Exception {
		final int code;

		NodeError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** The block a transaction goes into; the previous block is its EC block. */
	private record Block(int height, long id, int timestamp, int previousHeight, long previousId) { }

	private StandInNode(int port, String genesisPath) throws Exception {
		db = DriverManager.getConnection("jdbc:h2:mem:standin" + databases.incrementAndGet());
		db.setAutoCommit(false);
		try (Statement statement = db.createStatement()) {
			for (String sql : SCHEMA)
				statement.execute(sql);
		}
		try (Reader reader = new FileReader(genesisPath, StandardCharsets.UTF_8)) {
			loadGenesis((JSONObject) new JSONParser().parse(reader));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/nxt", exchange -> answer(exchange, "application/json", nxt(parameters(exchange)).toJSONString()));
		server.createContext("/bralalin", exchange -> answer(exchange, "text/plain", bralalin(parameters(exchange).get("line"))));
		server.start();
	}

	public static StandInNode start(int port, String genesisPath) throws Exception {
		return new StandInNode(port, genesisPath);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		try {
			db.close();
		} catch (SQLException e) {
			// the in-memory database goes with the connection anyway
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(Application.getProperty("dalbelix.nodePort"));
		StandInNode node = start(port, args.length > 0 ? args[0] : "stubs/genesis.json");
		System.out.println("Stand-in node listens on http://127.0.0.1:" + node.port() + " (/nxt, /bralalin)");
	}

	// Genesis /////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadGenesis(JSONObject genesis) throws SQLException {
		Block block = new Block(0, idOf("genesis"), 0, 0, 0L);
		JSONObject balances = (JSONObject) genesis.get("balances");
		if (balances != null)
			for (Object account : balances.keySet())
				credit(Codec.parseAccountId((String) account), 0, Codec.parseLong(balances.get(account)));
		JSONArray assets = (JSONArray) genesis.get("assets");
		for (Object item : assets == null ? new JSONArray() : assets) {
			JSONObject asset = (JSONObject) item;
			long assetId = Codec.parseUnsignedLong((String) asset.get("asset"));
			update("INSERT INTO ASSET (ID, NAME, DESCRIPTION, DECIMALS, QUANTITY) VALUES (?, ?, ?, ?, ?)", assetId,
					asset.get("name"), asset.get("description"), Codec.parseLong(asset.get("decimals")),
					Codec.parseLong(asset.get("quantityQNT")));
			JSONObject holders = (JSONObject) asset.get("balances");
			for (Object account : holders.keySet())
				credit(Codec.parseAccountId((String) account), assetId, Codec.parseLong(holders.get(account)));
		}
		JSONArray transactions = (JSONArray) genesis.get("transactions");
		for (int i = 0; transactions != null && i < transactions.size(); i++) {
			JSONObject tx = (JSONObject) transactions.get(i);
			JSONObject attachment = new JSONObject();
			putMessage(attachment, (String) tx.get("message"));
			store(block, i, Codec.parseAccountId((String) tx.get("sender")),
					Codec.parseAccountId((String) tx.get("recipient")), 0, 1, 0, attachment);
		}
		db.commit();
	}

	// /nxt ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private synchronized JSONObject nxt(Map<String, String> p) {
		JSONObject reply = new JSONObject();
		try {
			String requestType = p.getOrDefault("requestType", "");
			switch (requestType) {
			case "getBlockchainStatus", "getState" -> {
				long numberOfBlocks = lastBlock().height() + 1;
				reply.put("numberOfBlocks", numberOfBlocks);
				reply.put("lastBlockchainFeederHeight", numberOfBlocks);
				reply.put("isScanning", false);
				// The version is fixed text in this stub, while an NXT node reports its own
				// release; isScanning is likewise always false, while an NXT node sets it during a
				// rescan.
				reply.put("version", "stand-in 1.0");
			}
			case "getAccount" -> {
				long account = account(p, "account");
				Long balance = (Long) queryValue("SELECT QUANTITY FROM BALANCE WHERE ACCOUNT_ID = ? AND ASSET_ID = 0", account);
				if (balance == null)
					throw new NodeError(5, "Unknown account");
				reply.put("account", Codec.toUnsignedLong(account));
				// Only account, accountRS, balanceNQT and publicKey are answered; an NXT node's
				// getAccount also gives unconfirmedBalanceNQT, forgedBalanceNQT and
				// effectiveBalanceNXT.
				reply.put("accountRS", Codec.toRsAccount(account));
				reply.put("balanceNQT", String.valueOf(balance));
				JsonUtil.put(reply, "publicKey", publicKey(account));
			}
			case "getAccountPublicKey" -> JsonUtil.put(reply, "publicKey", publicKey(account(p, "account")));
			case "getAsset" -> {
				long assetId = id(p, "asset");
				try (ResultSet row = query("SELECT NAME, DESCRIPTION, DECIMALS, QUANTITY FROM ASSET WHERE ID = ?", assetId)) {
					if (!row.next())
						throw new NodeError(5, "Unknown asset");
					reply.put("asset", Codec.toUnsignedLong(assetId));
					reply.put("name", row.getString(1));
					reply.put("description", row.getString(2));
					reply.put("decimals", (long) row.getInt(3));
					reply.put("quantityQNT", String.valueOf(row.getLong(4)));
				}
			}
			case "getTransaction" -> {
				String json = (String) queryValue("SELECT JSON FROM TRANSACTION_JSON WHERE ID = ?", id(p, "transaction"));
				if (json == null)
					throw new NodeError(5, "Unknown transaction");
				// The stored JSON has no confirmations, signature, fullHash or deadline, all of
				// which an NXT node's getTransaction answer carries.
				reply = (JSONObject) new JSONParser().parse(json);
			}
			// Only the transaction id is answered here; an NXT node also returns transactionJSON,
			// fullHash, the transaction bytes and a broadcasted flag.
			case "sendMoney" -> reply.put("transaction", send(p, 0, 0));
			case "sendMessage" -> reply.put("transaction", send(p, 1, 0));
			case "transferAsset" -> reply.put("transaction", send(p, 2, 1));
			default -> throw new NodeError(1, "Incorrect request: " + requestType);
			}
			db.commit();
		} catch (Exception e) {
			try {
				db.rollback();
			} catch (SQLException ignored) {
				// the reply below tells of the first error
			}
			reply = new JSONObject();
			reply.put("errorCode", e instanceof NodeError ? ((NodeError) e).code : 4);
			reply.put("errorDescription", e instanceof NodeError ? e.getMessage() : "Incorrect request: " + e);
		}
		return reply;
	}

	/** Checks a sendMoney (0/0), sendMessage (1/0) or transferAsset (2/1), puts it in a new block and gives its id. */
	private String send(Map<String, String> p, int type, int subtype) throws Exception {
		// feeNQT and deadline are never read and nothing is signed; an NXT node requires a
		// deadline, charges a fee and signs the transaction with the secret phrase.
		String secretPhrase = p.get("secretPhrase");
		if (secretPhrase == null || secretPhrase.isEmpty())
			throw new NodeError(3, "secretPhrase not specified");
		long recipient = account(p, "recipient");
		byte[] publicKey = Bytes.getPublicKey(secretPhrase);
		long sender = Codec.toAccountId(publicKey);
		long amount = type == 0 ? positive(p, "amountNQT") : 0;
		JSONObject attachment = new JSONObject();
		if (type == 2) {
			long assetId = id(p, "asset");
			if (queryValue("SELECT ID FROM ASSET WHERE ID = ?", assetId) == null)
				throw new NodeError(5, "Unknown asset");
			long quantity = positive(p, "quantityQNT");
			if (balance(sender, assetId) < quantity)
				throw new NodeError(6, "Not enough assets");
			attachment.put("version.AssetTransfer", 1L);
			attachment.put("asset", Codec.toUnsignedLong(assetId));
			attachment.put("quantityQNT", String.valueOf(quantity));
		}
		if (balance(sender, 0) < amount)
			throw new NodeError(6, "Not enough funds");
		putMessage(attachment, p.get("message"));
		String messageToEncrypt = p.get("messageToEncrypt");
		if (messageToEncrypt != null && !messageToEncrypt.isEmpty()) {
			// Only a key already stored for the recipient is used; an NXT node also accepts a
			// recipientPublicKey parameter for a recipient whose key it does not have.
			String theirKey = recipient == sender ? Codec.toHexString(publicKey) : publicKey(recipient);
			if (theirKey == null)
				throw new NodeError(8, "Recipient's public key is unknown, messageToEncrypt cannot be sent");
			EncryptedData encrypted = EncryptedData.encrypt(Codec.toBytes(messageToEncrypt),
					Bytes.getPrivateKey(secretPhrase), Codec.parseHexString(theirKey));
			JSONObject encryptedMessage = new JSONObject();
			encryptedMessage.put("data", Codec.toHexString(encrypted.getData()));
			encryptedMessage.put("nonce", Codec.toHexString(encrypted.getNonce()));
			encryptedMessage.put("isText", true);
			attachment.put("version.EncryptedMessage", 1L);
			attachment.put("encryptedMessage", encryptedMessage);
		}
		if (publicKey(sender) == null)
			update("INSERT INTO PUBLIC_KEY (ACCOUNT_ID, PUBLIC_KEY) VALUES (?, ?)", sender, Codec.toHexString(publicKey));
		Block last = lastBlock();
		int timestamp = (int) Application.clock.now();
		Block block = new Block(last.height() + 1, idOf(last.id() + "/" + timestamp), timestamp,
				last.height(), last.id());
		return Codec.toUnsignedLong(store(block, 0, sender, recipient, amount, type, subtype, attachment));
	}

	/** Writes the transaction into the block, moves its coins and asset, and gives its id. */
	private long store(Block block, int index, long sender, long recipient, long amount, int type, int subtype,
			JSONObject attachment) throws SQLException {
		long id = idOf(sender + "/" + recipient + "/" + amount + "/" + type + "/" + subtype + "/"
				+ attachment.toJSONString() + "/" + block.id());
		JSONObject json = new JSONObject();
		json.put("transaction", Codec.toUnsignedLong(id));
		json.put("sender", Codec.toUnsignedLong(sender));
		json.put("senderRS", Codec.toRsAccount(sender));
		json.put("recipient", Codec.toUnsignedLong(recipient));
		json.put("recipientRS", Codec.toRsAccount(recipient));
		json.put("amountNQT", String.valueOf(amount));
		json.put("feeNQT", "0");
		json.put("timestamp", (long) block.timestamp());
		json.put("height", (long) block.height());
		json.put("block", Codec.toUnsignedLong(block.id()));
		json.put("type", (long) type);
		json.put("subtype", (long) subtype);
		json.put("attachment", attachment);
		update("INSERT INTO TRANSACTION (ID, RECIPIENT_ID, AMOUNT, HEIGHT, BLOCK_ID, TIMESTAMP, TYPE, SUBTYPE, SENDER_ID,"
				+ " BLOCK_TIMESTAMP, REFERENCED_TRANSACTION_FULL_HASH, VERSION, HAS_MESSAGE, HAS_ENCRYPTED_MESSAGE,"
				+ " EC_BLOCK_HEIGHT, EC_BLOCK_ID, HAS_ENCRYPTTOSELF_MESSAGE, TRANSACTION_INDEX, PHASED, HAS_PRUNABLE_MESSAGE,"
				+ " HAS_PRUNABLE_ENCRYPTED_MESSAGE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, 1, ?, ?, ?, ?, FALSE, ?, FALSE,"
				+ " FALSE, FALSE)", id, recipient, amount, block.height(), block.id(), block.timestamp(), type, subtype,
				sender, block.timestamp(), attachment.containsKey("message"), attachment.containsKey("encryptedMessage"),
				block.previousHeight(), block.previousId(), index);
		update("INSERT INTO TRANSACTION_JSON (ID, JSON) VALUES (?, ?)", id, json.toJSONString());
		credit(sender, 0, -amount);
		credit(recipient, 0, amount);
		if (attachment.containsKey("asset")) {
			long assetId = Codec.parseUnsignedLong((String) attachment.get("asset"));
			long quantity = Codec.parseLong(attachment.get("quantityQNT"));
			credit(sender, assetId, -quantity);
			credit(recipient, assetId, quantity);
		}
		return id;
	}

	/** A non-zero id: the first 8 bytes of SHA-256 of the text and a counter, as account ids are made. */
	private long idOf(String text) {
		long id;
		do {
			id = Codec.toAccountId(Codec.toBytes(text + "#" + counter++));
		} while (id == 0);
		return id;
	}

	private static void putMessage(JSONObject attachment, String message) {
		if (message == null || message.isEmpty())
			return;
		attachment.put("version.Message", 1L);
		attachment.put("message", message);
		attachment.put("messageIsText", true);
	}

	private Block lastBlock() throws SQLException {
		try (ResultSet row = query("SELECT HEIGHT, BLOCK_ID, BLOCK_TIMESTAMP FROM TRANSACTION ORDER BY DB_ID DESC LIMIT 1")) {
			return row.next() ? new Block(row.getInt(1), row.getLong(2), row.getInt(3), 0, 0L) : new Block(0, 0L, 0, 0, 0L);
		}
	}

	private String publicKey(long account) throws SQLException {
		return (String) queryValue("SELECT PUBLIC_KEY FROM PUBLIC_KEY WHERE ACCOUNT_ID = ?", account);
	}

	private long balance(long account, long assetId) throws SQLException {
		Long quantity = (Long) queryValue("SELECT QUANTITY FROM BALANCE WHERE ACCOUNT_ID = ? AND ASSET_ID = ?", account, assetId);
		return quantity == null ? 0 : quantity;
	}

	private void credit(long account, long assetId, long quantity) throws SQLException {
		if (update("UPDATE BALANCE SET QUANTITY = QUANTITY + ? WHERE ACCOUNT_ID = ? AND ASSET_ID = ?", quantity, account, assetId) == 0)
			update("INSERT INTO BALANCE (ACCOUNT_ID, ASSET_ID, QUANTITY) VALUES (?, ?, ?)", account, assetId, quantity);
	}

	// Parameters //////////////////////////////////////////////////////////////////////////////////////////////////////

	private static String required(Map<String, String> p, String name) throws NodeError {
		String value = p.get(name);
		if (value == null || value.trim().isEmpty())
			throw new NodeError(3, name + " not specified");
		return value.trim();
	}

	private static long account(Map<String, String> p, String name) throws NodeError {
		try {
			return Codec.parseAccountId(required(p, name));
		} catch (NumberFormatException e) {
			throw new NodeError(4, "Incorrect " + name);
		}
	}

	private static long id(Map<String, String> p, String name) throws NodeError {
		try {
			return Codec.parseUnsignedLong(required(p, name));
		} catch (NumberFormatException e) {
			throw new NodeError(4, "Incorrect " + name);
		}
	}

	private static long positive(Map<String, String> p, String name) throws NodeError {
		try {
			long value = Long.parseLong(required(p, name));
			if (value > 0)
				return value;
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new NodeError(4, "Incorrect " + name);
	}

	// /bralalin ///////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Two leading lines, the column labels, one line per row (values joined by '|'), then "(n rows)". */
	private synchronized String bralalin(String line) {
		StringBuilder out = new StringBuilder("# stand-in node\n#\n");
		try (Statement statement = db.createStatement()) {
			if (!statement.execute(line == null ? "" : line)) {
				db.commit();
				return out.append("(").append(statement.getUpdateCount()).append(" rows updated)\n").toString();
			}
			try (ResultSet rows = statement.getResultSet()) {
				int columns = rows.getMetaData().getColumnCount();
				for (int i = 1; i <= columns; i++)
					out.append(i > 1 ? "|" : "").append(rows.getMetaData().getColumnLabel(i));
				out.append("\n");
				int count = 0;
				for (; rows.next(); count++) {
					for (int i = 1; i <= columns; i++)
						out.append(i > 1 ? "|" : "").append(rows.getString(i));
					out.append("\n");
				}
				return out.append("(").append(count).append(count == 1 ? " row)" : " rows)").toString();
			}
		} catch (SQLException e) {
			return "Error: " + e.getMessage().replaceAll("\\s+", " ").replace('"', '\'') + "\n";
		}
	}

	// HTTP ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** The URL query's parameters and the form body's (UTF-8); the body wins. */
	private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		for (String text : new String[] { exchange.getRequestURI().getRawQuery(),
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) }) {
			if (text == null || text.isEmpty())
				continue;
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
				parameters.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static void answer(HttpExchange exchange, String contentType, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// JDBC ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}

	private int update(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values)) {
			return statement.executeUpdate();
		}
	}

	/** The rows; closing them closes the statement too. */
	private ResultSet query(String sql, Object... values) throws SQLException {
		PreparedStatement statement = prepare(sql, values);
		statement.closeOnCompletion();
		return statement.executeQuery();
	}

	/** The first column of the first row, or null. */
	private Object queryValue(String sql, Object... values) throws SQLException {
		try (ResultSet row = query(sql, values)) {
			return row.next() ? row.getObject(1) : null;
		}
	}
}
