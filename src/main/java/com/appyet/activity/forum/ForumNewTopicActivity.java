package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ForumUtils.ActionResult;
import chemistry.academy.product.R;
import com.appyet.context.ApplicationContext;
import common.AsyncLoadTask;
import utils.ErrorLogger;

/**
 * Posts a new topic, subject and body, to the forum ARG_FORUM_ID of module ARG_MODULE_ID; result 1
 * when the server took it.
 */
public class ForumNewTopicActivity extends AppCompatActivity {

	protected ApplicationContext	applicationContext;
	protected long					moduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_compose);
		applicationContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
				final String body = ((EditText) findViewById(R.id.body)).getText().toString();
				new AsyncLoadTask<Void, Void, ActionResult>() {
					@Override
					protected ActionResult doInBackground(Void... params) {
						try {
							return send(subject, body);
						} catch (Exception ex) {
							ErrorLogger.log(ex);
							return null;
						}
					}

					@Override
					protected void onPostExecute(ActionResult result) {
						if (result != null && result.success) {
							setResult(1);
							finish();
						} else {
							Toast.makeText(ForumNewTopicActivity.this, result != null && result.message != null
									? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}

	protected ActionResult send(String subject, String body) throws Exception {
		return applicationContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, body);
	}
}
