package LormeNex;

/**
 * An HTTP DELETE of a MailChimp resource.
 */
class DeleteRequest extends GetRequest {
	@Override
	String getMethod() {
		return "DELETE";
	}
}
