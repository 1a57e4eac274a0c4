/*
 * Escrow exception type for purchases; it carries only a message.
 */
package dalbelix.escrow;

public final class PurchaseException extends EscrowException
{
    public PurchaseException(String msg)
    {
        super(msg);
    }
}
