/*
 * Hosts the forum browse screen as a container fragment. onCreateView reads the module id from the
 * arguments and inflates a frame layout. onActivityCreated then posts a task that places a
 * ForumBrowseFragment, carrying that module id, into the frame through the child fragment manager,
 * but only when no child with its tag exists yet. onResume gives the hosting MainActivity a new
 * FragmentCallback bound to this fragment.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.FragmentCallback;
import chemistry.academy.product.R;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import utils.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	public ApplicationContext		mApplicationContext;

	public long					mModuleId;

	public ForumBrowseRootFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// The child transaction is posted to the main loop with zero delay, so it runs after
			// this lifecycle callback returns; the isAdded check drops it if the host was detached
			// in between.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}

					// initialize the default forum browse fragment
					final Fragment browseFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");

					if (browseFragment == null) {
						// if fragment doesn't exist, create new one
						Fragment fragment = new ForumBrowseFragment();

						Bundle args = new Bundle();
						args.putLong("ModuleId", mModuleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);
						FragmentManager fragmentManager = getChildFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get module id from the fragment arguments
		Bundle arguments = this.getArguments();
		// Runs before onActivityCreated, so mModuleId is set by the time the posted task copies it
		// into the child's arguments; the arguments must be present.
		mModuleId = arguments.getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);
			
			MainActivity activity = (MainActivity)getActivity();			
			activity.setFragmentCallback(new FragmentCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
