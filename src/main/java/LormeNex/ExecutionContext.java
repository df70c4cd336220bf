package LormeNex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The context of one statement's run: its attributes and parameters, the current result row,
 * the rows emitted and the HTTP requests.
 */
class ExecutionContext {
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private final ResponseListener parameters = new ResponseListener();
	private final ResponseListener resultRow = new ResponseListener();
	private final List<ResponseListener> output = new ArrayList<ResponseListener>();

	Object getAttribute(String name) {
		return attributes.get(name);
	}

	void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	String getParameter(String name) {
		return parameters.get(name);
	}

	void setParameter(String name, String value) {
		parameters.set(name, value);
	}

	ResponseListener getResultRow() {
		return resultRow;
	}

	void setOutput(String name, String value) {
		resultRow.set(name, value);
	}

	/**
	 * Appends a copy of the current result row to the output.
	 */
	void emitRow() {
		output.add(resultRow.copy());
	}

	List<ResponseListener> getOutput() {
		return output;
	}

	void runRequest(GetRequest request, ResponseListener properties, ResponseSource source) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}

	void runRequestWithoutResult(GetRequest request, ResponseListener properties) throws MailChimpException {
		throw new UnsupportedOperationException("TODO");
	}
}
