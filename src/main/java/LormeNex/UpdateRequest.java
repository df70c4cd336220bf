package LormeNex;

/**
 * An HTTP PATCH of a MailChimp resource.
 */
class UpdateRequest extends GetRequest {
	/**
	 * Only the method differs; everything else comes from GetRequest.
	 */
	@Override
	String getMethod() {
		return "PATCH";
	}
}
