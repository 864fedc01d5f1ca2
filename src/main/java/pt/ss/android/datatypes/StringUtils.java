package pt.ss.android.datatypes;

public class StringUtils {

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(final String str) {
		return str == null || str.trim().length() == 0;
	}
}
