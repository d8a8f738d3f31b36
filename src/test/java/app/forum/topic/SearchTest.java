/*
 * Drives the forum's toolbar search end to end under Robolectric. Submitting a query through the
 * search action only records an intent. The tests build the results activity themselves from that
 * intent and inspect its topic list. They check paging of results, opening a hit, the empty state,
 * and the search_mode preference that puts a search field on the app bar.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;

public class SearchTest extends ForumTestCase {

	/**
	 * The search item is looked up in the toolbar's current menu on each call, so both tests see
	 * the live item.
	 */
	private static MenuItem menuSearch(MainActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
	}

	private static ForumSearchActivity search(MainActivity activity, String query) {
		MenuItem item = menuSearch(activity);
		((SearchView) item.getActionView()).setQuery(query, true);
		// Robolectric does not launch started activities; it only records them on the
		// application's shadow. The intent is taken from there, its query extra is checked, and
		// ForumSearchActivity is built from it by hand.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(query, intent.getStringExtra("ARG_SEARCH_QUERY"));
		return Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
	}

	@Test
	public void searchListsTheMatchingTopicsPagedBy20() {
		MainActivity activity = browse(start(), 1);
		rows(activity, ForumTopicFragment.class);

		ForumSearchActivity results = search(activity, "ORGANIC");
		assertEquals(20, rows(results, ForumTopicFragment.class).size());
		// Index 19 is the 20th row, the last one of the first page.
		assertEquals("Organic topic 20", rows(results, ForumTopicFragment.class).get(19));
		ListView list = list(results, ForumTopicFragment.class);
		toEnd(list);
		// Scrolling to the end should fetch the next page; 26 titles in total means 6 more matches
		// arrived after the first 20.
		waitFor(() -> titles(list).size() == 26);
		assertEquals("Welcome to Organic", titles(list).get(25));

		ForumSearchActivity electron = search(activity, "electron");
		assertEquals(Arrays.asList("Periodic table trends"), rows(electron, ForumTopicFragment.class));
		list(electron, ForumTopicFragment.class).performItemClick(null, 1, 0);
		// Opening a hit is expected to start a view of that topic's page on the test server.
		assertEquals(server.url() + "topic/302-periodic-table-trends", shadowOf(electron).getNextStartedActivity().getDataString());
		ForumSearchActivity none = search(activity, "xyzzy");
		assertEquals(Arrays.asList(), rows(none, ForumTopicFragment.class));
		// With no matches the row list is empty and the empty-state view must be visible.
		assertTrue(none.findViewById(R.id.empty).isShown());
	}

	@Test
	public void inSearchMode2TheBarsSearchFieldExpandsTheSearch() {
		// commit() writes synchronously, so the preference is stored before start() creates the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("search_mode", 2).commit();
		MainActivity activity = browse(start(), 1);
		rows(activity, ForumTopicFragment.class);
		View field = activity.findViewById(R.id.app_bar_search);
		assertTrue(field.isShown());
		field.performClick();
		assertTrue(menuSearch(activity).isActionViewExpanded());
	}
}
