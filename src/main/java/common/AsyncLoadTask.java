/*
 * Runs a task in three steps: onPreExecute on the calling thread, doInBackground on a pool shared
 * by all tasks, then onPostExecute posted to the main looper. The volatile cancelled flag is
 * checked before each step. status moves from PENDING to RUNNING to FINISHED, and reaches FINISHED
 * on the main thread once the posted step has run.
 */
package common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute on the main thread.
 * A task cancelled before its work starts runs neither its work nor onPostExecute.
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {

	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * A cached pool makes threads as needed, so one task's work does not queue behind another's.
	 */
	private static final ExecutorService	EXECUTOR	= Executors.newCachedThreadPool();

	private final Handler					handler		= new Handler(Looper.getMainLooper());
	private volatile TaskStatus				status		= TaskStatus.PENDING;
	private volatile boolean				cancelled;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	public final TaskStatus getTaskStatus() {
		return status;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	@SafeVarargs
	public final void execute(final Params... params) {
		status = TaskStatus.RUNNING;
		onPreExecute();
		// A cancel made inside onPreExecute ends the task here, before any work is queued.
		if (cancelled) {
			status = TaskStatus.FINISHED;
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// A task cancelled after it is queued but before it runs passes null on, and the
				// posted step then skips onPostExecute.
				final Result result = cancelled ? null : doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute(result);
						}
						status = TaskStatus.FINISHED;
					}
				});
			}
		});
	}
}
