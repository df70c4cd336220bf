package LormeNex;

/**
 * Builds a JSON request body from values at slash paths under the root "json".
 */
class JsonBodyBuilder {
	void add(String path, String value, int jsonType) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
