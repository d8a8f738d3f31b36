/*
 * Checks the drawer's per-user topic lists for the signed-in user, comparing each title by title
 * once it has loaded: unread, participated, started by, replied by, timeline and subscribed. The
 * subscribed list puts bracketed forum entries above topics. Listing it also marks its topics as
 * seen, so the unread list is shorter afterwards. Further tests cover refreshing that list,
 * opening its entries and going back, and the server's error when a started-by list names an
 * unknown user.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Bundle;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.AppConstants.DisplayMode;

public class TopicListsTest extends ForumTestCase {

	/**
	 * Clicks a drawer item and waits until exactly as many rows as expected are listed, then
	 * compares the titles in order.
	 */
	private static void assertList(MainActivity activity, int navigation, String... titles) {
		shadowOf(activity).clickMenuItem(navigation);
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == titles.length);
		assertEquals(Arrays.asList(titles), rows(activity, ForumTopicFragment.class));
	}

	@Test
	public void eachListShowsTheSignedInUsersTopics() {
		MainActivity activity = startSignedIn();
		assertList(activity, R.id.nav_unread, "Salts and bases", "Organic topic 23", "Organic topic 24", "Organic topic 25",
				"Forum rules", "Reading list", "Welcome to Organic");
		assertList(activity, R.id.nav_participated, "Salts and bases", "Periodic table trends", "Organic topic 3");
		assertList(activity, R.id.nav_started_by, "Periodic table trends");
		assertList(activity, R.id.nav_replied_by, "Salts and bases", "Organic topic 3");
		shadowOf(activity).clickMenuItem(R.id.nav_timeline);
		// The timeline fills a 20-row page; only its first three titles are checked.
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 20);
		assertEquals(Arrays.asList("Salts and bases", "Periodic table trends", "Organic topic 1"),
				rows(activity, ForumTopicFragment.class).subList(0, 3));
	}

	@Test
	public void subscribedListsForumsOnTopAndRefreshFetchesNewSubscriptions() throws Exception {
		MainActivity activity = startSignedIn();
		assertList(activity, R.id.nav_subscribed, "[Chemistry]", "[Inorganic]", "Salts and bases", "Organic topic 3");
		// seen once listed: Salts and bases is no longer unread
		assertList(activity, R.id.nav_unread, "Organic topic 23", "Organic topic 24", "Organic topic 25", "Forum rules",
				"Reading list", "Welcome to Organic");

		// A subscription made directly through the service does not show on a plain re-listing.
		// Only the refresh brings it in, giving five entries with Organic topic 5 last.
		app().forumService.subscribe(1, "215");
		assertList(activity, R.id.nav_subscribed, "[Chemistry]", "[Inorganic]", "Salts and bases", "Organic topic 3");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 5);
		assertEquals("Organic topic 5", rows(activity, ForumTopicFragment.class).get(4));
	}

	@Test
	public void subscribedForumOpensItsTopicsOrSubForumsAndBackReturns() {
		MainActivity activity = startSignedIn();
		assertList(activity, R.id.nav_subscribed, "[Chemistry]", "[Inorganic]", "Salts and bases", "Organic topic 3");
		// Position 2 opens [Inorganic], whose list replaces the subscribed one with that forum's
		// two topics.
		list(activity, ForumTopicFragment.class).performItemClick(null, 2, 0);
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 2);
		assertEquals(Arrays.asList("Salts and bases", "Periodic table trends"), rows(activity, ForumTopicFragment.class));
		activity.onBackPressed();
		// Back restores the four-entry subscribed list.
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 4);

		// [Chemistry] opens a ForumBrowseFragment listing its sub-forums rather than topics.
		list(activity, ForumTopicFragment.class).performItemClick(null, 1, 0);
		assertEquals(Arrays.asList("Organic", "Inorganic"), rows(activity, ForumBrowseFragment.class));
		activity.onBackPressed();
		// Back removes the browse fragment, leaving the subscribed list with [Chemistry] first
		// again.
		waitFor(() -> find(activity.getSupportFragmentManager(), ForumBrowseFragment.class) == null);
		assertEquals("[Chemistry]", rows(activity, ForumTopicFragment.class).get(0));
	}

	@Test
	public void startedByAnUnknownUserShowsTheServersMessage() {
		MainActivity activity = startSignedIn();
		// Builds the root fragment directly with StartedBy arguments naming a user the server does
		// not know.
		ForumTopicRootFragment root = new ForumTopicRootFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", 1);
		args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
		args.putString("ARG_USER_NAME", "nobody");
		args.putString("ARG_USER_ID", "99");
		root.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, root).commit();
		waitFor(() -> "No user named nobody.".equals(ShadowToast.getTextOfLatestToast()));
		// After the error the list stays empty.
		assertEquals(Arrays.asList(), rows(activity, ForumTopicFragment.class));
	}
}
