/*
 * Checked exception that carries no message, since it passes null upward.
 */
package attachment;

public final class PlainException extends AppException {

	public PlainException() { super(null); }
}
