package dalbelix;

import attachment.BralaLinException;

import org.json.simple.JSONObject;

/**
 * The node as the escrow code reads and writes it. Node errors come as BralaLinException with the
 * node's errorDescription.
 */
public interface BlockSource {

	JSONObject getBlockchainStatus() throws BralaLinException;

	JSONObject getState() throws BralaLinException;

	Long getHeight() throws BralaLinException;

	/** The node's description of an asset, or null when it is unknown. */
	JSONObject getAsset(String assetId);

	/** The account's public key in hex, or null when the node knows none. */
	String getPublicKey(String account) throws BralaLinException;

	String sendMoney(String recipient, String secretPhrase, Long amountNQT, String message, String messageToEncrypt)
			throws BralaLinException;

	String sendAsset(String recipient, String secretPhrase, Long quantityQNT, String message, String messageToEncrypt,
			String assetId) throws BralaLinException;

	String sendMessage(String recipient, String secretPhrase, String message, String messageToEncrypt)
			throws BralaLinException;
}
