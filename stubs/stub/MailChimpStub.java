/*
 * Serves only the list, member, merge-field, member-tag and campaign paths and two transactional
 * paths from in-memory seed data, answering 404 for anything else the real APIs offer.
 */
package stub;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the MailChimp Marketing API (v3, under /3.0/) and the MailChimp transactional API
 * (under /api/1.0/), which cannot be had here. Written from the driver's calls only: the data is
 * held in memory, loaded from a seed JSON file (lists with their members and merge fields,
 * campaigns, transactional messages), and every answer is worked out from it.
 * Run: MailChimpStub port apiKey transactionalKey seedFile.
 */
public class MailChimpStub {
	private final HttpServer server;
	private final String apiKey;
	private final String transactionalKey;
	private final JSONArray lists;
	private final JSONArray campaigns;
	private final JSONArray messages;
	private final Map<String, JSONArray> members = new HashMap<String, JSONArray>();
	private final Map<String, JSONArray> mergeFields = new HashMap<String, JSONArray>();
	/** Each request as "METHOD path", for tests that count requests. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		MailChimpStub stub = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("MailChimp stub on http://localhost:" + stub.port() + "/3.0/ and http://localhost:" + stub.port() + "/api/1.0/");
	}

	/**
	 * Starts a stub on the port (0: any free one) with the data of the seed file.
	 */
	public static MailChimpStub start(int port, String apiKey, String transactionalKey, String seedFile) throws IOException {
		return new MailChimpStub(port, apiKey, transactionalKey, new JSONObject(Files.readString(Path.of(seedFile))));
	}

