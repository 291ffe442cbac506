/*
 * Breaks text into lines that fit maxWidth in the given font. Lines break at the separator
 * character and wherever the running width would overflow. The separator is appended to the text
 * first so the last line is flushed, and on an exception it is logged and the lines built so far
 * are returned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	public static String[] wrap(String text, Font font, int maxWidth, char separator) {
		Vector lines = new Vector();
		try {
			String modified = new StringBuffer(String.valueOf(text)).append(separator)
					.toString();
			int lastBreak = 0;
			int lineStart = 0;
			for (int i = 0; i < modified.length(); i++) {
				char ch;
				boolean isSeparator = (ch = modified.charAt(i)) == separator;
				// A break point is a separator, a space or comma, or any character whose code as a
				// short is 255 or more.
				if (((ch == ' ') || (ch == ',')) && isNarrowChar(ch) || isSeparator
						|| !isNarrowChar(ch)) {
					lastBreak = i;
				}
				boolean exceeded = font.stringWidth(modified
						.substring(lineStart, i + 1)) > maxWidth;
				// On overflow the line ends before the current character, which then starts the
				// next line; a separator is dropped from both lines.
				if (exceeded || isSeparator) {
					if (exceeded) {
						lastBreak = i;
					}
					lines.addElement(modified.substring(lineStart, lastBreak));
					if (isSeparator) {
						lineStart = lastBreak + 1;
					} else {
						lineStart = lastBreak;
					}
				}
			}
		} catch (Exception e) {
			Log.logError(e, "subS");
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static boolean isNarrowChar(char ch) {
		if ((short) ch < 255) {
			return true;
		}
		return false;
	}
}
