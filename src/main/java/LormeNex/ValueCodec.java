package LormeNex;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Encodes the extra properties of a metadata info to one text column (a JSON object) and back.
 */
class ValueCodec {
	/**
	 * Anything other than a MetadataInfo throws ClassCastException.
	 */
	String encode(Object info) {
		return new JSONObject(((MetadataInfo) info).getExtra()).toString();
	}

	Hashtable<String, String> decode(String text) {
		Hashtable<String, String> extra = new Hashtable<String, String>();
		// Null or blank text decodes to an empty table.
		if (!StringUtil.isBlank(text)) {
			JSONObject json = new JSONObject(text);
			for (String key : json.keySet())
				extra.put(key, json.get(key).toString());
		}
		return extra;
	}
}