	private MailChimpStub(int port, String apiKey, String transactionalKey, JSONObject seed) throws IOException {
		this.apiKey = apiKey;
		this.transactionalKey = transactionalKey;
		lists = seed.getJSONArray("lists");
		campaigns = seed.getJSONArray("campaigns");
		messages = seed.getJSONArray("messages");
		for (Object o : lists) {
			JSONObject list = (JSONObject) o;
			String id = list.getString("id");
			members.put(id, new JSONArray());
			mergeFields.put(id, new JSONArray());
			for (Object member : (JSONArray) list.remove("members"))
				members.get(id).put(newMember(id, (JSONObject) member));
			for (Object field : (JSONArray) list.remove("merge_fields"))
				mergeFields.get(id).put(((JSONObject) field).put("list_id", id));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
		requests.add(method + " " + path);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		Object answer;
		try {
			if (path.startsWith("/api/1.0/"))
				answer = transactional(path.substring(9), new JSONObject(body.isBlank() ? "{}" : body));
			else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
				throw new Failure(401, "API Key Invalid", "Your API key may be invalid.");
			else
				answer = marketing(method, path.replaceFirst("^/3\\.0/", "").split("/"), query(exchange.getRequestURI().getRawQuery()), body);
		} catch (Failure f) {
			code = f.code;
			answer = f.body;
		} catch (RuntimeException e) {
			code = 400;
			answer = new JSONObject().put("title", "Invalid Resource").put("status", 400).put("detail", String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 204 : code, answer == null ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Only Basic credentials are accepted here, while the Marketing API also takes OAuth bearer
	 * tokens.
	 */
	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		return credentials.substring(credentials.indexOf(':') + 1).equals(apiKey);
	}

	private synchronized Object marketing(String method, String[] s, Map<String, String> query, String body) {
		String id = s.length > 1 ? s[1] : null;
		if (s[0].equals("campaigns") && s.length <= 2)
			return collection(method, campaigns, "campaigns", "id", id, query, body, c -> c.put("id", newId()).put("status", "save").put("create_time", now()).put("emails_sent", 0));
		if (!s[0].equals("lists"))
			throw notFound();
		for (Object o : lists)
			((JSONObject) o).put("stats", new JSONObject().put("member_count", members.get(((JSONObject) o).getString("id")).length()));
		if (s.length <= 2)
			return collection(method, lists, "lists", "id", id, query, body, list -> {
				String listId = newId();
				members.put(listId, new JSONArray());
				mergeFields.put(listId, new JSONArray());
				return list.put("id", listId).put("date_created", now()).put("stats", new JSONObject().put("member_count", 0));
			});
		JSONArray listMembers = members.get(id), fields = mergeFields.get(id);
		String item = s.length > 3 ? s[3] : null;
		if (listMembers == null)
			throw notFound();
		if (s[2].equals("merge-fields") && s.length <= 4)
			return collection(method, fields, "merge_fields", "merge_id", item, query, body, f -> {
				int max = 0;
				for (Object o : fields)
					max = Math.max(max, ((JSONObject) o).getInt("merge_id"));
				return f.put("merge_id", max + 1).put("list_id", id);
			});
		if (s[2].equals("members") && s.length <= 4)
			return collection(method, listMembers, "members", "id", item, query, body, m -> {
				if (find(listMembers, "id", md5(m.getString("email_address"))) >= 0)
					throw new Failure(400, "Member Exists", m.getString("email_address") + " is already a list member.");
				return newMember(id, m);
			});
		if (s[2].equals("members") && s.length == 5 && s[4].equals("tags")) {
			int i = find(listMembers, "id", item);
			if (i < 0)
				throw notFound();
			JSONArray tags = listMembers.getJSONObject(i).getJSONArray("tags");
			if (method.equals("GET"))
				return new JSONObject().put("tags", tags).put("total_items", tags.length());
			// Here a top-level name is read and a tag can only be added. The Marketing API takes a
			// tags array whose entries carry a status and can also remove tags.
			String name = new JSONObject(body).getString("name");
			if (find(tags, "name", name) < 0)
				tags.put(new JSONObject().put("id", name.hashCode() & 0xffff).put("name", name).put("date_added", now()));
			return null;
		}
		throw notFound();
	}

	/**
	 * GET (a page by offset and count, or one item), POST, PATCH (merged) and DELETE on a collection.
	 */
	private Object collection(String method, JSONArray items, String name, String key, String id, Map<String, String> query, String body, UnaryOperator<JSONObject> create) {
		if (id == null) {
			if (method.equals("POST")) {
				JSONObject item = create.apply(new JSONObject(body));
				items.put(item);
				return item;
			}
			// Only offset and count are read, and count has no cap. The Marketing API limits count
			// to 1000 and also applies parameters such as fields or a member status filter, which
			// are all ignored here.
			int offset = Integer.parseInt(query.getOrDefault("offset", "0")), count = Integer.parseInt(query.getOrDefault("count", "10"));
			JSONArray page = new JSONArray();
			for (int i = offset; i < Math.min(items.length(), offset + count); i++)
				page.put(items.get(i));
			return new JSONObject().put(name, page).put("total_items", items.length());
		}
		int i = find(items, key, id);
		if (i < 0)
			throw notFound();
		switch (method) {
		case "DELETE":
			items.remove(i);
			return null;
		case "PATCH":
			merge(items.getJSONObject(i), new JSONObject(body));
		default:
			return items.get(i);
		}
	}

	private Object transactional(String path, JSONObject body) {
		if (!transactionalKey.equals(body.optString("key")))
			throw new Failure(500, new JSONObject().put("status", "error").put("name", "Invalid_Key").put("message", "Invalid API key"));
		if (path.equals("messages/search.json")) {
			JSONArray found = new JSONArray();
			for (Object o : messages) {
				JSONObject m = (JSONObject) o;
				String day = Instant.ofEpochSecond(m.getLong("ts")).atOffset(ZoneOffset.UTC).toLocalDate().toString();
				// Only date_from, date_to and limit filter the search here. The transactional
				// API's query and other search parameters are ignored.
				if (day.compareTo(body.optString("date_from", "0")) >= 0 && day.compareTo(body.optString("date_to", "9")) <= 0 && found.length() < body.optInt("limit", 100))
					found.put(new JSONObject(m, "_id", "ts", "email", "sender", "subject", "state", "opens", "clicks"));
			}
			return found;
		}
		if (path.equals("messages/content.json")) {
			int i = find(messages, "_id", body.optString("id"));
			if (i < 0)
				throw new Failure(500, new JSONObject().put("status", "error").put("name", "Unknown_Message").put("message", "No message exists with the id '" + body.optString("id") + "'"));
			return new JSONObject(messages.getJSONObject(i), "_id", "ts", "subject", "from_email", "from_name", "text", "html");
		}
		throw notFound();
	}

	private JSONObject newMember(String listId, JSONObject m) {
		return m.put("id", md5(m.getString("email_address"))).put("list_id", listId).put("tags", m.optJSONArray("tags", new JSONArray()))
				.put("member_rating", m.optInt("member_rating", 2)).put("last_changed", now());
	}

	private static void merge(JSONObject target, JSONObject patch) {
		for (String key : patch.keySet())
			if (target.opt(key) instanceof JSONObject inner && patch.get(key) instanceof JSONObject)
				merge(inner, patch.getJSONObject(key));
			else
				target.put(key, patch.get(key));
	}

	private static int find(JSONArray items, String key, String value) {
		for (int i = 0; i < items.length(); i++)
			if (String.valueOf(items.getJSONObject(i).opt(key)).equalsIgnoreCase(value))
				return i;
		return -1;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			values.put(pair.replaceFirst("=.*", ""), URLDecoder.decode(pair.replaceFirst("^[^=]*=?", ""), StandardCharsets.UTF_8));
		return values;
	}

	public static String md5(String email) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String newId() {
		return UUID.randomUUID().toString().substring(0, 10);
	}

	private static String now() {
		return Instant.now().atOffset(ZoneOffset.UTC).withNano(0).toString();
	}

	private static Failure notFound() {
		return new Failure(404, "Resource Not Found", "The requested resource could not be found.");
	}

	/**
	 * An error answer with its JSON body.
	 */
	private static class Failure extends RuntimeException {
		final int code;
		final JSONObject body;

		Failure(int code, JSONObject body) {
			this.code = code;
			this.body = body;
		}

		Failure(int code, String title, String detail) {
			this(code, new JSONObject().put("title", title).put("status", code).put("detail", detail));
		}
	}
}
