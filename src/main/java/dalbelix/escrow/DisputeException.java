/*
 * Escrow exception type for disputes; it carries only a message.
 */
package dalbelix.escrow;

public final class DisputeException extends EscrowException
{
    public DisputeException(String msg)
    {
        super(msg);
    }
}
