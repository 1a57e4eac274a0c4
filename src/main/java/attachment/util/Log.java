package attachment.util;

import java.time.LocalDateTime;

/**
 * The service's log: one line per message on standard output, with the time and level.
 */
public final class Log {

	private Log() { }

	public static void info(String message) { print("INFO", message, null); }

	public static void warn(String message) { print("WARN", message, null); }

	public static void warn(String message, Throwable t) { print("WARN", message, t); }

	public static void error(String message) { print("ERROR", message, null); }

	public static void error(String message, Throwable t) { print("ERROR", message, t); }

	private static synchronized void print(String level, String message, Throwable t) {
		System.out.println(LocalDateTime.now() + " " + level + " " + message);
		if (t != null)
			t.printStackTrace(System.out);
	}
}
