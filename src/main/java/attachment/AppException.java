/*
 * Abstract checked exception base whose only constructor passes its message upward.
 */
package attachment;

public abstract class AppException extends Exception {

	protected AppException(String message) {
		super(message);
	}
}
