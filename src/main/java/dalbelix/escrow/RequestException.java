/*
 * Escrow exception type for requests; it carries only a message.
 */
package dalbelix.escrow;

public final class RequestException extends EscrowException
{
    public RequestException(String msg)
    {
        super(msg);
    }
}
