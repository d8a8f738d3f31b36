package api;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import api.ForumUtils.ActionResult;
import model.ConversationPage;
import model.Forum;
import model.ForumConversation;
import model.ForumModule;
import model.Topic;

/**
 * The client of the app's forum server, which speaks XML-RPC. Every answer is a struct whose "result"
 * tells success and whose "result_text" carries the server's message. After sign-in each call carries
 * the user's credentials.
 */
public class ForumApi {

	/**
	 * A call's outcome with its data.
	 */
	public static class ServiceResult<T> extends ActionResult {
		public T	data;
	}

	private static final String				SUBSCRIBED	= "subscribed:";

	private final ApplicationContext		context;
	private final XmlRpcClient				client		= new XmlRpcClient();
	private final XmlRpcClientConfigImpl	config		= new XmlRpcClientConfigImpl();
	private final Map<Long, ForumModule>	modules		= new HashMap<Long, ForumModule>();

	public ForumApi(ApplicationContext context) {
		this.context = context;
	}

	public synchronized ForumModule getModule(long moduleId) {
		ForumModule forumModule = modules.get(moduleId);
		if (forumModule == null) {
			Module module = context.moduleManager.getModuleById(moduleId);
			if (module == null) {
				return null;
			}
			forumModule = new ForumModule(module);
			modules.put(moduleId, forumModule);
		}
		return forumModule;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> call(String method, Object... params) throws Exception {
		synchronized (config) {
			config.setServerURL(new URL(ForumUtils.siteUrl(context.moduleManager.getForumModule()) + "xmlrpc"));
		}
		return (Map<String, Object>) client.execute(config, method, params);
	}

	private static <T extends ActionResult> T result(T result, Map<String, Object> answer) {
		result.success = Boolean.TRUE.equals(answer.get("result"));
		result.message = (String) answer.get("result_text");
		return result;
	}

	private static ActionResult action(Map<String, Object> answer) {
		return result(new ActionResult(), answer);
	}

	/**
	 * The answer's topics; a refused call throws with the server's message.
	 */
	private List<Topic> topics(String method, Object... params) throws Exception {
		ServiceResult<List<Topic>> result = topicResult(method, params);
		if (!result.success) {
			throw new Exception(result.message);
		}
		return result.data;
	}

	@SuppressWarnings("unchecked")
	private ServiceResult<List<Topic>> topicResult(String method, Object... params) throws Exception {
		Map<String, Object> answer = call(method, params);
		ServiceResult<List<Topic>> result = result(new ServiceResult<List<Topic>>(), answer);
		result.data = new ArrayList<Topic>();
		if (answer.get("topics") != null) {
			for (Object o : (Object[]) answer.get("topics")) {
				Map<String, Object> m = (Map<String, Object>) o;
				Topic t = new Topic();
				t.topicId = (String) m.get("topic_id");
				t.forumId = (String) m.get("forum_id");
				t.forumName = (String) m.get("forum_name");
				t.title = (String) m.get("topic_title");
				t.authorName = (String) m.get("topic_author_name");
				t.avatarUrl = (String) m.get("icon_url");
				t.shortContent = (String) m.get("short_content");
				t.replyCount = (Integer) m.get("reply_number");
				t.createdDate = (Date) m.get("post_time");
				t.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
				t.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
				result.data.add(t);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<Forum> forums(Object[] list) {
		List<Forum> forums = new ArrayList<Forum>();
		for (Object o : list) {
			Map<String, Object> m = (Map<String, Object>) o;
			Forum f = new Forum();
			f.id = (String) m.get("forum_id");
			f.title = (String) m.get("forum_name");
			f.subtitle = (String) m.get("description");
			f.parentId = (String) m.get("parent_id");
			f.isSubOnly = Boolean.TRUE.equals(m.get("sub_only"));
			forums.add(f);
		}
		return forums;
	}

	public void loadModule(long moduleId) throws Exception {
		ForumModule module = getModule(moduleId);
		Object[] tree = (Object[]) call("get_forum").get("forums");
		module.forums = forums(tree);
		module.cachedForums = tree;
	}

	public Forum getForum(long moduleId, String forumId) throws Exception {
		ForumModule module = getModule(moduleId);
		if (module.cachedForums == null) {
			loadModule(moduleId);
		}
		for (Forum f : module.forums) {
			if (f.id.equals(forumId)) {
				return f;
			}
		}
		return null;
	}

	public boolean isLoggedIn() {
		return config.getBasicUserName() != null;
	}

	/**
	 * Signs in to the forum; from then on every call carries these credentials.
	 */
	public ActionResult login(String username, String password) throws Exception {
		if (username == null || password == null) {
			ActionResult result = new ActionResult();
			result.message = "";
			return result;
		}
		Map<String, Object> answer = call("login", username, password);
		ActionResult result = action(answer);
		if (result.success) {
			synchronized (config) {
				config.setBasicUserName(username);
				config.setBasicPassword(password);
			}
			for (ForumModule module : modules.values()) {
				module.loggedIn = true;
				module.userId = (String) answer.get("user_id");
				module.userName = username;
			}
		}
		return result;
	}

	public void markLoaded(long moduleId) {
		getModule(moduleId).cachedTopics = new HashMap<String, List<Topic>>();
	}

	public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		return topics("get_topic", forumId, page * pageSize, pageSize, mode);
	}

	/**
	 * Kept in the module until clearSubscribed.
	 */
	public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		ForumModule module = getModule(moduleId);
		String key = SUBSCRIBED + page + ":" + pageSize;
		List<Topic> topics = module.cachedTopics == null ? null : module.cachedTopics.get(key);
		if (topics == null) {
			topics = topics("get_subscribed_topic", page * pageSize, pageSize);
			if (module.cachedTopics != null) {
				module.cachedTopics.put(key, topics);
			}
		}
		return new ArrayList<Topic>(topics);
	}

	public void clearSubscribed(long moduleId) {
		ForumModule module = getModule(moduleId);
		if (module.cachedTopics != null) {
			module.cachedTopics.keySet().removeIf(key -> key.startsWith(SUBSCRIBED));
		}
	}

	public void markSubscribedSeen(long moduleId) throws Exception {
		call("mark_subscribed_seen");
	}

	public List<Forum> getSubscribedForums(long moduleId) throws Exception {
		Map<String, Object> answer = call("get_subscribed_forum");
		return Boolean.TRUE.equals(answer.get("result")) ? forums((Object[]) answer.get("forums")) : null;
	}

	public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
			throws Exception {
		return topics("get_participated_topic", userName, userId, page * pageSize, pageSize);
	}

	public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics("get_unread_topic", page * pageSize, pageSize);
	}

	public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics("get_latest_topic", page * pageSize, pageSize);
	}

