/*
 * Checks that an AsyncLoadTask cancelled from its own onPreExecute runs neither doInBackground nor
 * onPostExecute, and still ends in FINISHED status.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoadTaskTest {

	@Test
	public void aTaskCancelledBeforeItsWorkRunsNeitherItsWorkNorOnPostExecute() throws Exception {
		List<String> ran = new ArrayList<String>();
		AsyncLoadTask<Void, Void, String> task = new AsyncLoadTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				cancel(false);
			}

			@Override
			protected String doInBackground(Void... params) {
				ran.add("work");
				return "done";
			}

			@Override
			protected void onPostExecute(String result) {
				ran.add(result);
			}
		};
		task.execute();
		// The pause gives the background work time to run if it were going to. idle() then runs
		// anything posted to the main looper, where onPostExecute would arrive.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ArrayList<String>(), ran);
		assertEquals(AsyncLoadTask.TaskStatus.FINISHED, task.getTaskStatus());
	}
}
