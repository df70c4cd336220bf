package LormeNex;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds a JSON request body from values at slash paths under the root "json".
 */
class JsonBodyBuilder {
	private final JSONObject root = new JSONObject();

	/**
	 * Sets the value at the path ("/json/a/b", "json/a/b" or "a/b"): a STRING as it is, a NUMBER
	 * or BOOLEAN typed (an empty one as null), an OBJECT parsed from its JSON text.
	 */
	void add(String path, String value, int jsonType) throws MailChimpException {
		// Strips one leading "json/" or "/json/", so "/json/a/b" splits into parts "a" and "b".
		String[] parts = path.replaceFirst("^/?json/", "").split("/");
		JSONObject node = root;
		for (int i = 0; i < parts.length - 1; i++) {
			// A non-object value already stored at an inner part is replaced by an empty object.
			if (!(node.opt(parts[i]) instanceof JSONObject))
				node.put(parts[i], new JSONObject());
			node = node.getJSONObject(parts[i]);
		}
		Object typed = value;
		try {
			// Checked first, so an empty NUMBER, BOOLEAN or OBJECT becomes JSON null instead of
			// failing to parse. A STRING stays as given, even when empty. For BOOLEAN, any text
			// but "true" in any case gives false.
			if (jsonType != JsonValueType.STRING && StringUtil.isEmpty(value))
				typed = JSONObject.NULL;
			else if (jsonType == JsonValueType.NUMBER)
				typed = new java.math.BigDecimal(value.trim());
			else if (jsonType == JsonValueType.BOOLEAN)
				typed = Boolean.valueOf(value.trim());
			else if (jsonType == JsonValueType.OBJECT)
				typed = new JSONTokener(value).nextValue();
		} catch (NumberFormatException | JSONException e) {
			throw new MailChimpException("MailChimp", "Invalid value [" + value + "] for " + path + ".");
		}
		node.put(parts[parts.length - 1], typed);
	}

	boolean isEmpty() {
		return root.isEmpty();
	}

	@Override
	public String toString() {
		return root.toString();
	}
}
