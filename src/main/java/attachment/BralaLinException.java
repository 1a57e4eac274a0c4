/*
 * Checked exception raised when a node request or the parsing of its reply fails.
 */
package attachment;

public final class BralaLinException extends AppException {

	public BralaLinException(String message) { super(message); }
}
