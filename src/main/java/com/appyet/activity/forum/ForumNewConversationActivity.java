package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import api.ForumUtils.ActionResult;
import chemistry.academy.product.R;

/**
 * Sends a new conversation to the comma-separated recipients; result 1 when the server took it.
 */
public class ForumNewConversationActivity extends ForumNewTopicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.recipients).setVisibility(View.VISIBLE);
	}

	@Override
	protected ActionResult send(String subject, String body) throws Exception {
		String recipients = ((EditText) findViewById(R.id.recipients)).getText().toString();
		return applicationContext.forumService.newConversation(moduleId, recipients.trim().split("\\s*,\\s*"), subject, body);
	}
}
