/*
 * Walks the forum tree from the server data: the root forums, their sub-forums, a leaf forum's
 * pages of topics, going back, an unreachable server and an empty forum. Each step waits through
 * ForumTestCase's rows or waitFor, because loads finish on background threads and show only after
 * the main looper runs.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.appyet.view.MultiSwipeRefreshLayout;

public class BrowseTest extends ForumTestCase {

	@Test
	public void startShowsRootForumsAndBackReturnsALevel() {
		MainActivity activity = start();
		assertEquals(Arrays.asList("Chemistry", "Lounge"), rows(activity, ForumBrowseFragment.class));

		// Position 0 is Chemistry; its sub-forums replace the roots in a list of the same fragment
		// type.
		list(activity, ForumBrowseFragment.class).performItemClick(null, 0, 0);
		waitFor(() -> rows(activity, ForumBrowseFragment.class).contains("Organic"));
		assertEquals(Arrays.asList("Organic", "Inorganic"), rows(activity, ForumBrowseFragment.class));

		// Inorganic, at position 1, holds topics, so tapping it opens a topic list rather than
		// another list of forums.
		list(activity, ForumBrowseFragment.class).performItemClick(null, 1, 0);
		assertEquals(Arrays.asList("Salts and bases", "Periodic table trends"), rows(activity, ForumTopicFragment.class));

		// The first back removes the topic list and the second returns to the roots, and the
		// activity must stay open throughout.
		activity.onBackPressed();
		waitFor(() -> find(activity.getSupportFragmentManager(), ForumTopicFragment.class) == null);
		assertEquals(Arrays.asList("Organic", "Inorganic"), rows(activity, ForumBrowseFragment.class));
		activity.onBackPressed();
		waitFor(() -> rows(activity, ForumBrowseFragment.class).contains("Lounge"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void leafForumPagesAnnouncementsStickiesThenTopicsAndRefreshPagesAgain() {
		MainActivity activity = browse(start(), 0, 0);
		List<String> topics = rows(activity, ForumTopicFragment.class);
		// The 23 rows are three announcements and stickies ahead of the first page of 20 topics.
		assertEquals(23, topics.size());
		assertEquals(Arrays.asList("Welcome to Organic", "Reading list", "Forum rules", "Organic topic 1"), topics.subList(0, 4));
		assertEquals("Organic topic 20", topics.get(22));
		ListView list = list(activity, ForumTopicFragment.class);
		assertEquals(1, list.getFooterViewsCount());

		// The footer tap must load the next page in place, without starting an activity; topics 21
		// to 25 are added, 23 + 5 = 28 rows, and the footer goes because nothing is left.
		tapFooter(list);
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> titles(list).size() == 28);
		assertEquals("Organic topic 25", titles(list).get(27));
		assertEquals(0, list.getFooterViewsCount());

		// Refresh starts again from the first page, giving the same 23 rows, and scrolling to the
		// end then loads the second page without a tap.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> titles(list(activity, ForumTopicFragment.class)).size() == 23);
		assertEquals(topics, titles(list(activity, ForumTopicFragment.class)));
		toEnd(list);
		waitFor(() -> titles(list).size() == 28);
	}

	@Test
	public void anUnreachableServerShowsTheGenericError() {
		// Stopping the server before start makes the first load fail, which must show the generic
		// error toast and no rows.
		server.stop();
		MainActivity activity = start();
		waitFor(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(), rows(activity, ForumBrowseFragment.class));
	}

	@Test
	public void emptyForumShowsTheEmptyViewWhichStillPullsToRefresh() {
		MainActivity activity = browse(start(), 1);
		assertEquals(Arrays.asList(), rows(activity, ForumTopicFragment.class));
		ForumTopicFragment fragment = find(activity.getSupportFragmentManager(), ForumTopicFragment.class);
		assertTrue(fragment.getView().findViewById(R.id.empty).isShown());

		MultiSwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_container);
		// Only the empty view is shown, and it cannot scroll up, so the layout reports that no
		// child can scroll and a pull can start a refresh.
		assertFalse(swipe.canChildScrollUp());
		fragment.onRefresh();
		assertEquals(Arrays.asList(), rows(activity, ForumTopicFragment.class));
		assertTrue(fragment.getView().findViewById(R.id.empty).isShown());
	}
}
