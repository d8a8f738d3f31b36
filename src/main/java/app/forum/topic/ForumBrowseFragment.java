package app.forum.topic;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import chemistry.academy.product.R;
import com.appyet.context.AppConstants.DisplayMode;
import com.appyet.context.ApplicationContext;
import common.AsyncLoadTask;
import model.Forum;
import model.ForumModule;
import utils.ErrorLogger;

/**
 * Lists the forums under ForumId (the root forums when absent) of module ModuleId. A forum with
 * sub-forums opens another ForumBrowseFragment, a leaf forum its topics, both in the parent
 * fragment's forum_browse_root_frame.
 */
public class ForumBrowseFragment extends Fragment {

	private ApplicationContext	appContext;
	private ForumModule			module;
	private String				forumId;
	private ListView			listView;
	private TextView			emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appContext = (ApplicationContext) requireActivity().getApplicationContext();
		module = appContext.forumService.getModule(requireArguments().getLong("ModuleId"));
		forumId = requireArguments().getString("ForumId", "-1");
		listView = view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty);
		boolean dark = appContext.themeManager.isDark();
		view.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
		emptyView.setTextColor(getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open((Forum) parent.getItemAtPosition(position));
			}
		});

		new AsyncLoadTask<Void, Void, List<Forum>>() {
			@Override
			protected List<Forum> doInBackground(Void... params) {
				try {
					if (module.cachedForums == null) {
						appContext.forumService.loadModule(module.module.id);
					}
					// The start screen signs in again with the kept credentials.
					String username = appContext.credentialStore.getUsername(module);
					if (!appContext.forumService.isLoggedIn() && username != null) {
						appContext.forumService.login(username, appContext.credentialStore.getPassword(module));
					}
					return children(forumId);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Forum> forums) {
				if (!isAdded()) {
					return;
				}
				view.findViewById(R.id.progress).setVisibility(View.GONE);
				if (forums == null) {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					forums = new ArrayList<Forum>();
				}
				listView.setAdapter(new ForumAdapter(forums));
				listView.setEmptyView(emptyView);
			}
		}.execute();
	}

	private List<Forum> children(String parentId) {
		List<Forum> children = new ArrayList<Forum>();
		for (Forum f : module.forums) {
			if (parentId.equals(f.parentId)) {
				children.add(f);
			}
		}
		return children;
	}

	private void open(Forum forum) {
		Fragment fragment;
		Bundle args = new Bundle();
		String tag;
		if (forum.isSubOnly || !children(forum.id).isEmpty()) {
			fragment = new ForumBrowseFragment();
			args.putString("ForumId", forum.id);
			args.putLong("ModuleId", module.module.id);
			tag = "ForumBrowseFragment";
		} else {
			fragment = new ForumTopicFragment();
			args.putString("ARG_FORUM_ID", forum.id);
			args.putLong("ARG_MODULE_ID", module.module.id);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
			tag = "ForumTopicFragment";
		}
		fragment.setArguments(args);
		getParentFragment().getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment, tag)
				.addToBackStack(tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	private class ForumAdapter extends ArrayAdapter<Forum> {
		ForumAdapter(List<Forum> forums) {
			super(appContext, 0, forums);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean dark = appContext.themeManager.isDark();
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
			}
			TextView title = convertView.findViewById(R.id.title);
			title.setText(getItem(position).title);
			title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
			return convertView;
		}
	}
}
