package LormeNex;

/**
 * An HTTP POST of a MailChimp resource.
 */
class InsertRequest extends GetRequest {
	/**
	 * Only the HTTP method differs; everything else comes from GetRequest.
	 */
	@Override
	String getMethod() {
		return "POST";
	}
}