	public ServiceResult<List<Topic>> getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
		return topicResult("get_user_topic", userName, userId);
	}

	public ServiceResult<List<Topic>> getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
		return topicResult("get_user_reply_post", userName, userId);
	}

	public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return topics("search_topic", query, page * pageSize, pageSize);
	}

	public ActionResult subscribe(long moduleId, String topicId) throws Exception {
		return action(call("subscribe_topic", topicId));
	}

	public ActionResult unsubscribe(long moduleId, String topicId) throws Exception {
		return action(call("unsubscribe_topic", topicId));
	}

	public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
		return action(call("new_topic", forumId, subject, body));
	}

	public ActionResult newConversation(long moduleId, String[] recipients, String subject, String body)
			throws Exception {
		return action(call("new_conversation", recipients, subject, body));
	}

	@SuppressWarnings("unchecked")
	public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
		Map<String, Object> answer = call("get_conversations", page * pageSize, pageSize);
		ServiceResult<ConversationPage> result = result(new ServiceResult<ConversationPage>(), answer);
		if (result.success) {
			result.data = new ConversationPage();
			result.data.conversations = new ArrayList<ForumConversation>();
			for (Object o : (Object[]) answer.get("conversations")) {
				Map<String, Object> m = (Map<String, Object>) o;
				ForumConversation c = new ForumConversation();
				c.id = (String) m.get("conv_id");
				c.title = (String) m.get("conv_title");
				c.author = (String) m.get("author_id");
				c.date = (Date) m.get("conv_time");
				c.participants = (HashMap<String, Object>) m.get("participants");
				result.data.conversations.add(c);
			}
		}
		return result;
	}
}
