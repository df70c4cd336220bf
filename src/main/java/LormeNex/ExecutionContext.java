package LormeNex;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The context of one statement's run: its attributes and parameters, the current result row,
 * the rows emitted and the HTTP requests.
 */
class ExecutionContext {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static final Map<Integer, String> REASONS = Map.of(400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed",
			500, "Internal Server Error");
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

	/**
	 * Sends the request and hands each row of the response to the source.
	 */
	void runRequest(GetRequest request, ResponseListener properties, ResponseSource source) throws MailChimpException {
		String body = send(request, properties, false);
		if (StringUtil.isBlank(body))
			return;
		Object json = new JSONTokener(body).nextValue();
		String xpath = properties.get("xpath");
		List<Object> items = new ArrayList<Object>();
		if (StringUtil.toBoolean(properties.get("multiitemresponse"), false)) {
			if (at(json, xpath) instanceof JSONArray array)
				array.forEach(items::add);
		} else
			items.add(json);
		// The sub path is relative to an item, e.g. "tags" for /json/members/tags under "members".
		String sub = properties.get("subRepeatElementXPaths");
		if (!StringUtil.isEmpty(sub)) {
			sub = sub.replaceFirst("^/?json/", "");
			if (!StringUtil.isEmpty(xpath) && sub.startsWith(xpath + "/"))
				sub = sub.substring(xpath.length() + 1);
		}
		for (Object item : items)
			if (StringUtil.isEmpty(sub))
				emit(item, null, null, properties, source);
			else if (at(item, sub) instanceof JSONArray elements && !elements.isEmpty())
				for (Object element : elements)
					emit(item, sub + "/", element, properties, source);
			else // an item without sub elements still gives one row, its sub columns empty
				emit(item, sub + "/", null, properties, source);
	}

	private void emit(Object item, String sub, Object element, ResponseListener properties, ResponseSource source) throws MailChimpException {
		resultRow.reset("*");
		String[] names = StringUtil.split(properties.get("columns"), true), paths = StringUtil.split(properties.get("columnxpaths"), true);
		for (int i = 0; i < names.length; i++) {
			Object value = sub != null && paths[i].startsWith(sub) ? at(element, paths[i].substring(sub.length())) : at(item, paths[i]);
			if (value != null)
				resultRow.set(names[i], JSONObject.NULL.equals(value) ? null : value.toString());
		}
		names = StringUtil.split(properties.get("aggregates"), true);
		paths = StringUtil.split(properties.get("aggregatexpaths"), true);
		for (int i = 0; i < names.length; i++) {
			Object value = at(item, paths[i]);
			if (value != null)
				resultRow.set(names[i], JSONObject.NULL.equals(value) ? null : value.toString());
		}
		source.processRow(resultRow);
	}

	void runRequestWithoutResult(GetRequest request, ResponseListener properties) throws MailChimpException {
		send(request, properties, true);
	}

	/**
	 * The value at a slash path (under the root "json" when it starts so), or null.
	 */
	static Object at(Object node, String path) {
		for (String part : path == null ? new String[0] : path.replaceFirst("^/json(/|$)", "").split("/"))
			if (!part.isEmpty())
				node = node instanceof JSONObject object ? object.opt(part) : null;
		return node;
	}

	/**
	 * Sends the request and returns the response's body; an HTTP error throws a MailChimpException,
	 * a RequestException for a 404 when plain.
	 */
	private String send(GetRequest request, ResponseListener p, boolean plain) throws MailChimpException {
		boolean transactional = StringUtil.toBoolean(p.get("usetransactionalapi"), false);
		String method = transactional ? "POST" : request.getMethod();
		String key = p.get("APIKey") == null ? "" : p.get("APIKey");
		String url = transactional ? p.get("TransactionalURL") : p.get("URL");
		if (StringUtil.isEmpty(url))
			url = transactional ? "https://mandrillapp.com/api/1.0/" : "https://" + key.substring(key.lastIndexOf('-') + 1) + ".api.mailchimp.com/3.0/";
		url += (url.endsWith("/") ? "" : "/") + p.get("resource");
		if (!transactional && !method.equals("POST") && !StringUtil.isEmpty(p.get("id")))
			url += "/" + p.get("id");
		if (method.equals("GET")) {
			String query = "";
			for (String name : new String[] { "fields", "offset", "count" })
				if (!StringUtil.isEmpty(p.get(name)))
					query += (query.isEmpty() ? "?" : "&") + name + "=" + URLEncoder.encode(p.get(name), StandardCharsets.UTF_8);
			url += query;
		}
		String user = p.get("User") == null ? "" : p.get("User");
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + key).getBytes(StandardCharsets.UTF_8)))
				.method(method, method.equals("POST") || method.equals("PATCH") ? BodyPublishers.ofString(p.get("postdata") == null ? "" : p.get("postdata")) : BodyPublishers.noBody());
		HttpResponse<String> response;
		try {
			response = CLIENT.send(builder.build(), BodyHandlers.ofString());
		} catch (Exception e) {
			throw new MailChimpException("MailChimp", ExceptionMessages.describe(e), e);
		}
		int code = response.statusCode();
		if (code < 400)
			return response.body();
		String message = code + " " + REASONS.getOrDefault(code, "Error");
		try {
			Object detail = at(new JSONTokener(response.body()).nextValue(), p.get("errormessagepath") == null ? "/json/detail" : p.get("errormessagepath"));
			if (detail != null)
				message += ": " + detail;
		} catch (JSONException e) {
			// a body that is not JSON adds nothing
		}
		throw plain && code == 404 ? new RequestException("MailChimp", message) : new MailChimpException("MailChimp", message);
	}
}
