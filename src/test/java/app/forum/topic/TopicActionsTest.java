/*
 * Covers what a topic row offers in the list that openInorganic reaches. A tap opens the topic's
 * page and records the topic as the app's selected item. A long press opens a context menu whose
 * items depend on sign-in state. contextMenu stores the dialog in the shared menu field, and pick
 * clicks an entry in it by item id, so contextMenu must run before pick. Subscribing is verified
 * against module 1's subscribed topics, and a subscribe the server refuses must show its message
 * as a toast.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import model.Topic;

public class TopicActionsTest extends ForumTestCase {

	/**
	 * Path of topic 302 relative to the server's site URL; both the page intent and the share text
	 * use it.
	 */
	private static final String	LINK	= "topic/302-periodic-table-trends";

	/**
	 * Returns the same activity so calls can chain, after waiting for the forum's two topics to
	 * load.
	 */
	private static MainActivity openInorganic(MainActivity activity) {
		browse(activity, 0, 1);
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 2);
		return activity;
	}

	/** Long-presses the list's row at this position; returns the context menu's title and item ids. */
	private static List<Object> contextMenu(MainActivity activity, int position) {
		ListView list = list(activity, ForumTopicFragment.class);
		// getChildAt takes an index among visible children, so the adapter position is shifted by
		// the first visible one; e.g. position 2 with nothing scrolled off is child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		// Robolectric presents the context menu as a dialog; it is kept in the static field for
		// pick.
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<Object> shown = new ArrayList<Object>();
		// The title goes first, then each item id in menu order, so an expected value looks like
		// [title, id, id].
		shown.add(shadowOf(menu).getTitle().toString());
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			shown.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId());
		}
		return shown;
	}

	/**
	 * Set only by contextMenu; pick always acts on the most recent menu shown.
	 */
	private static AlertDialog	menu;

	/**
	 * Matches by item id, not position, because signed-in and signed-out menus hold different
	 * items; an absent id fails the test.
	 */
	private static void pick(int item) {
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MenuItem) adapter.getItem(i)).getItemId() == item) {
				menu.getListView().performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	@Test
	public void tappingATopicOpensItsPage() {
		MainActivity activity = openInorganic(start());
		list(activity, ForumTopicFragment.class).performItemClick(null, 2, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.url() + LINK, intent.getDataString());
		// Besides opening the page, the tap must record topic 302 as the app's selected item.
		assertEquals("302", app().selectionHolder.selectedItem.topicId);
	}

	@Test
	public void shareOffersTheTitleABlankLineAndTheLinkOfThePressedTopic() {
		MainActivity activity = openInorganic(start());
		// Signed out, Share is the only item offered.
		assertEquals(Arrays.asList("Periodic table trends", R.id.menu_share), contextMenu(activity, 2));
		pick(R.id.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Sharing goes through a chooser, so the actual share intent is nested in the chooser's
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Expected text: the title, two newlines, then the absolute link.
		assertEquals("Periodic table trends\n\n" + server.url() + LINK, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Ids of module 1's subscribed topics, reading from offset 0 and at most 20 of them.
	 */
	private static List<String> subscribed() throws Exception {
		app().forumService.clearSubscribed(1);
		List<String> ids = new ArrayList<String>();
		for (Topic t : app().forumService.getSubscribedTopics(1, 0, 20)) {
			ids.add(t.topicId);
		}
		return ids;
	}

	@Test
	public void subscribeFlipsTheTopicsSubscriptionOnTheServerAndItsIcon() throws Exception {
		MainActivity activity = openInorganic(startSignedIn());
		assertEquals(Arrays.asList("Periodic table trends", R.id.menu_toggle_subscribe, R.id.menu_share), contextMenu(activity, 2));
		pick(R.id.menu_toggle_subscribe);
		// The toggle completes asynchronously, so the subscribed ids are polled until 302 appears.
		waitFor(() -> subscribedQuietly().contains("302"));
		ListView list = list(activity, ForumTopicFragment.class);
		// The same row's subscribe icon must follow the new state.
		assertTrue(list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).isShown());

		contextMenu(activity, 2);
		pick(R.id.menu_toggle_subscribe);
		waitFor(() -> !subscribedQuietly().contains("302"));
		assertFalse(list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).isShown());
		// Unsubscribing 302 must leave the subscription to 301 in place.
		assertTrue(subscribed().contains("301"));
	}

	/**
	 * Same as subscribed, but a checked exception becomes an AssertionError, so the call can sit
	 * inside the waitFor lambdas.
	 */
	private static List<String> subscribedQuietly() {
		try {
			return subscribed();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aRefusedSubscribeShowsTheServersMessage() {
		MainActivity activity = openInorganic(start());
		// the module believes it is signed in, but the server has no sign-in from this app
		app().forumService.getModule(1).loggedIn = true;
		// Forcing the flag is what makes the subscribe item appear. The server, receiving no
		// sign-in, refuses the request, and its text must reach the user as a toast.
		contextMenu(activity, 1);
		pick(R.id.menu_toggle_subscribe);
		waitFor(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
