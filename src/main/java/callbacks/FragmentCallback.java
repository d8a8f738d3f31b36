package callbacks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets MainActivity's back key step back inside the root fragment that registered it.
 */
public class FragmentCallback {
	private final MainActivity	activity;
	private final Fragment		fragment;

	public FragmentCallback(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * Pops the fragment's child back stack; false when there is nothing to pop.
	 */
	public boolean onBackPressed() {
		if (!fragment.isAdded() || fragment.getActivity() != activity) {
			return false;
		}
		FragmentManager manager = fragment.getChildFragmentManager();
		if (manager.getBackStackEntryCount() == 0) {
			return false;
		}
		manager.popBackStack();
		return true;
	}
}
