/*
 * Stand-in for the Android device (the app's host): starts the forum server stand-in, runs MainActivity
 * under Robolectric and prints what its first screen lists. Run it with the README's start command.
 */
package host;

import org.junit.Test;

import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTestCase;
import com.appyet.activity.MainActivity;

public class StartApp extends ForumTestCase {

	@Test
	public void run() {
		MainActivity activity = start();
		System.out.println("Forum server stand-in at " + server.url());
		System.out.println(activity.getTitle() + ": " + rows(activity, ForumBrowseFragment.class));
	}
}
