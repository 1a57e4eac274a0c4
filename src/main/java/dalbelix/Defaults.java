package dalbelix;

public final class Defaults {

	/** How long a listing stays up, in seconds. */
	public static final Long EXPIRE_TIME = 30L * 24 * 3600;

	/** How long a buyer waits for delivery, in seconds. */
	public static final Long DELIVERY_DEADLINE = 14L * 24 * 3600;

	/** How long an escrow lock holds, in blocks. */
	public static final Long LOCK_TIMEOUT = 1440L;

	public static final Long DEFAULT_LEVEL = 0L;

	private Defaults() { }
}
