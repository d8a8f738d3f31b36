/*
 * Exercises the conversation list. For a signed-in user it checks paging and the text of the rows,
 * signed out it checks for the server's message, and it checks that composing a conversation
 * reloads the list. Signed-in runs go through startSignedIn, which keeps alice's credentials so
 * the app signs in as it starts.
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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;

public class ConversationTest extends ForumTestCase {

	/**
	 * getChildAt counts only rows that are laid out, so the list position is shifted by the first
	 * visible one; position 23 with five rows scrolled off reads child 18.
	 */
	private static String text(ListView list, int position, int view) {
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(view)).getText().toString();
	}

	@Test
	public void listsTheUsersConversationsWithAuthorAndTimeAndPages() {
		MainActivity activity = startSignedIn();
		shadowOf(activity).clickMenuItem(R.id.nav_conversations);
		List<String> titles = rows(activity, ForumConversationFragment.class);
		assertEquals(20, titles.size());
		assertEquals("Lab partner question 1", titles.get(0));
		ListView list = list(activity, ForumConversationFragment.class);
		// Rows 1 and 3 show different authors, read from each row's own author view.
		assertEquals("bob", text(list, 1, R.id.conversationauthor));
		// The test expects a clock time, with a colon, on the recent row 1 and none on row 23
		// further down.
		assertTrue(text(list, 1, R.id.conversationtime).contains(":"));
		assertEquals("carol", text(list, 3, R.id.conversationauthor));

		// The footer tap adds the last three conversations, from 20 rows to 23, and a conversation
		// between other users must not be among them.
		tapFooter(list);
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> titles(list).size() == 23);
		assertEquals("Lab partner question 23", titles(list).get(22));
		assertFalse(titles(list).contains("Between bob and carol"));
		// List positions here run one above the title index, so position 23 holds the last of the
		// 23 titles and position 2 the second conversation, c2.
		list.setSelection(23);
		waitFor(() -> list.getLastVisiblePosition() >= 23);
		assertFalse(text(list, 23, R.id.conversationtime).contains(":"));

		// Tapping a conversation hands its server URL to an ACTION_VIEW intent instead of showing
		// it inside the app.
		list.performItemClick(null, 2, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.url() + "conversation/c2", intent.getDataString());

		// Refresh returns to the first page of 20, and scrolling to the end fetches the other
		// three without a tap.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> titles(list).size() == 20);
		toEnd(list);
		waitFor(() -> titles(list).size() == 23);
	}

	@Test
	public void signedOutTheListShowsTheServersMessage() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.nav_conversations);
		// Signed out, the toast carries the server's own message text and the list stays empty.
		waitFor(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(), rows(activity, ForumConversationFragment.class));
	}

	@Test
	public void aNewConversationReloadsTheListWithItOnTop() {
		MainActivity activity = startSignedIn();
		shadowOf(activity).clickMenuItem(R.id.nav_conversations);
		rows(activity, ForumConversationFragment.class);
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(8, started.requestCode);
		// The compose screen is built from the captured intent, because Robolectric records
		// activities that are started but does not launch them.
		Activity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
		((EditText) compose.findViewById(R.id.recipients)).setText("zed");
		((EditText) compose.findViewById(R.id.subject)).setText("Titration tonight?");
		((EditText) compose.findViewById(R.id.body)).setText("Bring a burette.");
		// An unknown recipient keeps the compose screen open and shows the server's error; a retry
		// with a known recipient must close it with result code 1.
		compose.findViewById(R.id.send).performClick();
		waitFor(() -> "No user named zed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(compose.isFinishing());
		((EditText) compose.findViewById(R.id.recipients)).setText("carol");
		compose.findViewById(R.id.send).performClick();
		waitFor(compose::isFinishing);
		assertEquals(1, shadowOf(compose).getResultCode());

		// Passing the result back to MainActivity reloads the list, which must then show the new
		// conversation first, with alice, who is signed in, as its author.
		shadowOf(activity).receiveResult(started.intent, 1, null);
		waitFor(() -> "Titration tonight?".equals(rows(activity, ForumConversationFragment.class).get(0)));
		assertEquals("alice", text(list(activity, ForumConversationFragment.class), 1, R.id.conversationauthor));
	}
}
