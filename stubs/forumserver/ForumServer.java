/*
 * Stand-in for the forum's XML-RPC server (not this project's code): serves the calls that api.ForumApi
 * makes, on this machine, computing each answer from a JSON data file (forum-data.json by default).
 * Users sign in with HTTP basic credentials, which the client sends with each call after login.
 */
package forumserver;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumServer implements XmlRpcHandler {
	private final WebServer		webServer;
	private final JSONArray		users, forums, topics, conversations;
	private int					nextId	= 1000;
	private final long			started	= System.currentTimeMillis();

	public ForumServer(String dataResource) throws Exception {
		try (InputStream in = ForumServer.class.getResourceAsStream("/" + dataResource)) {
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			users = data.getJSONArray("users");
			forums = data.getJSONArray("forums");
			topics = data.getJSONArray("topics");
			conversations = data.getJSONArray("conversations");
		}
		// Port 0 lets the library pick a free port on the loopback address, which url() reads
		// back; a real forum instead answers at its own site address.
		webServer = new WebServer(0, InetAddress.getLoopbackAddress());
		webServer.getXmlRpcServer().setHandlerMapping(name -> this);
		webServer.start();
	}

	/** The forum's site; its XML-RPC endpoint is this plus "xmlrpc". */
	public String url() {
		return "http://localhost:" + webServer.getPort() + "/";
	}

	public void stop() {
		webServer.shutdown();
	}

	@Override
	public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
		try {
			XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
			JSONObject named = find(users, "name", config.getBasicUserName());
			JSONObject user = named != null && named.optString("password").equals(config.getBasicPassword()) ? named : null;
			String method = request.getMethodName();
			Object[] p = new Object[request.getParameterCount()];
			for (int i = 0; i < p.length; i++) {
				p[i] = request.getParameter(i);
			}
			switch (method) {
				case "login":
					JSONObject u = find(users, "name", (String) p[0]);
					if (u == null || !u.optString("password").equals(p[1])) {
						return fail("Incorrect username or password.");
					}
					Map<String, Object> ok = ok();
					ok.put("user_id", u.optString("id"));
					return ok;
				case "get_forum":
					return with("forums", forumStructs(f -> true));
				case "get_topic": {
					String kind = "TOP".equals(p[3]) ? "sticky" : "ANN".equals(p[3]) ? "ann" : "";
					return topicPage(t -> t.optString("forum").equals(p[0]) && t.optString("kind").equals(kind), user, p[1], p[2]);
				}
				case "get_latest_topic":
					return topicPage(t -> true, user, p[0], p[1]);
				case "search_topic": {
					String query = ((String) p[0]).toLowerCase(Locale.ROOT);
					return topicPage(t -> (t.optString("title") + " " + t.optString("text")).toLowerCase(Locale.ROOT)
							.contains(query), user, p[1], p[2]);
				}
				case "get_user_topic":
				case "get_user_reply_post": {
					JSONObject author = find(users, "name", (String) p[0]);
					if (author == null) {
						return fail("No user named " + p[0] + ".");
					}
					String id = author.optString("id");
					return topicPage(method.equals("get_user_topic") ? t -> t.optString("author").equals(id)
							: t -> has(t, "replies", id), user, 0, Integer.MAX_VALUE);
				}
				default:
					break;
			}
			if (user == null) {
				return fail("Please sign in first.");
			}
			String me = user.optString("id");
			switch (method) {
				case "get_subscribed_topic":
					return topicPage(t -> has(t, "subscribers", me), user, p[0], p[1]);
				case "get_subscribed_forum":
					return with("forums", forumStructs(f -> has(user, "forums", f.optString("id"))));
				case "mark_subscribed_seen":
					for (JSONObject t : list(topics)) {
						if (has(t, "subscribers", me) && !has(t, "readers", me)) {
							array(t, "readers").put(me);
						}
					}
					return ok();
				case "get_unread_topic":
					return topicPage(t -> !has(t, "readers", me), user, p[0], p[1]);
				case "get_participated_topic":
					return topicPage(t -> t.optString("author").equals(p[1]) || has(t, "replies", (String) p[1]), user, p[2], p[3]);
				case "subscribe_topic":
				case "unsubscribe_topic": {
					JSONObject t = find(topics, "id", (String) p[0]);
					if (t == null) {
						return fail("No such topic.");
					}
					JSONArray subscribers = array(t, "subscribers");
					int at = strings(subscribers).indexOf(me);
					if (method.equals("subscribe_topic") && at < 0) {
						subscribers.put(me);
					} else if (method.equals("unsubscribe_topic") && at >= 0) {
						subscribers.remove(at);
					}
					return ok();
				}
				case "new_topic":
					if (find(forums, "id", (String) p[0]) == null) {
						return fail("No such forum.");
					}
					topics.put(new JSONObject().put("id", String.valueOf(nextId++)).put("forum", p[0]).put("title", p[1])
							.put("text", p[2]).put("author", me).put("time", System.currentTimeMillis()));
					return ok();
				case "new_conversation": {
					JSONArray members = new JSONArray().put(me);
					for (Object name : (Object[]) p[0]) {
						JSONObject to = find(users, "name", (String) name);
						if (to == null) {
							return fail("No user named " + name + ".");
						}
						members.put(to.optString("id"));
					}
					conversations.put(new JSONObject().put("id", "c" + nextId++).put("title", p[1]).put("text", p[2])
							.put("author", me).put("members", members).put("time", System.currentTimeMillis()));
					return ok();
				}
				case "get_conversations": {
					List<Object> page = new ArrayList<Object>();
					for (JSONObject c : page(newestFirst(c -> has(c, "members", me), conversations), p[0], p[1])) {
						Map<String, Object> participants = new HashMap<String, Object>();
						for (String id : strings(c.getJSONArray("members"))) {
							JSONObject member = find(users, "id", id);
							Map<String, Object> struct = new HashMap<String, Object>();
							struct.put("username", member.optString("name").getBytes(StandardCharsets.UTF_8));
							struct.put("icon_url", member.optString("icon"));
							participants.put(id, struct);
						}
						Map<String, Object> s = new HashMap<String, Object>();
						s.put("conv_id", c.optString("id"));
						s.put("conv_title", c.optString("title"));
						s.put("author_id", c.optString("author"));
						s.put("conv_time", time(c));
						s.put("participants", participants);
						page.add(s);
					}
					return with("conversations", page);
				}
				default:
					throw new XmlRpcException("Unknown method " + method);
			}
		} catch (JSONException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	private static Map<String, Object> ok() {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("result", true);
		return answer;
	}

	private static Map<String, Object> fail(String message) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("result", false);
		answer.put("result_text", message);
		return answer;
	}

	private static Map<String, Object> with(String key, Object value) {
		Map<String, Object> answer = ok();
		answer.put(key, value);
		return answer;
	}

	private List<Object> forumStructs(Predicate<JSONObject> filter) throws JSONException {
		List<Object> result = new ArrayList<Object>();
		for (JSONObject f : list(forums)) {
			if (filter.test(f)) {
				Map<String, Object> s = new HashMap<String, Object>();
				s.put("forum_id", f.optString("id"));
				s.put("forum_name", f.optString("name"));
				s.put("parent_id", f.optString("parent"));
				s.put("sub_only", f.optBoolean("sub_only"));
				result.add(s);
			}
		}
		return result;
	}

	/** The topics that pass the filter, newest first, from start, at most count of them. */
	private Map<String, Object> topicPage(Predicate<JSONObject> filter, JSONObject user, Object start, Object count)
			throws JSONException {
		List<Object> result = new ArrayList<Object>();
		for (JSONObject t : page(newestFirst(filter, topics), start, count)) {
			JSONObject author = find(users, "id", t.optString("author"));
			Map<String, Object> s = new HashMap<String, Object>();
			s.put("topic_id", t.optString("id"));
			s.put("forum_id", t.optString("forum"));
			s.put("forum_name", find(forums, "id", t.optString("forum")).optString("name"));
			s.put("topic_title", t.optString("title"));
			s.put("topic_author_name", author.optString("name"));
			s.put("icon_url", author.optString("icon"));
			s.put("short_content", t.optString("text"));
			s.put("reply_number", t.has("replies") ? t.getJSONArray("replies").length() : 0);
			s.put("post_time", time(t));
			s.put("is_subscribed", user != null && has(t, "subscribers", user.optString("id")));
			s.put("is_closed", t.optBoolean("closed"));
			result.add(s);
		}
		return with("topics", result);
	}

	/** "time" in ms, or "ago" in minutes before the server started. */
	private Date time(JSONObject o) {
		return new Date(o.has("time") ? o.optLong("time") : started - o.optLong("ago") * 60000);
	}

	private List<JSONObject> newestFirst(Predicate<JSONObject> filter, JSONArray array) throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject o : list(array)) {
			if (filter.test(o)) {
				result.add(o);
			}
		}
		result.sort(Comparator.comparing(this::time).reversed());
		return result;
	}

	private static List<JSONObject> page(List<JSONObject> items, Object start, Object count) {
		int from = Math.min((Integer) start, items.size());
		return items.subList(from, (int) Math.min((long) from + (Integer) count, items.size()));
	}

	private static boolean has(JSONObject o, String key, String value) {
		return value != null && strings(o.optJSONArray(key)).contains(value);
	}

	private static JSONArray array(JSONObject o, String key) throws JSONException {
		if (!o.has(key)) {
			o.put(key, new JSONArray());
		}
		return o.getJSONArray(key);
	}

	private static List<String> strings(JSONArray array) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(array.optString(i));
		}
		return result;
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optJSONObject(i));
		}
		return result;
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (JSONObject o : list(array)) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}
}
