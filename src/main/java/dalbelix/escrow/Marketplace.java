/*
 * Builds, sends and reads marketplace requests on a Nxt-style chain. The requests are sell
 * listings, buy orders (plain, or locked through an escrow account), cancellations, purchase
 * confirmations and refunds. One shared instance holds the node client, an EscrowScanner that
 * caches listings with their transactions, and a BlockWatcher built on that same cache. Each write
 * method checks the cached listing, serializes a JSON request, enforces a 1000-character limit and
 * submits it through the node client, turning node errors into EscrowFailureException. The read
 * methods rebuild BuyOrder objects from cached BUY transactions in collectBuyOrders. getOrderState
 * then classifies each order by walking the listing's transactions in list order.
 */
package dalbelix.escrow;

import dalbelix.Application;
import dalbelix.BlockSource;
import dalbelix.Defaults;
import dalbelix.NodeConfig;
import dalbelix.NxtTransactions;
import dalbelix.api.ErrorMessages;
import dalbelix.escrow.model.BuyOrder;
import dalbelix.escrow.model.CancelRequest;
import dalbelix.escrow.model.LockParser;
import dalbelix.escrow.model.LockType;
import dalbelix.escrow.model.Listing;
import dalbelix.escrow.model.MarketTransaction;
import dalbelix.escrow.model.OrderType;
import dalbelix.escrow.model.PurchaseRequest;
import dalbelix.escrow.model.RefundRequest;
import dalbelix.escrow.data.AccountInfo;
import dalbelix.escrow.scan.AccountLookup;
import dalbelix.escrow.scan.GoodsEntry;
import dalbelix.escrow.scan.GoodsList;
import attachment.Transaction;
import attachment.PlainException;
import attachment.BralaLinException;
import attachment.EncryptedMessageAttachment;
import attachment.crypto.Bytes;
import attachment.crypto.EncryptedData;
import attachment.util.Codec;
import attachment.util.JsonUtil;
import attachment.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class Marketplace {
	
	/**
	 * Node client used for every chain call here: sending money, assets and messages, and fetching
	 * account public keys.
	 */
	private BlockSource nxtClient;
	/**
	 * Source of listings and their per-listing transaction lists; every lookup and order search in
	 * this class reads from it.
	 */
	public EscrowScanner goodsCache;
	/**
	 * Built over goodsCache in the constructor, so it works on the same cached listings.
	 */
	public BlockWatcher orderService;

	/**
	 * Market account that receives sell listings and cancel requests; chosen once in the
	 * constructor by the testnet flag.
	 */
	public String accountRs;
	
	/**
	 * Eagerly created singleton, so the testnet property is read when the class is first loaded.
	 */
	public static final Marketplace instance = new Marketplace();

	private Marketplace() {
		nxtClient = new NodeConfig();
		// The market account must be chosen before the scanner is built, because the scanner is
		// bound to that account.
		if(Application.getBooleanProperty("dalbelix.isTestnet")) {
			accountRs = "NXT-2222-3333-4444-55555";
		} else {
			accountRs = "NXT-6666-7777-8888-99999";
		}
		
		goodsCache = new EscrowScanner(accountRs);
		orderService = new BlockWatcher(goodsCache);
	}
	
	/**
	 * Gets the market account info
	 */
	public AccountInfo getAccount() {
		// Resolves the market account against the current node state using a snapshot of the
		// scanner.
		AccountLookup lookup = goodsCache.getScannerSnapshot();
		try {
			return lookup.lookup(nxtClient.getState());
		} catch (BralaLinException e) {
			// A node failure yields a freshly constructed AccountInfo instead of an error, so
			// callers such as sell read its fee fields rather than failing.
			return new AccountInfo();
		}
	}

	/**
	 * Create sell request.
	 * @param listing Listing
	 * @param sellerPrivateKey seller's private key
	 * @return transaction ID
	 * @throws DisputeException
	 * @throws EscrowFailureException
	 */
	public String sell(Listing listing, String sellerPrivateKey) throws DisputeException, EscrowFailureException {
		// A missing level is set to the default so the fee comparison below does not unbox null.
		if(listing.level == null) {
			listing.level = Defaults.DEFAULT_LEVEL;
		}

		// Prepare msg
		JSONObject msg = listing.toJson();

		// Size check
		if(msg.toString().length() > 1000) {
			// The limit is checked on the character length of the serialized JSON.
			throw new DisputeException("Message exceeds 1000 bytes");
		}
		
		try {
			// The display name and decimal price are used only for logging and for the currency
			// check; the raw amount is what goes into the message.
			String currency = AccountHelper.getDisplayName(listing.price.currency);
			double price = AccountHelper.toDecimalAmount(listing.price.currency, listing.price.amount);
			
			// An empty display name means the currency is not recognized; this DisputeException is
			// not caught by the BralaLinException handler below, so it reaches the caller
			// unchanged.
			if(Codec.nullToEmpty(currency).length() == 0) {
				throw new DisputeException("Unknown currency " + listing.price.currency);
			}

			Log.info("SELL: title = " + listing.title + ", price = " + price + " " + currency);

			String sender;
			Long fee;
			
			// Fees come from the market account info and fall back to that object's defaults when
			// the lookup fails.
			AccountInfo info = this.getAccount();
			
			sender = this.accountRs;
			fee = info.standardFee;
			// Listings above the default level pay the extended fee instead of the standard one.
			// For example, a listing one level above the default is charged info.extendedFee.
			if (listing.level > Defaults.DEFAULT_LEVEL) {
				fee = info.extendedFee;
			}
						
			// The fee is sent as the transfer amount to the market account, with the listing JSON
			// as the plain message and no second message.
			String txid = nxtClient.sendMoney(sender, sellerPrivateKey, fee, msg.toString(), null);
			Log.info("SELL: txid = " + txid);
			return txid;
		} catch (BralaLinException e) {
			throw new EscrowFailureException(e.getMessage());
		}
		
	}

	/**
	 * Create buy request.
	 * @param order buy order
	 * @param buyerPrivateKey buyer's private key
	 * @return transaction ID
	 * @throws RequestException
	 * @throws PurchaseException
	 * @throws DisputeException
	 * @throws EscrowFailureException
	 */
	public String buy(BuyOrder order, String buyerPrivateKey)
			throws RequestException, PurchaseException, DisputeException, EscrowFailureException {
		// The goods must already be in the cache before an order is built; the same listing
		// supplies the title for logging.
		Listing goods = findGoods(order.goodsId);
		if(goods == null) {
			throw new RequestException("Unknown goods");
		}

		if(order.goodsId == null) {
			throw new PurchaseException(ErrorMessages.MISSING_GOODS_ID.toString());
		}

		// Prepare msg
		JSONObject msg = new JSONObject();
		// These are the request fields that BuyOrder.parseRequest reads back in parseOrder and
		// collectBuyOrders.
		JsonUtil.put(msg, "request", MarketTransaction.requestName(BuyOrder.TYPE));
		JsonUtil.put(msg, "v", "1");
		JsonUtil.put(msg, "goodsId", order.goodsId);
		JsonUtil.put(msg, "quantity", order.quantity);
		JsonUtil.put(msg, "expireTime", order.expireTime);

		// A shipping address is required even though the shipping details travel separately from
		// the request.
		if(order.shippingAddress == null) {
			throw new PurchaseException(ErrorMessages.MISSING_SHIPPING_ADDRESS.toString());
		}

		// Prepare shipping message
		JSONObject msgShipping = new JSONObject();
		JsonUtil.put(msgShipping, "shippingMethod", order.shippingMethod);
		JsonUtil.put(msgShipping, "shippingAddress", order.shippingAddress);
		JsonUtil.put(msgShipping, "message", order.message);
		
		// The limit applies to both serialized messages together. For example, a 600-character
		// request plus a 450-character shipping message totals 1050 and is rejected.
		if(msg.toString().length() + msgShipping.toString().length() > 1000) {
			throw new DisputeException("Message exceeds 1000 bytes");
		}

		try {
			String currency = AccountHelper.getDisplayName(order.currency);
			double price = AccountHelper.toDecimalAmount(order.currency, order.amount);

			if(Codec.nullToEmpty(currency).length() == 0) {
				throw new DisputeException("Unknown currency " + order.currency);
			}
			
			// The escrow account is logged only when the order goes through escrow.
			if (order.escrowRs == null) {
				Log.info("BUY: title = " + goods.title + ", price = " + price + " " + currency);
			} else {
				Log.info("BUY: title = " + goods.title + ", price = " + price + " " + currency + 
						", escrow = " + order.escrowRs);
			}
			
			String txid;

			// Stays null on the escrow path, because shipping details then travel inside the
			// wrapper instead of as a second message.
			String msgShippingStr = null;

			// The payment goes to the seller unless an escrow account is given, in which case the
			// recipient is switched below.
			String recipient = order.sellerRs;
			String msgStr;

			// The escrow wrapper carries lock flags, the seller as recipientRS and a timeout. Its
			// nested transaction holds the request and optional encrypted shipping. parseOrder and
			// collectBuyOrders read back these exact keys: transaction, message and recipientRS.
			if (order.escrowRs != null) {
				JSONObject finalMsg = new JSONObject();
				finalMsg.put("concorde", 1L);
				finalMsg.put("lock", 1L);
				finalMsg.put("recipientRS", order.sellerRs);
				finalMsg.put("lock_timeout", Defaults.LOCK_TIMEOUT);
				JSONObject innerTx = new JSONObject();
				String message = msgShipping.toString();
				innerTx.put("message", msg);
				if(message != null && message.length() > 0) {
					// Encrypted shipping info
					String s = nxtClient.getPublicKey(order.sellerRs);
					byte[] publicKey = null;
					try {
						publicKey = Codec.parseHexString(s);
					} catch (NumberFormatException e) {
						throw new BralaLinException("bad publicKey from NRS");
					}
					if(s == null) {
						throw new EscrowFailureException("getPublicKey failed for " + order.sellerRs);
					}
					// Encrypting with the buyer's private key and the seller's public key lets the
					// seller decrypt with their own private key and the buyer's public key, which
					// is what searchPendingBuyings does.
					EncryptedData encryptedData = EncryptedData.encrypt(Codec.toBytes(message), Bytes.getPrivateKey(buyerPrivateKey), publicKey);
					// Ciphertext and nonce are hex-encoded so they fit in the JSON wrapper;
					// EncryptedMessageAttachment.parse later reads the encryptedMessage object
					// back.
					String data = Codec.toHexString(encryptedData.getData());
					String nonce = Codec.toHexString(encryptedData.getNonce());
					JSONObject encryptedMessage = new JSONObject();
					encryptedMessage.put("data", data);
					encryptedMessage.put("nonce", nonce);
					innerTx.put("encryptedMessage", encryptedMessage);
				}
				finalMsg.put("transaction",  innerTx);
				msgStr = finalMsg.toString();
				// With escrow, the funds and the wrapper go to the escrow account rather than to
				// the seller.
				recipient = order.escrowRs;
			} else {
				// Without escrow, the request is the plain message and the shipping JSON is passed
				// as the separate second message.
				msgStr = msg.toString();
				msgShippingStr = msgShipping.toString();
			}

			// NXT orders are paid with a money transfer; any other currency is treated as an asset
			// and sent as an asset transfer.
			if(currency.equals("NXT")) {
				txid = nxtClient.sendMoney(recipient, buyerPrivateKey, order.amount, msgStr, msgShippingStr);
			} else {
				// Make sure there isn't a typo or an unsupported currency
				String tokenId = AccountHelper.validateAccountId(order.currency);
				// An unrecognized asset id stops the order before anything is sent.
				if(tokenId == null) {
					throw new RequestException("Unknown currency " + order.currency);
				}
				// The same message pair goes with the asset transfer, for the order amount in
				// asset units.
				txid = nxtClient.sendAsset(recipient, buyerPrivateKey, order.amount, msgStr, msgShippingStr, tokenId);
			}

			Log.info("BUY: txid = " + txid);
			return txid;
		} catch (BralaLinException e) {
			// Node failures anywhere in the send path reach the caller as EscrowFailureException
			// carrying the node's message.
			throw new EscrowFailureException(e.getMessage());
		}

	}

	/**
	 * Create cancel sell request.
	 * @param goodsIdStr request ID: transaction ID
	 * @param sellerRs seller's account in Reed-Solomon form
	 * @param sellerPrivateKey seller's private key
	 * @return transaction ID
	 * @throws RequestException
	 * @throws PurchaseException
	 * @throws DisputeException
	 * @throws EscrowFailureException
	 */
	public String cancel(String goodsIdStr, String sellerRs, String sellerPrivateKey)
			throws RequestException, PurchaseException, DisputeException, EscrowFailureException {
		// Cancellation is allowed only for a listing that is in the cache with a title and a
		// seller.
		GoodsEntry geFromDB = goodsCache.getGoodsCopy(goodsIdStr);
		if(geFromDB == null) {
			throw new RequestException("Unknown goods");
		}
		
		Listing listing = geFromDB.listing;
		if(listing == null) {
			throw new RequestException("Unknown goods");
		}

		if(listing.title == null) {
			throw new RequestException("Unknown goods");
		}

		if(listing.sellerRs == null) {
			throw new RequestException("Seller does not own this goods");
		}

		// The seller account passed in must equal the seller recorded on the listing.
		if(!listing.sellerRs.equals(sellerRs)) {
			throw new RequestException("Seller does not own this goods");
		}

		Log.info("CANCEL: title = " + listing.title + ", seller = " + sellerRs);

		// Check pending buy orders
		List<BuyOrder> pendingBuyings = this.searchPendingBuyings(listing, sellerPrivateKey);
		// Cancelling is refused while any order for this listing is still in the BUY state, that
		// is, neither purchased nor refunded according to getOrderState.
		if(pendingBuyings.size() > 0) {
			Log.warn("Cannot cancel " + listing.title + ": " + pendingBuyings.size() + " buy orders pending");
			throw new RequestException("Cannot cancel: buying orders pending");
		}

		// Prepare request
		CancelRequest cancelRequest = new CancelRequest();
		cancelRequest.goodsId = goodsIdStr;
		cancelRequest.sellerRs = sellerRs;

		// goodsIdStr was already used for the lookup, so a null id would normally have failed
		// there as unknown goods.
		if(cancelRequest.goodsId == null) {
			throw new PurchaseException(ErrorMessages.MISSING_GOODS_ID.toString());
		}

		// Prepare msg
		JSONObject msg = new JSONObject();
		// A cancel request carries only the request type, version and goods id.
		JsonUtil.put(msg, "request", MarketTransaction.requestName(CancelRequest.TYPE));
		JsonUtil.put(msg, "v", "1");
		JsonUtil.put(msg, "goodsId", cancelRequest.goodsId);

		// Size check
		if(msg.toString().length() > 1000) {
			throw new DisputeException("Message exceeds 1000 bytes");
		}

		try {
			// Sent as a message to the market account with no payment.
			String txid = nxtClient.sendMessage(this.accountRs, sellerPrivateKey, msg.toString(), null);
			Log.info("CANCEL: txid = " + txid);
			return txid;
		} catch (BralaLinException e) {
			throw new EscrowFailureException(e.getMessage());
		}
	}

	/**
	 * Create mark purchased request.
	 * @param order buy order
	 * @param buyerMessage message to the buyer
	 * @param sellerPrivateKey privatekey, associated with seller. Used to mark goods as purchased
	 * @return transaction ID
	 * @throws RequestException
	 * @throws PurchaseException
	 * @throws DisputeException
	 * @throws EscrowFailureException
	 */
	public String markPurchased(BuyOrder order, String buyerMessage, String sellerPrivateKey)
			throws RequestException, PurchaseException, DisputeException, EscrowFailureException {
		// Checks run in order: order present, listing cached with a title, then order seller equal
		// to the listing seller.
		if (order == null) {
			throw new RequestException("Unknown buy order");
		}

		GoodsEntry geFromDb = goodsCache.getGoodsCopy(order.goodsId);
		if(geFromDb == null) {
			throw new RequestException("Unknown goods");
		}
		
		Listing listing = geFromDb.listing;
		if(listing == null) {
			throw new RequestException("Unknown goods");
		}

		if(listing.title == null) {
			throw new RequestException("Unknown goods");
		}

		if(listing.sellerRs == null) {
			throw new RequestException("Seller does not own this goods");
		}

		if(!listing.sellerRs.equals(order.sellerRs)) {
			throw new RequestException("Seller does not own this goods");
		}

		// Before the purchase request is built, the call is logged with title, seller and
		// quantity.
		Log.info("PURCHASED: title = " + listing.title + ", seller = " + order.sellerRs + ", quantity = " + order.quantity);

		// Prepare request
		PurchaseRequest purchasedRequest = new PurchaseRequest();
		// Copies the identifying fields from the order. buyingId is the buy transaction id that
		// getOrderState matches against.
		purchasedRequest.goodsId = order.goodsId;
		purchasedRequest.buyingId = order.buyingId;
		purchasedRequest.sellerRs = order.sellerRs;
		purchasedRequest.quantity = order.quantity;

		// Both ids are required because getOrderState matches a purchase to an order only when
		// goodsId and buyingId both agree.
		if(purchasedRequest.goodsId == null) {
			throw new PurchaseException(ErrorMessages.MISSING_GOODS_ID.toString());
		}
		if(purchasedRequest.buyingId == null) {
			throw new PurchaseException(ErrorMessages.MISSING_BUYING_ID.toString());
		}

		// Prepare msg
		JSONObject msg = new JSONObject();
		// These fields are what PurchaseRequest.parse reads in getOrderState when it marks an
		// order as PURCHASED.
		JsonUtil.put(msg, "request", MarketTransaction.requestName(PurchaseRequest.TYPE));
		JsonUtil.put(msg, "v", "1");
		JsonUtil.put(msg, "goodsId", purchasedRequest.goodsId);
		JsonUtil.put(msg, "buyingId", purchasedRequest.buyingId);
		JsonUtil.put(msg, "quantity", purchasedRequest.quantity);

		// Size check
		if(msg.toString().length() > 1000) {
			throw new DisputeException("Message exceeds 1000 bytes");
		}

		try {
			// Sent by the seller to the buyer with the optional note as a second message;
			// getOrderState counts a purchase only when its sender is the listing's seller.
			String txid = nxtClient.sendMessage(order.buyerRs, sellerPrivateKey, msg.toString(), buyerMessage);
			Log.info("PURCHASED: txid = " + txid);
			return txid;
		} catch (BralaLinException e) {
			throw new EscrowFailureException(e.getMessage());
		}
	}

	/**
	 * Create refund request.
	 * @param order buy order
	 * @param buyerMessage message to the buyer
	 * @param sellerPrivateKey privatekey, associated with seller. Used to release escrow and for message encryption
	 * @return transaction ID
	 * @throws RequestException
	 * @throws PurchaseException
	 * @throws DisputeException
	 * @throws EscrowFailureException
	 */
	public String refund(BuyOrder order, String buyerMessage, String sellerPrivateKey)
			throws RequestException, PurchaseException, DisputeException, EscrowFailureException {
		// Runs the same ownership checks as markPurchased before anything is sent.
		if (order == null) {
			throw new RequestException("Unknown buy order");
		}

		GoodsEntry geFromDb = goodsCache.getGoodsCopy(order.goodsId);
		if(geFromDb == null) {
			throw new RequestException("Unknown goods");
		}
		
		Listing listing = geFromDb.listing;
		if(listing == null) {
			throw new RequestException("Unknown goods");
		}

		if(listing.title == null) {
			throw new RequestException("Unknown goods");
		}

		if(listing.sellerRs == null) {
			throw new RequestException("Seller does not own this goods");
		}

		if(!listing.sellerRs.equals(order.sellerRs)) {
			throw new RequestException("Seller does not own this goods");
		}
		
		try {
			// The currency is checked for every refund, although it is used only on the non-escrow
			// path.
			String currency = AccountHelper.getDisplayName(order.currency);

			if(Codec.nullToEmpty(currency).length() == 0) {
				throw new DisputeException("Unknown currency " + order.currency);
			}
			
			if (order.escrowRs != null) {
				Log.info("REFUNDED: title = " + listing.title + ", seller = " + order.sellerRs + ", quantity = " + order.quantity + ", escrow = " + order.escrowRs);
			} else {
				Log.info("REFUNDED: title = " + listing.title + ", seller = " + order.sellerRs + ", quantity = " + order.quantity);
			}

			// Prepare request
			RefundRequest refundRequest = new RefundRequest();
			// The refund names the original buy transaction through buyingId, just as a purchase
			// does.
			refundRequest.goodsId = order.goodsId;
			refundRequest.buyingId = order.buyingId;
			refundRequest.sellerRs = order.sellerRs;
			refundRequest.quantity = order.quantity;

			// Both ids are required so that getOrderState can match this refund to the order.
			if(refundRequest.goodsId == null) {
				throw new PurchaseException(ErrorMessages.MISSING_GOODS_ID.toString());
			}
			if(refundRequest.buyingId == null) {
				throw new PurchaseException(ErrorMessages.MISSING_BUYING_ID.toString());
			}

			// Prepare msg
			JSONObject msg = new JSONObject();
			// This request is parsed by RefundRequest.parse in getOrderState, either directly or
			// from inside the unlock wrapper.
			JsonUtil.put(msg, "request", MarketTransaction.requestName(RefundRequest.TYPE));
			JsonUtil.put(msg, "v", "1");
			JsonUtil.put(msg, "goodsId", refundRequest.goodsId);
			JsonUtil.put(msg, "buyingId", refundRequest.buyingId);
			JsonUtil.put(msg, "quantity", refundRequest.quantity);

			// Size check
			if(msg.toString().length() > 1000) {
				throw new DisputeException("Message exceeds 1000 bytes");
			}

			String txid;

			// Without escrow, the refund is paid straight back to the buyer.
			String recipient = order.buyerRs;

			// With escrow, the seller sends no funds. An unlock wrapper names the lock by the buy
			// transaction id and nests the refund request under transaction.message, the path
			// getOrderState reads for UNLOCK messages.
			if (order.escrowRs != null) {
				JSONObject finalMsg = new JSONObject();
				finalMsg.put("concorde", 1L);
				finalMsg.put("unlock", 1L);
				finalMsg.put("lock_id", order.buyingId);
				JSONObject innerTx = new JSONObject();
				innerTx.put("message", msg);
				// The note to the buyer is encrypted with the seller's private key and the buyer's
				// public key; no note means no encryptedMessage key.
				if(buyerMessage != null && buyerMessage.length() > 0) {
					// Encrypted message to the buyer
					String s = nxtClient.getPublicKey(order.buyerRs);
					byte[] publicKey = null;
					try {
						publicKey = Codec.parseHexString(s);
					} catch (NumberFormatException e) {
						throw new BralaLinException("bad publicKey from NRS");
					}
					if(s == null) {
						throw new EscrowFailureException("getPublicKey failed for " + order.buyerRs);
					}
					EncryptedData encryptedData = EncryptedData.encrypt(Codec.toBytes(buyerMessage), Bytes.getPrivateKey(sellerPrivateKey), publicKey);
					String data = Codec.toHexString(encryptedData.getData());
					String nonce = Codec.toHexString(encryptedData.getNonce());
					JSONObject encryptedMessage = new JSONObject();
					encryptedMessage.put("data", data);
					encryptedMessage.put("nonce", nonce);
					innerTx.put("encryptedMessage", encryptedMessage);
				}
				finalMsg.put("transaction",  innerTx);

				// The wrapper is sent as a message to the escrow account, not as a payment.
				txid = nxtClient.sendMessage(order.escrowRs, sellerPrivateKey, finalMsg.toString(), null);
			} else {
				// Without escrow, the order amount is returned in the currency it was paid in,
				// with the refund JSON as the plain message and the note as the second message.
				if(currency.equals("NXT")) {
					txid = nxtClient.sendMoney(recipient, sellerPrivateKey, order.amount, msg.toString(), buyerMessage);
				} else {
					// Make sure there isn't a typo or an unsupported currency
					String tokenId = AccountHelper.validateAccountId(order.currency);
					// As in buy, an unknown asset id stops the refund before anything is sent.
					if(tokenId == null) {
						throw new RequestException("Unknown currency " + order.currency);
					}
					txid = nxtClient.sendAsset(recipient, sellerPrivateKey, order.amount, msg.toString(), buyerMessage, tokenId);
				}
			}


			Log.info("REFUNDED: txid = " + txid);
			return txid;
		} catch (BralaLinException e) {
			// Node failures, including a bad public key, reach the caller as
			// EscrowFailureException.
			throw new EscrowFailureException(e.getMessage());
		}
	}

	/**
	 * Find listing by listing ID
	 * @param goodsId request ID: transaction ID
	 */
	public Listing findGoods(String goodsId) {
		// Returns null when the goods id is not in the cache, or when the cached entry has no
		// listing.
		GoodsEntry goodsEntry = goodsCache.getGoodsCopy(goodsId);
		if (goodsEntry == null) {
			return null;
		}
		return goodsEntry.listing;
	}

	/**
	 * Get all sell listings.
	 */
	public List<Listing> getAllGoods() {
		// Returns a new list, so callers may add to it or remove from it without affecting the
		// scanner's announcements; the Listing objects themselves are shared.
		List<Listing> result = new ArrayList<Listing>();
		GoodsList gl = goodsCache.getAnnouncements();
		for (Listing goods : gl.listings) {
			result.add(goods);
		}
		return result;
	}

	/**
	 * Get all sell listings by seller.
	 * @param sellerRs account in Reed-Solomon form
	 */
	public List<Listing> getGoodsBySeller(String sellerRs) {
		List<Listing> result = new ArrayList<Listing>();
		GoodsList gl = goodsCache.getAnnouncements();
		for (Listing goods : gl.listings) {
			// A null seller argument matches nothing, because equals(null) is false for every
			// listing's seller.
			if (goods != null && goods.sellerRs != null && goods.sellerRs.equals(sellerRs)) {
				result.add(goods);
			}
		}
		return result;
	}

	/**
	 * Get all listings with buy orders sent by an account.
	 * @param buyerRs buyer's account in Reed-Solomon form
	 */
	public List<Listing> getBuyOrdersFor(String buyerRs) {
		List<Listing> result = new ArrayList<Listing>();

		// A null buyer returns an empty list at once instead of failing when the account id is
		// parsed.
		if(buyerRs == null) {
			return result;
		}

		GoodsList gl = goodsCache.getAnnouncements();
		for (Listing goods : gl.listings) {
			// Each listing's entry is fetched again from the cache to get its transaction list.
			GoodsEntry geFromDB = goodsCache.getGoodsCopy(goods.goodsId);
			
			if (geFromDB == null || geFromDB.transactions == null || geFromDB.transactions.size() == 0) {
				continue;
			}
			for(MarketTransaction ctx : geFromDB.transactions) {
				// Only list buy orders
				if(ctx.type != OrderType.BUY) {
					continue;
				}
				if(ctx.transaction == null) {
					continue;
				}
				
				// Check buyer account
				if(ctx.transaction.senderId == Codec.parseAccountId(buyerRs)) {
					// A listing is added once for each matching buy, so a buyer with two orders on
					// the same goods gets that listing twice.
					result.add(goods);
				}
			}

		}
		return result;
	}

	/**
	 * Parse an order
	 * @param txid transaction ID
	 * @return Order
	 * @throws EscrowFailureException
	 */
	static public BuyOrder parseOrder(String txid) throws EscrowFailureException {

		// Rebuilds a single order straight from the chain by transaction id, independently of the
		// cache.
		if(txid == null) {
			return null;
		}
		try {
			JSONParser parser = new JSONParser();

			// A transaction the node cannot find, or one without a message, is not an order.
			Transaction tx = NxtTransactions.getTransaction(txid, true);
			if(tx == null) {
				return null;
			}

			// Missing message
			if(tx.message == null) {
				return null;
			}

			// Make sure that message is a valid JSON object
			JSONObject msgJson = (JSONObject)parser.parse(Codec.bytesToString(tx.message.getMessageBytes()));
			if(msgJson == null) {
				return null;
			}

			OrderType type = MarketTransaction.parseType(msgJson);
			// Plain order: the seller is the transaction recipient and the buyer is its sender.
			if (type == OrderType.BUY) {
				// Plain order
				BuyOrder order = new BuyOrder();
				order.parseRequest(msgJson);
				order.sellerRs = Codec.toRsAccount(tx.recipientId);
				order.buyerRs = Codec.toRsAccount(tx.senderId);
				
				// NXT payments carry their amount directly. Asset payments use the asset quantity
				// and the currency string "a:" followed by the unsigned asset id.
				if(tx.assetTransfer == null) {
					order.amount = Codec.toAmount(tx.amount);
					order.currency="NXT";
				} else {
					order.amount = Codec.toAmount(tx.assetTransfer.getQuantity());
					order.currency="a:" + Codec.toUnsignedLong(tx.assetTransfer.getAssetId());
				}
				
				// The unsigned transaction id becomes buyingId, the key that purchase and refund
				// requests refer to.
				order.buyingId = Codec.toUnsignedLong(tx.id);
				order.timestamp = (long)tx.timestamp;
				// Expiration is timestamp plus expireTime. For example, timestamp 1000 and
				// expireTime 3600 give 4600.
				order.expiration = order.timestamp + order.expireTime;
				
				order.height = (long)tx.height;

				// Encrypted shipping info
				if (tx.encryptedMessage != null) {
					order.encryptedShipping = tx.encryptedMessage.getEncryptedData();
				}
				return order;
			}
			
			// Anything other than a BUY request must be a lock wrapper to count as an order.
			LockType lockType = LockParser.parse(msgJson);
			if (lockType == LockType.EMPTY) {
				return null;
			}
			
			// Locked order: the request is nested under transaction.message, the seller comes from
			// recipientRS and the escrow account is the transaction recipient.
			if (lockType == LockType.LOCK) {
				BuyOrder order = new BuyOrder();
				
				JSONObject transactionJson = (JSONObject)msgJson.get("transaction");
				if (transactionJson == null) {
					return null;
				}
				JSONObject requestJson = (JSONObject)transactionJson.get("message");
				if (requestJson == null) {
					return null;
				}
				
				order.parseRequest(requestJson);
				order.sellerRs = Codec.normalizeRs((String)msgJson.get("recipientRS"));
				order.buyerRs = Codec.toRsAccount(tx.senderId);
				
				if(tx.assetTransfer == null) {
					order.amount = Codec.toAmount(tx.amount);
					order.currency="NXT";
				} else {
					order.amount = Codec.toAmount(tx.assetTransfer.getQuantity());
					order.currency="a:" + Codec.toUnsignedLong(tx.assetTransfer.getAssetId());
				}
				
				order.buyingId = Codec.toUnsignedLong(tx.id);
				order.timestamp = (long)tx.timestamp;
				order.expiration = order.timestamp + order.expireTime;
				order.escrowRs = Codec.toRsAccount(tx.recipientId);
				
				order.height = (long)tx.height;
				
				order.encryptedShipping = null;
				// Encrypted shipping info
				try {
					// Encrypted shipping is read from the nested transaction JSON; if it cannot be
					// parsed, the order is still returned without it.
					EncryptedMessageAttachment encryptedMessageAttachment = EncryptedMessageAttachment.parse(transactionJson);
					if (encryptedMessageAttachment != null) {
						order.encryptedShipping = encryptedMessageAttachment.getEncryptedData();
					}
				} catch (PlainException e) {
					// Keep the order without encrypted shipping info
				}
				
				return order;
			}
			
			// Any other lock type, such as an unlock, is not a buy order.
			return null;
		} catch (PurchaseException e) {
			// Bad transaction
		} catch (ParseException e) {
			// No JSON
		} catch (ClassCastException e) {
			// No JSON
		} catch (Exception e) {
			// Expected parse problems return null; any other exception reaches the caller as
			// EscrowFailureException.
			throw new EscrowFailureException("searchBuying() error: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Get pending buy orders with decrypted shipping info
	 * @param thisGoods listing
	 * @param sellerPrivateKey privatekey, associated with seller
	 * @throws EscrowFailureException
	 */
	public List<BuyOrder> searchPendingBuyings(Listing thisGoods, String sellerPrivateKey) throws EscrowFailureException {
		// Returns orders still in the BUY state, with shipping decrypted for the seller.
		List<BuyOrder> result = new ArrayList<BuyOrder>();
		JSONParser parser = new JSONParser();

		if(thisGoods == null) {
			return result;
		}

		if(thisGoods.sellerRs == null) {
			return result;
		}

		try {
			// Orders are rebuilt from the cache, then filtered by their current state.
			List<BuyOrder> orders = collectBuyOrders(thisGoods);
			for(BuyOrder order : orders) {
				if(order == null) {
					continue;
				}
				if(order.buyingId == null) {
					continue;
				}

				try {
					// Only orders that are bought but neither purchased nor refunded are kept.
					OrderType type = getOrderState(order);
					if (type != OrderType.BUY) {
						continue;
					}
					
					try {
						// Decryption mirrors buy: the seller's private key plus the buyer's public
						// key, fetched from the node.
						if(order.encryptedShipping != null) {
							String s = nxtClient.getPublicKey(order.buyerRs);
							String json = Codec.bytesToString(order.encryptedShipping.decrypt(Bytes.getPrivateKey(sellerPrivateKey),
									Codec.parseHexString(s)));
							// If decryption returns null or non-object JSON, the order is left
							// out. A thrown exception keeps the order with empty shipping fields.
							if(json != null) {
								JSONObject shippingJson = (JSONObject)parser.parse(json);
								if(shippingJson != null) {
									order.parseShipping(shippingJson);
								} else {
									continue;
								}
							} else {
								continue;
							}
						}
					} catch(Exception e) {
						// Shipping info stays empty if it can't be decrypted
					}

					result.add(order);
				} catch (ClassCastException e) {

				}

			}
		} catch (Exception e) {
			// Failures outside the per-order handling, for example in collectBuyOrders, reach the
			// caller as EscrowFailureException.
			throw new EscrowFailureException(e.getMessage());
		}
		return result;
	}

	/**
	 * Get public buy orders (for public goods)
	 * @param goods listing
	 * @throws EscrowFailureException
	 */
	public List<BuyOrder> searchPendingPublicBuyings(Listing goods) throws EscrowFailureException {
		// Same filter as searchPendingBuyings, without decrypting shipping, for callers that hold
		// no seller key.
		List<BuyOrder> result = new ArrayList<BuyOrder>();
		if (goods == null) {
			return result;
		}

		if (goods.sellerRs == null) {
			return result;
		}

		try {
			List<BuyOrder> orders = collectBuyOrders(goods);
			for(BuyOrder order : orders) {
				if(order == null) {
					continue;
				}
				if(order.buyingId == null) {
					continue;
				}

				try {
					OrderType type = getOrderState(order);
					if (type != OrderType.BUY) {
						continue;
					}

					result.add(order);
				} catch (ClassCastException e) {

				}

			}
		} catch (Exception e) {
			throw new EscrowFailureException("searchPendingPublicBuyings() error: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Get purchased buy orders (Purchased)
	 * @param thisGoods listing
	 * @param sellerPrivateKey privatekey, associated with seller
	 * @throws EscrowFailureException
	 */
	public List<BuyOrder> searchPurchasedBuyings(Listing thisGoods, String sellerPrivateKey) throws EscrowFailureException {
		// Same as searchPendingBuyings, but keeps orders in the PURCHASED state.
		List<BuyOrder> result = new ArrayList<BuyOrder>();
		JSONParser parser = new JSONParser();

		if(thisGoods == null) {
			return result;
		}

		try {
			// There are no per-order null checks here. A null order makes getOrderState return
			// EMPTY, and a listing without a seller yields no orders from collectBuyOrders.
			List<BuyOrder> orders = collectBuyOrders(thisGoods);
			for(BuyOrder order : orders) {
				try {
					OrderType type = getOrderState(order);
					if (type != OrderType.PURCHASED) {
						continue;
					}
					
					try {
						if(order.encryptedShipping != null) {
							String s = nxtClient.getPublicKey(order.buyerRs);
							String json = Codec.bytesToString(order.encryptedShipping.decrypt(Bytes.getPrivateKey(sellerPrivateKey),
									Codec.parseHexString(s)));
							if(json != null) {
								JSONObject shippingJson = (JSONObject)parser.parse(json);
								if(shippingJson != null) {
									order.parseShipping(shippingJson);
								} else {
									continue;
								}
							} else {
								continue;
							}
						}
					} catch(Exception e) {
						// Shipping info stays empty if it can't be decrypted
					}

					result.add(order);
				} catch (ClassCastException e) {

				}

			}
		} catch (Exception e) {
			throw new EscrowFailureException("searchPurchasedBuyings() error: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Get purchased public buy orders (for public goods)
	 * @param goods listing
	 * @throws EscrowFailureException
	 */
	public List<BuyOrder> searchPurchasedPublicBuyings(Listing goods) throws EscrowFailureException {
		// Public variant of searchPurchasedBuyings; it returns purchased orders without decrypting
		// shipping.
		List<BuyOrder> result = new ArrayList<BuyOrder>();

		if (goods == null) {
			return result;
		}

		if (goods.sellerRs == null) {
			return result;
		}

		try {
			List<BuyOrder> orders = collectBuyOrders(goods);
			for(BuyOrder order : orders) {

				if(order == null) {
					continue;
				}
				if(order.buyingId == null) {
					continue;
				}

				try {
					OrderType type = getOrderState(order);
					if (type != OrderType.PURCHASED) {
						continue;
					}
					result.add(order);
				} catch (ClassCastException e) {

				}

			}
		} catch (Exception e) {
			throw new EscrowFailureException("searchPurchasedPublicBuyings() error: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Get pending buy orders amount
	 * @param thisGoods listing
	 * @throws EscrowFailureException
	 */
	public int countPendingBuyings(Listing thisGoods) throws EscrowFailureException {
		// Sums the ordered quantities, not the number of orders. Two pending orders with
		// quantities 2 and 3 give 5.
		int result = 0;

		if(thisGoods == null) {
			return result;
		}

		if(thisGoods.sellerRs == null) {
			return result;
		}

		try {
			List<BuyOrder> orders = collectBuyOrders(thisGoods);
			for(BuyOrder order : orders) {
				if(order == null) {
					continue;
				}
				if(order.buyingId == null) {
					continue;
				}

				try {
					OrderType type = getOrderState(order);
					if (type != OrderType.BUY) {
						continue;
					}
										
					result += order.quantity;
				} catch (ClassCastException e) {

				}

			}
		} catch (Exception e) {
			throw new EscrowFailureException("countPendingBuyings() error: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Get purchased buy orders amount (Purchased)
	 * @param thisGoods listing
	 * @throws EscrowFailureException
	 */
	public int countPurchasedBuyings(Listing thisGoods) throws EscrowFailureException {
		// Sums the quantities of orders in the PURCHASED state, in the same way as
		// countPendingBuyings.
		int result = 0;

		if(thisGoods == null) {
			return result;
		}

		try {
			List<BuyOrder> orders = collectBuyOrders(thisGoods);
			for(BuyOrder order : orders) {
				try {
					OrderType type = getOrderState(order);
					if (type != OrderType.PURCHASED) {
						continue;
					}
					result += order.quantity;
				} catch (ClassCastException e) {

				}

			}
		} catch (Exception e) {
			throw new EscrowFailureException("countPurchasedBuyings() error: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Get all buy orders
	 * @param thisGoods listing
	 */
	private List<BuyOrder> collectBuyOrders(Listing thisGoods) {
		// Turns every cached BUY transaction of the listing into a BuyOrder, without deciding its
		// current state.
		List<BuyOrder> result = new ArrayList<BuyOrder>();
		JSONParser parser = new JSONParser();

		if(thisGoods == null) {
			return result;
		}

		if(thisGoods.sellerRs == null) {
			return result;
		}

		// The listing is looked up again by id so that its current transaction list is used.
		GoodsEntry geFromDB = goodsCache.getGoodsCopy(thisGoods.goodsId);
		if (geFromDB == null) {
			return result;
		}

		if(geFromDB.transactions.size() == 0) {
			return result;
		}

		for(MarketTransaction ctx : geFromDB.transactions) {
			// Only list buy orders
			if(ctx.type != OrderType.BUY) {
				continue;
			}
			
			Transaction tx = ctx.transaction;
			// Make sure that message is a valid JSON object
			JSONObject msgJson = null;
			try {
				msgJson = (JSONObject)parser.parse(Codec.bytesToString(tx.message.getMessageBytes()));
			} catch (ParseException e) {
			}
			// Messages that are not valid JSON are skipped.
			if(msgJson == null) {
				continue;
			}

			BuyOrder order = new BuyOrder();
			LockType lockType = LockType.EMPTY;
			// Lock wrappers are recognized only for listings that name an escrow; otherwise every
			// message is parsed as a plain request.
			if (thisGoods.escrow != null) {
				lockType = LockParser.parse(msgJson);
			}
			// Unlike parseOrder, the seller is taken from the listing here, not from recipientRS.
			if (lockType == LockType.LOCK) {
				JSONObject transactionJson = (JSONObject)msgJson.get("transaction");
				if (transactionJson == null) {
					continue;
				}
				JSONObject requestJson = (JSONObject)transactionJson.get("message");
				if (requestJson == null) {
					continue;
				}
				
				order.parseRequest(requestJson);
				order.sellerRs = thisGoods.sellerRs;
				order.buyerRs = Codec.toRsAccount(tx.senderId);
				
				if(tx.assetTransfer == null) {
					order.amount = Codec.toAmount(tx.amount);
					order.currency="NXT";
				} else {
					order.amount = Codec.toAmount(tx.assetTransfer.getQuantity());
					order.currency="a:" + Codec.toUnsignedLong(tx.assetTransfer.getAssetId());
				}

				order.buyingId = Codec.toUnsignedLong(tx.id);
				order.timestamp = (long)tx.timestamp;
				order.expiration = order.timestamp + order.expireTime;
				
				// The escrow account is the transaction recipient, because locked payments are
				// sent to the escrow.
				order.escrowRs = Codec.toRsAccount(tx.recipientId);
				
				order.height = (long)tx.height;

				order.encryptedShipping = null;
				// Encrypted shipping info
				try {
					// Shipping data comes from the nested transaction JSON; if it cannot be
					// parsed, the order is kept without shipping data.
					EncryptedMessageAttachment encryptedMessageAttachment = EncryptedMessageAttachment.parse(transactionJson);
					if (encryptedMessageAttachment != null) {
						order.encryptedShipping = encryptedMessageAttachment.getEncryptedData();
					}
				} catch (PlainException e) {
					// Keep the order without encrypted shipping info
				}
			} else {
				// Plain order
				order.parseRequest(msgJson);
				// Plain path: escrowRs is not set, and shipping comes from the transaction's own
				// encrypted message.
				order.sellerRs = thisGoods.sellerRs;
				order.buyerRs = Codec.toRsAccount(tx.senderId);

				if(tx.assetTransfer == null) {
					order.amount = Codec.toAmount(tx.amount);
					order.currency="NXT";
				} else {
					order.amount = Codec.toAmount(tx.assetTransfer.getQuantity());
					order.currency="a:" + Codec.toUnsignedLong(tx.assetTransfer.getAssetId());
				}

				order.buyingId = Codec.toUnsignedLong(tx.id);
				order.timestamp = (long)tx.timestamp;
				order.expiration = order.timestamp + order.expireTime;
				
				order.height = (long)tx.height;

				// Encrypted shipping info
				if (tx.encryptedMessage != null) {
					order.encryptedShipping = tx.encryptedMessage.getEncryptedData();
				}
			}
			// Every BUY transaction with a JSON message adds one order, whatever its later state.
			result.add(order);
		}

		return result;
	}

	/**
	 * Get the state in the order processing workflow
	 * @param order buy order
	 */
	private OrderType getOrderState(BuyOrder order) {
		// EMPTY is returned when the order is incomplete, when no matching BUY transaction is
		// found, or when the entry has no transactions.
		OrderType result = OrderType.EMPTY;
		if(order == null) {
			return result;
		}

		if(order.goodsId == null) {
			return result;
		}

		if(order.sellerRs == null) {
			return result;
		}

		if(order.timestamp == null) {
			return result;
		}

		JSONParser parser = new JSONParser();

		// The listing is resolved from the order's goods id, and its seller and escrow settings
		// decide which purchases and refunds count.
		Listing match = findGoods(order.goodsId);
		
		GoodsEntry geFromDB = goodsCache.getGoodsCopy(match.goodsId);
		if (geFromDB == null) {
			return result;
		}

		if(geFromDB.transactions.size() == 0) {
			return result;
		}

		// Scans in list order. A matching BUY sets the state to BUY. A purchase or refund counts
		// only after that, must come from the listing's seller and must match both goodsId and
		// buyingId. The first such match is final. So if a purchase is listed before its buy, it
		// is ignored.
		for(MarketTransaction ctx : geFromDB.transactions) {
			if (ctx == null) {
				continue;
			}
			
			String txIdString = null;
			try {
				if(ctx.transaction == null) {
					continue;
				}

				Transaction tx = ctx.transaction;
				// Transactions with id zero are skipped before the id string is built, so an error
				// in them is not logged with an id.
				if(tx.id == 0) {
					continue;
				}
				txIdString = Codec.nullToEmpty(Codec.toUnsignedLong(tx.id));

				if(ctx.type == OrderType.BUY) {
					// buyingId was produced from the same unsigned id string in collectBuyOrders,
					// so plain string equality identifies the order.
					if((Codec.nullToEmpty(Codec.toUnsignedLong(ctx.transaction.id))).equals(order.buyingId)) {
						result = OrderType.BUY;
					}
				} else if (ctx.type == OrderType.PURCHASED) {
					// A purchase seen before the order's own BUY is ignored.
					if(result != OrderType.BUY) {
						continue;
					}
					
					// Make sure that message is a valid JSON object
					JSONObject msgJson = null;
					try {
						msgJson = (JSONObject)parser.parse(Codec.bytesToString(tx.message.getMessageBytes()));
					} catch (ParseException e) {
					}
					if(msgJson == null) {
						continue;
					}
					// Only purchase messages signed by the listing's seller can complete an order.
					if (tx.senderId != Codec.parseAccountId(match.sellerRs)) {
						continue;
					}
					PurchaseRequest purchaseRequest = new PurchaseRequest();	
					// A parsed request with a missing goodsId or buyingId throws on equals; the
					// catch below logs it and moves on to the next transaction.
					purchaseRequest.parse(msgJson);
					if(purchaseRequest.goodsId.equals(order.goodsId) &&
							purchaseRequest.buyingId.equals(order.buyingId)) {
						result = OrderType.PURCHASED;
						break;
					}
				} else if (ctx.type == OrderType.REFUNDED) {
					if(result != OrderType.BUY) {
						continue;
					}
					
					// Make sure that message is a valid JSON object
					JSONObject msgJson = null;
					try {
						msgJson = (JSONObject)parser.parse(Codec.bytesToString(tx.message.getMessageBytes()));
					} catch (ParseException e) {
					}
					if(msgJson == null) {
						continue;
					}
					RefundRequest refundRequest = new RefundRequest();
					LockType lockType = LockType.EMPTY;
					// Unlock wrappers are recognized only for listings that name an escrow,
					// matching how collectBuyOrders treats lock wrappers.
					if (match.escrow != null) {
						lockType = LockParser.parse(msgJson);
					}
					// Escrow refund: the refund request sits under transaction.message inside the
					// unlock wrapper sent by the seller.
					if (lockType == LockType.UNLOCK) {
						if (tx.senderId != Codec.parseAccountId(match.sellerRs)) {
							continue;
						}
						JSONObject transactionJson = (JSONObject)msgJson.get("transaction");
						if (transactionJson == null) {
							continue;
						}
						JSONObject requestJson = (JSONObject)transactionJson.get("message");
						if (requestJson == null) {
							continue;
						}
						refundRequest.parse(requestJson);
						if(refundRequest.goodsId.equals(order.goodsId) &&
								refundRequest.buyingId.equals(order.buyingId)) {
								result = OrderType.REFUNDED;
								break;
						}
					} else {
						// Plain refund: the message itself is the refund request, and it must also
						// come from the seller.
						if (tx.senderId != Codec.parseAccountId(match.sellerRs)) {
							continue;
						}
						refundRequest.parse(msgJson);
						if(refundRequest.goodsId.equals(order.goodsId) &&
								refundRequest.buyingId.equals(order.buyingId)) {
							result = OrderType.REFUNDED;
							break;
						}
					}
					
					
				}
			} catch (Exception e) {
				// A failure in one transaction is logged and the scan goes on, so a single
				// malformed message cannot stop classification.
				if (txIdString != null) {
					Log.info("TX " + txIdString + ": " + "NxtMarketRequest error: " + e.getMessage());
				}
			}
		}
		// BUY here means the order was found but has not been purchased or refunded yet.
		return result;
	}
		
}
