package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.topic.ForumTopicFragment;
import com.appyet.activity.MainActivity;
import com.appyet.context.AppConstants.DisplayMode;

/**
 * Lists the topics of module ARG_MODULE_ID that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
		if (savedInstanceState == null) {
			Fragment fragment = new ForumTopicFragment();
			Bundle args = new Bundle(getIntent().getExtras());
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopicPage(this, moduleId);
	}
}
