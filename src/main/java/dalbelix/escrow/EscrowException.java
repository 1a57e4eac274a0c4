/*
 * Checked base type for escrow errors; subclasses pass only a message.
 */
package dalbelix.escrow;

public abstract class EscrowException extends Exception
{
    protected EscrowException(String msg)
    {
        super(msg);
    }
}
