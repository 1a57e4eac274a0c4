/*
 * Builds and sends escrow control messages for a purchase: an "unlock" message and a "freeze"
 * message for the lock named by order.buyingId. Both methods follow the same steps. They build a
 * JSON body with a "concorde" marker and the lock id, and add an optional secret encrypted from
 * the sender's password-derived private key to the counterparty's public key. The invoice text
 * goes under "message", and the whole body is sent as a message to order.escrowRs. Node errors are
 * rethrown as EscrowFailureException.
 */
package dalbelix.escrow;

import org.json.simple.JSONObject;

import attachment.BralaLinException;
import attachment.crypto.Bytes;
import attachment.crypto.EncryptedData;
import attachment.util.Codec;
import attachment.util.JsonUtil;
import attachment.util.Log;
import dalbelix.BlockSource;
import dalbelix.NodeConfig;
import dalbelix.escrow.model.BuyOrder;

public final class EscrowActions
{
    private static BlockSource client = new NodeConfig();

    /**
     * Sends an "unlock" message for order.buyingId to order.escrowRs, using password. Returns the
     * transaction id. Node errors are rethrown as EscrowFailureException.
     */
    public static String sendSatisfied(BuyOrder order, String invoiceInfo, String satisfiedSecret, String password, boolean fromBuyer)
        throws EscrowFailureException
    {
        String txid;
        try {
            JSONObject tx = new JSONObject();
            tx.put("concorde", 1L);
            tx.put("unlock", 1L);
            tx.put("lock_id", order.buyingId);

            JSONObject tx_attachment = new JSONObject();
            // The secret is encrypted and attached only when it is non-empty; otherwise the
            // attachment carries only the invoice text.
            if((satisfiedSecret!=null) && (satisfiedSecret.length()>0))
            {

                String recipientId;
                // The secret is addressed to the counterparty: the seller when the buyer sends,
                // and the buyer when the seller sends.
                if(fromBuyer)
                    recipientId = order.sellerRs;
                else
                    recipientId = order.buyerRs;

                // get public key
                String publicKey_hex = client.getPublicKey(recipientId);
                byte[] publicKey;
                try {
                    // A malformed hex key becomes a BralaLinException, so the outer catch reports
                    // it as an EscrowFailureException.
                    publicKey = Codec.parseHexString(publicKey_hex);
                } catch(NumberFormatException ex) {
                    throw new BralaLinException("bad publicKey from NRS");
                }

                if(publicKey_hex == null)
                {
                    throw new EscrowFailureException("getPublicKey failed for " + recipientId);
                }
                // The data and the nonce are hex-encoded separately and stored together under
                // "encryptedMessage".
                EncryptedData encrypted = EncryptedData.encrypt(Codec.toBytes(satisfiedSecret), Bytes.getPrivateKey(password), publicKey);
                String encrypted_hex = Codec.toHexString(encrypted.getData());
                String nonce_hex = Codec.toHexString(encrypted.getNonce());

                JSONObject encrypted_json = new JSONObject();
                encrypted_json.put("data", encrypted_hex);
                encrypted_json.put("nonce", nonce_hex);

                tx_attachment.put("encryptedMessage", encrypted_json);
            }

            // The invoice text goes into the same attachment object as any encrypted secret.
            JsonUtil.put(tx_attachment, "message", invoiceInfo);
            tx.put("transaction", tx_attachment);

            // The full JSON body is sent to the escrow account using the sender's password, and
            // the returned id is the method's result.
            txid = client.sendMessage(order.escrowRs, password, tx.toString(), null);
            if(fromBuyer)
            {
                Log.info("SATISFIED: buyer = " + order.buyerRs + ", txid = " + txid);
            } else {
                Log.info("SATISFIED: seller = " + order.sellerRs + ", txid = " + txid);
            }
        } catch(BralaLinException ex) {
            throw new EscrowFailureException(ex.getMessage());
        }
        return txid;
    }

    /**
     * Follows the same steps as sendSatisfied but marks the body with "freeze" instead of "unlock"
     * and logs it as DISPUTE. It returns the transaction id, and node errors are rethrown as
     * EscrowFailureException.
     */
    public static String sendDispute(BuyOrder order, String invoiceInfo, String disputeSecret, String password, boolean fromBuyer)
        throws EscrowFailureException
    {
        String txid;
        try {
            JSONObject tx = new JSONObject();
            tx.put("concorde", 1L);
            tx.put("freeze", 1L);
            tx.put("lock_id", order.buyingId);

            JSONObject tx_attachment = new JSONObject();
            // Only a non-empty dispute secret is encrypted and attached for the counterparty.
            if((disputeSecret!=null) && (disputeSecret.length()>0))
            {
                String recipientId;
                if(fromBuyer)
                    recipientId = order.sellerRs;
                else
                    recipientId = order.buyerRs;

                String publicKey_hex = client.getPublicKey(recipientId);
                byte[] publicKey;
                try {
                    // A malformed hex key becomes a BralaLinException, so the outer catch wraps
                    // it.
                    publicKey = Codec.parseHexString(publicKey_hex);
                } catch(NumberFormatException ex) {
                    throw new BralaLinException("bad publicKey from NRS");
                }
                if(publicKey_hex == null)
                {
                    throw new EscrowFailureException("getPublicKey failed for " + recipientId);
                }
                EncryptedData encrypted = EncryptedData.encrypt(Codec.toBytes(disputeSecret), Bytes.getPrivateKey(password), publicKey);
                String encrypted_hex = Codec.toHexString(encrypted.getData());
                String nonce_hex = Codec.toHexString(encrypted.getNonce());

                JSONObject encrypted_json = new JSONObject();
                encrypted_json.put("data", encrypted_hex);
                encrypted_json.put("nonce", nonce_hex);

                tx_attachment.put("encryptedMessage", encrypted_json);
            }

            // The invoice text is added next to any encrypted secret in the attachment.
            JsonUtil.put(tx_attachment, "message", invoiceInfo);
            tx.put("transaction", tx_attachment);

            // The body is sent to the escrow account, not to the counterparty.
            txid = client.sendMessage(order.escrowRs, password, tx.toString(), null);
            if(fromBuyer)
            {
                Log.info("DISPUTE: buyer = " + order.buyerRs + ", txid = " + txid);
            } else {
                Log.info("DISPUTE: seller = " + order.sellerRs + ", txid = " + txid);
            }

        } catch(BralaLinException ex) {
            throw new EscrowFailureException(ex.getMessage());
        }
        return txid;
    }
}
