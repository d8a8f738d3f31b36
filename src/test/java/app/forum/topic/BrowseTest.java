package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.appyet.activity.MainActivity;

public class BrowseTest extends ForumTestCase {

	@Test
	public void startShowsRootForumsAndBrowsingOpensSubForumsAndTopics() {
		MainActivity activity = start();
		assertEquals(Arrays.asList("Chemistry", "Lounge"), rows(activity, ForumBrowseFragment.class));

		list(activity, ForumBrowseFragment.class).performItemClick(null, 0, 0);
		waitFor(() -> !rows(activity, ForumBrowseFragment.class).contains("Lounge"));
		assertEquals(Arrays.asList("Organic", "Inorganic"), rows(activity, ForumBrowseFragment.class));

		list(activity, ForumBrowseFragment.class).performItemClick(null, 0, 0);
		List<String> topics = rows(activity, ForumTopicFragment.class);
		assertEquals(23, topics.size());
		assertEquals(Arrays.asList("Welcome to Organic", "Reading list", "Forum rules", "Organic topic 1"), topics.subList(0, 4));
		assertEquals("Organic topic 20", topics.get(22));
	}
}
