package LormeNex;

import java.util.Hashtable;

/**
 * The base of the metadata info classes: their extra properties, kept as one text column by
 * {@link ValueCodec}.
 */
abstract class MetadataInfo {
	protected final Hashtable<String, String> extra;

	protected MetadataInfo(Hashtable<String, String> extra) {
		// A null map becomes an empty one, so getExtra never returns null.
		this.extra = extra == null ? new Hashtable<String, String>() : extra;
	}

	Hashtable<String, String> getExtra() {
		return extra;
	}

	/**
	 * The extra property of that name, without regard to case, or null.
	 */
	String getProperty(String name) {
		String value = extra.get(name);
		// An exact key wins. Otherwise some case-insensitive match is returned, with no fixed
		// order among several.
		if (value == null)
			for (String key : extra.keySet())
				if (key.equalsIgnoreCase(name))
					return extra.get(key);
		return value;
	}
}
