/*
 * Opens the topic list of the first sub-forum of the first root forum and drives it with simulated
 * finger drags. The test checks how the toolbar, the view with id bar and the floating action
 * button respond. It then checks the row colors and the menu-icon tint in the light theme and in
 * the dark theme. It relies on ForumTestCase for starting, browsing and waiting, and on the server
 * data for a list long enough to scroll.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.github.clans.fab.FloatingActionButton;

public class BarsAndThemeTest extends ForumTestCase {

	private static MainActivity openOrganic() {
		MainActivity activity = browse(start(), 0, 0);
		rows(activity, ForumTopicFragment.class);
		return activity;
	}

	/** Drags a finger over the list from y = from to y = to. */
	private static void drag(ListView list, int from, int to) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			// Each move covers a tenth of the way; from 400 to 50 the moves land at 365, 330 and
			// so on, down to 50.
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 100, to, 0));
		waitFor(() -> true);
	}

	@Test
	public void draggingTowardTheEndHidesTheToolbarAndShowsTheFabAndBackReverses() {
		MainActivity activity = openOrganic();
		ListView list = list(activity, ForumTopicFragment.class);
		FloatingActionButton fab = activity.findViewById(R.id.float_action_button);
		View toolbar = activity.findViewById(R.id.toolbar);
		View bar = activity.findViewById(R.id.bar);

		// A finger moving up scrolls the list toward its end, so the toolbar and bar must slide up
		// off screen while the fab shows.
		drag(list, 400, 50);
		assertTrue(activity.isToolbarHidden());
		assertTrue(toolbar.getTranslationY() < 0 && bar.getTranslationY() < 0);
		assertFalse(fab.isHidden());

		// The reverse drag moves the list back toward its start and must return both bars to zero
		// translation and hide the fab.
		drag(list, 50, 400);
		assertFalse(activity.isToolbarHidden());
		assertTrue(toolbar.getTranslationY() == 0 && bar.getTranslationY() == 0);
		assertTrue(fab.isHidden());

		// A third drag checks that the fab can show again after it has been hidden.
		drag(list, 400, 50);
		assertFalse(fab.isHidden());
	}

	private static void assertMenuTint(MainActivity activity, int color) {
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
		// PorterDuffColorFilter compares its color and mode for equality, so this matches a SRC_IN
		// tint of that exact color.
		assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(color), PorterDuff.Mode.SRC_IN),
				refresh.getIcon().getColorFilter());
	}

	/** Row colours, and menu icons that stand out on the bar, on the topic list and on the conversations. */
	private static void assertThemeColors(int background, int title, int icon) {
		MainActivity activity = openOrganic();
		assertMenuTint(activity, icon);
		ListView list = list(activity, ForumTopicFragment.class);
		// The row checked is the second child, so waiting for more than one child keeps
		// getChildAt(1) from being null.
		waitFor(() -> list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertEquals(activity.getResources().getColor(background), ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(activity.getResources().getColor(title), ((TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor());
		// The tint is checked again after a switch to conversations, on that screen's menu.
		shadowOf(activity).clickMenuItem(R.id.nav_conversations);
		rows(activity, ForumConversationFragment.class);
		assertMenuTint(activity, icon);
	}

	@Test
	public void lightThemeRows() {
		assertThemeColors(R.color.card_light, R.color.theme_light_title, R.color.grey600);
	}

	@Test
	public void darkThemeRows() {
		// The preference is written with commit before openOrganic starts the activity, so it is
		// in place when the activity is built.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("dark_theme", true).commit();
		assertThemeColors(R.color.card_dark, R.color.theme_dark_title, R.color.white);
	}
}
