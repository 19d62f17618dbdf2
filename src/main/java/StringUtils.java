import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtils {

	/** The pieces of text between delimiters, empty pieces kept. */
	public static String[] split(String delimiter, String text) {
		Vector pieces = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(delimiter, start)) != -1) {
			pieces.addElement(text.substring(start, end));
			start = end + delimiter.length();
		}
		// The rest after the last delimiter is always added, so "a\n" gives "a" and "".
		pieces.addElement(text.substring(start));

		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
