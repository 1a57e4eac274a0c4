package attachment;

/**
 * A transaction as read from the node: the columns TransactionLoader fills, plus the attachments of
 * the node's full record.
 */
public final class Transaction {

	public long id;
	public short deadline;
	public byte[] senderPublicKey;
	public long senderId;
	public String senderAccount;
	public long recipientId;
	public long amount;
	public long fee;
	public byte type;
	public byte subtype;
	public byte version;
	public int timestamp;
	public int height;
	public String referencedTransactionFullHash;
	public byte[] signature;
	public byte[] fullHash;
	public byte[] attachmentBytes;
	public int ecBlockHeight;
	public long ecBlockId;
	public boolean phased;
	public MessageAttachment prunablePlainMessage;
	public int transactionIndex;

	public MessageAttachment message;
	public EncryptedMessageAttachment encryptedMessage;
	public AssetTransferAttachment assetTransfer;
}
