/*
 * Walks both paths of the topic list's floating action button. While signed out, it opens the
 * sign-in screen. There a wrong password must show the server's error and keep the screen open,
 * while the right one finishes it and marks module 1 signed in. Once signed in, the same button
 * starts the new-topic screen for a result. The test posts a topic, hands the result back to
 * MainActivity itself, and expects the reloaded list to show the new topic first.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;

public class SignInPostTest extends ForumTestCase {

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static void clickFab(MainActivity activity) {
		// The button is inside the ForumTopicFragment's own view, so it is reached through that
		// fragment.
		find(activity.getSupportFragmentManager(), ForumTopicFragment.class).getView().findViewById(R.id.float_action_button)
				.performClick();
	}

	@Test
	public void fabSignsInThenPostsANewTopicWhichTheReloadedListShows() {
		// The list loads asynchronously, so both rows must be present before the button is used.
		MainActivity activity = browse(start(), 0, 1);
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 2);

		clickFab(activity);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
		Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		type(signIn, R.id.username, "alice");
		type(signIn, R.id.password, "wrong");
		signIn.findViewById(R.id.sign_in).performClick();
		waitFor(() -> "Incorrect username or password.".equals(ShadowToast.getTextOfLatestToast()));
		// A refused sign-in leaves the screen open for another try.
		assertFalse(signIn.isFinishing());
		type(signIn, R.id.password, "secret");
		signIn.findViewById(R.id.sign_in).performClick();
		waitFor(signIn::isFinishing);
		assertTrue(app().forumService.getModule(1).isLoggedIn());

		clickFab(activity);
		// Once signed in, the button starts its activity for a result from MainActivity, so the
		// intent is read from the activity's shadow, not the application's.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
		type(newTopic, R.id.subject, "Is HF a strong acid?");
		type(newTopic, R.id.body, "It etches glass.");
		newTopic.findViewById(R.id.send).performClick();
		waitFor(newTopic::isFinishing);
		// Result code 1 is the value the next step passes back to MainActivity.
		assertEquals(1, shadowOf(newTopic).getResultCode());

		// Robolectric does not route results between these hand-built activities, so the result is
		// delivered directly; the list is then expected to reload to three rows.
		shadowOf(activity).receiveResult(started.intent, 1, null);
		waitFor(() -> rows(activity, ForumTopicFragment.class).size() == 3);
		List<String> topics = rows(activity, ForumTopicFragment.class);
		assertEquals("Is HF a strong acid?", topics.get(0));
	}
}
