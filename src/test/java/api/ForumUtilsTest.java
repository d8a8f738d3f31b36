/*
 * Checks buildShareLink. An announcement links under its forum id, and a topic under its id
 * followed by its title in lower case, with spaces as hyphens and punctuation dropped, so "Why is
 * NaCl neutral?" becomes 301-why-is-nacl-neutral.
 */
package api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.appyet.data.Module;

import model.ForumModule;

public class ForumUtilsTest {

	@Test
	public void shareLinksPointAnnouncementsAtTheirForumAndTopicsAtTheirIdAndTitle() {
		Module module = new Module();
		module.forumUrl = "http://localhost:8765";
		ForumModule forum = new ForumModule(module);
		assertEquals("http://localhost:8765/forum/2/announcement/200",
				ForumUtils.buildShareLink(forum, "200", "Welcome to Organic", "2", true));
		assertEquals("http://localhost:8765/topic/301-why-is-nacl-neutral",
				ForumUtils.buildShareLink(forum, "301", "Why is NaCl neutral?", "3", false));
	}
}
