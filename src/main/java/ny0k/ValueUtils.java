/*
 * Checks that text is a hex colour of six or eight digits, optionally after one '#'; "2196F" and
 * "blue" fail.
 */
package ny0k;

public final class ValueUtils {

	// A hex colour, RRGGBB or AARRGGBB, with or without a leading '#'
	public static boolean isValidColor(String color) {
		return color.matches("#?(\\p{XDigit}{6}|\\p{XDigit}{8})");
	}
}
