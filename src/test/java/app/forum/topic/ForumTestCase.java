package app.forum.topic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import forumserver.ForumServer;
import model.Forum;
import model.ForumConversation;
import model.ForumListItem;

/**
 * Starts the forum server stand-in on its data for each test and points the app's forum setting at it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ForumTestCase {
	protected ForumServer	server;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer("forum-data.json");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("forum_url", server.url()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, and waits for background work, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Scrolls to the list's last row, and the loading footer below it, which can't be selected. */
	protected static void toEnd(ListView list) {
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
	}

	/** Shows the list's loading footer and taps it, as a finger does, while the server holds back the next page. */
	protected void tapFooter(ListView list) {
		synchronized (server) {
			toEnd(list);
			shadowOf(Looper.getMainLooper()).idle();
			View footer = list.getChildAt(list.getChildCount() - 1);
			int y = footer.getTop() + footer.getHeight() / 2;
			long down = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	protected static ApplicationContext app() {
		return (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	/** Keeps the user's credentials, with which the app signs in when it starts. */
	protected static void keepSignIn(String username, String password) {
		app().credentialStore.save(app().forumService.getModule(1), username, password);
	}

	/** MainActivity signed in as alice. */
	protected static MainActivity startSignedIn() {
		keepSignIn("alice", "secret");
		MainActivity activity = start();
		waitFor(() -> app().forumService.getModule(1).isLoggedIn());
		return activity;
	}

	protected static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the forums at these positions of the browse lists in turn. */
	protected static MainActivity browse(MainActivity activity, int... positions) {
		for (int position : positions) {
			rows(activity, ForumBrowseFragment.class);
			ForumBrowseFragment current = find(activity.getSupportFragmentManager(), ForumBrowseFragment.class);
			list(activity, ForumBrowseFragment.class).performItemClick(null, position, 0);
			waitFor(() -> find(activity.getSupportFragmentManager(), ForumBrowseFragment.class) != current);
		}
		return activity;
	}

	/** The innermost shown fragment of this type under the manager. */
	protected static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
		for (Fragment f : manager.getFragments()) {
			if (f.isVisible() && f.getView() != null && f.getView().isShown()) {
				T inner = find(f.getChildFragmentManager(), type);
				if (inner != null) {
					return inner;
				}
				if (type.isInstance(f)) {
					return type.cast(f);
				}
			}
		}
		return null;
	}

	/** The titles of the rows of the shown list of the fragment, once it shows one. */
	protected static List<String> rows(FragmentActivity activity, Class<? extends Fragment> type) {
		waitFor(() -> {
			Fragment f = find(activity.getSupportFragmentManager(), type);
			return f != null && f.getView().findViewById(chemistry.academy.product.R.id.progress).getVisibility() != View.VISIBLE
					&& (((ListView) f.getView().findViewById(chemistry.academy.product.R.id.list)).getAdapter() != null
							|| f.getView().findViewById(chemistry.academy.product.R.id.empty).isShown());
		});
		return titles(list(activity, type));
	}

	protected static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
		return (ListView) find(activity.getSupportFragmentManager(), type).getView().findViewById(chemistry.academy.product.R.id.list);
	}

	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && list.isShown() && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof ForumListItem) {
				ForumListItem row = (ForumListItem) item;
				titles.add(row.type == ForumListItem.ItemType.Forum ? "[" + row.forumTitle + "]" : row.title);
			} else if (item instanceof Forum) {
				titles.add(((Forum) item).title);
			} else if (item instanceof ForumConversation) {
				titles.add(((ForumConversation) item).title);
			}
		}
		return titles;
	}
}
