package ua.com.tv24.news.util;

public class PatternUtils {
	private static final String ESCAPES = "ntrbfae\"'\\";
	private static final char[] ESCAPED = {'\n', '\t', '\r', '\b', '\f', 7, 27, '"', '\'', '\\'};

	/**
	 * Turns the backslash escapes \n \t \r \b \f \a \e \" \' \\, \\uXXXX, octal \0 to \377 and \xHH
	 * into their characters. Any other backslash is kept as it is.
	 */
	public static String unescape_perl_string(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c != '\\' || i == s.length()) {
				sb.append(c);
				continue;
			}
			char e = s.charAt(i);
			int simple = ESCAPES.indexOf(e);
			if (simple >= 0) {
				sb.append(ESCAPED[simple]);
				i++;
			} else if (e >= '0' && e <= '7') {
				// Up to three octal digits while the value stays within 0377.
				int value = 0;
				int end = i;
				while (end < s.length() && end - i < 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7'
						&& value * 8 + s.charAt(end) - '0' <= 0377) {
					value = value * 8 + s.charAt(end) - '0';
					end++;
				}
				sb.append((char) value);
				i = end;
			} else if (e == 'x' || e == 'u') {
				// \x takes one or two hex digits, \\u exactly four.
				int max = e == 'x' ? 2 : 4;
				int end = i + 1;
				while (end < s.length() && end - i - 1 < max && Character.digit(s.charAt(end), 16) >= 0) {
					end++;
				}
				int digits = end - i - 1;
				if (digits == max || (e == 'x' && digits > 0)) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, end), 16));
					i = end;
				} else {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
