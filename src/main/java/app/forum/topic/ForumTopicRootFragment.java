package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import callbacks.FragmentCallback;
import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;

/**
 * Holds a ForumTopicFragment, made with this fragment's arguments, in forum_topic_root_frame, and the
 * forums and topics opened from it, so that back returns to it.
 */
public class ForumTopicRootFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
			Fragment fragment = new ForumTopicFragment();
			fragment.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment")
					.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.setFragmentCallback(new FragmentCallback(activity, this));
	}
}
