package api;

import java.util.Locale;

import com.appyet.data.Module;

import model.ForumModule;

public class ForumUtils {

	/**
	 * The outcome of a forum action, with the server's message when it refused.
	 */
	public static class ActionResult {
		public boolean	success;
		public String	message;
	}

	/**
	 * The forum's site, ending in "/", to which its pages' paths are added.
	 */
	public static String siteUrl(Module module) {
		return module.forumUrl.endsWith("/") ? module.forumUrl : module.forumUrl + "/";
	}

	/**
	 * The topic's page on the forum's site: announcements under their forum, other topics by id
	 * with their title as a readable slug.
	 */
	public static String buildShareLink(ForumModule module, String topicId, String title, String forumId,
			boolean announcement) {
		String base = siteUrl(module.module);
		if (announcement) {
			return base + "forum/" + forumId + "/announcement/" + topicId;
		}
		String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
				.replaceAll("^-|-$", "");
		return base + "topic/" + topicId + (slug.length() > 0 ? "-" + slug : "");
	}
}
