package alrelix.util;

/**
 * Null and empty checks.
 */
public class NullUtil {

	/**
	 * Returns true for a null or empty string.
	 */
	public static boolean isNone(String value) {
		// Whitespace counts as content, so " " is not none.
		return value == null || value.length() == 0;
	}
}
