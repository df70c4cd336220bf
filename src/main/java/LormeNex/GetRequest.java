package LormeNex;

/**
 * An HTTP GET of a MailChimp resource; the other requests differ only in their method.
 */
class GetRequest {
	String getMethod() {
		return "GET";
	}
}
