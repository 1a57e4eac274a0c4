/*
 * Escrow exception raised when a node call or a scan step fails.
 */
package dalbelix.escrow;

public final class EscrowFailureException extends EscrowException
{
    public EscrowFailureException(String msg)
    {
        super(msg);
    }
}
