/*
 * Null-tolerant string helpers: emptiness and equality tests, parsing with a fallback default, {n}
 * substitution and comma splitting, plus copying every named value from one ResponseListener row
 * to another and picking printable text for an exception.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
final class StringUtil {
	private StringUtil() {
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Unlike isEmpty, whitespace-only text counts too: "  " is blank but not empty.
	 */
	static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/**
	 * Only blank input yields def; any other text that is not true in some letter case yields
	 * false: "TRUE" gives true, "yes" gives false.
	 */
	static boolean toBoolean(String s, boolean def) {
		return isBlank(s) ? def : Boolean.parseBoolean(s.trim());
	}

	static int toInt(String s, int def) {
		try {
			return isBlank(s) ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int parseIntOr(String s, int def) {
		return toInt(s, def);
	}

	static String intToString(int i) {
		return Integer.toString(i);
	}

	static String nameOf(Object o) {
		return o.getClass().getSimpleName();
	}

	/**
	 * Replaces each {n} with the n-th argument.
	 */
	static String format(String pattern, String[] args) {
		// Placeholders are replaced in index order on the growing result, so text brought in by
		// argument 0 that holds {1} is itself replaced by the next pass; a null argument becomes
		// "null".
		String result = pattern;
		for (int i = 0; i < args.length; i++)
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		return result;
	}

	/**
	 * Splits a comma-separated list, trimming each entry; with skipEmpty empty entries are left out.
	 */
	static String[] split(String s, boolean skipEmpty) {
		// String.split drops trailing empty entries, so "a,," yields just "a" even without
		// skipEmpty, while "a, ,b" yields a, an empty entry and b.
		List<String> parts = new ArrayList<String>();
		if (s != null)
			for (String part : s.split(",")) {
				if (!skipEmpty || !part.trim().isEmpty())
					parts.add(part.trim());
			}
		return parts.toArray(new String[0]);
	}

	static String errorMessage(MailChimpException e) {
		return e.getMessage() == null ? "" : e.getMessage();
	}

	/**
	 * Copies every value of one row into another; with clear the target is emptied first.
	 */
	static void copyRow(ResponseListener from, ResponseListener to, boolean clear) {
		if (from == to)
			return;
		if (clear)
			to.reset("*");
		for (String name : from.names())
			to.set(name, from.get(name));
	}

	static String describe(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}
}
