/*
 * Reports the state of an escrow lock for one buy order. It parses lock_id into a BuyOrder, loads
 * the escrow account through NxtUtil, builds and loads a Lock from both, and copies the lock state
 * plus the current block height into a JSON reply. A missing id, an unknown order or an order
 * without an escrow account each give a fixed error message. Any exception during the lookup
 * becomes errorCode 9 with its message.
 */
package dalbelix.api;

import dalbelix.escrow.lock.Lock;
import dalbelix.escrow.lock.LockStatus;
import dalbelix.escrow.nxt.NxtUtil;
import dalbelix.escrow.model.BuyOrder;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public final class LockInfoApi extends ApiRequestHandler {

    static final LockInfoApi INSTANCE = new LockInfoApi();
	
	/**
	 * Source of the current block height; one instance is shared by all requests through the
	 * singleton.
	 */
	private dalbelix.BlockSource blockSource = new dalbelix.NodeConfig();

    private LockInfoApi() {
        super("lock_id");
    }

    @Override
    final JSONStreamAware handle(final HttpServletRequest req) {

        final String lockId;

        if ((lockId = attachment.util.Codec.trimToNull(req.getParameter("lock_id"))) == null) {
            return ErrorMessages.MISSING_LOCK_ID;
        }
		
    
			final JSONObject response = new JSONObject();
			
			try {
				BuyOrder buyOrder;

				if ((buyOrder = dalbelix.escrow.Marketplace.parseOrder(lockId)) == null) {
					return ErrorMessages.BUYING_NOT_FOUND;
				}

				if (buyOrder.escrowRs == null) {
					return ErrorMessages.BUYING_NOT_FOUND;
				}

				NxtUtil nxtUtil = new NxtUtil(buyOrder.escrowRs);

				// The account is loaded before the Lock is built, and lock.load runs before any
				// lock.state field is read below.
				nxtUtil.load();

				Lock lock = new Lock(buyOrder, nxtUtil);

				lock.load();
				Long height = blockSource.getHeight();
				
				response.put("query_status", "good");
				response.put("lock_id", buyOrder.buyingId);
				response.put("escrow", buyOrder.escrowRs);
				response.put("peer_a", lock.state.peerA);
				response.put("peer_b", lock.state.peerB);
				
				response.put("status", lock.state.status.toString());
				
				response.put("lock_height", lock.state.lockHeight);
				response.put("lock_timeout", lock.state.lockTimeout);
				response.put("current_height", height);

				// Asset payments report the currency as "a:" plus the asset id, with the asset
				// amount. Otherwise the currency is NXT and the amount is amountNQT.
				if(lock.state.assetPayment) {
					response.put( "currency", "a:" + lock.state.assetId);
					response.put( "paymentNQT", lock.state.assetAmount);
				}
				else {
					response.put( "currency", "NXT");
					response.put( "paymentNQT", lock.state.amountNQT);
				}

				// Freeze fields are added only for the three frozen statuses.
				if(lock.state.status == LockStatus.FROZEN_A || lock.state.status == LockStatus.FROZEN_B || lock.state.status == LockStatus.FROZEN) {
					response.put("freeze_timeout", lock.state.freezeTimeout);
					response.put("freeze_height", lock.state.freezeHeight);
				}

			} catch (final Exception e) {
				// The error reply carries no query_status key, unlike the success reply.
				response.put("errorCode", 9);
				response.put("errorDescription", e.getMessage());
				response.put("error", e.getMessage());
			}

			return response;

    }

}
