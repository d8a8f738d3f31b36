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
import model.ForumModule;
import utils.ErrorLogger;

/**
 * Signs in to a forum module (extra ARG_MODULE_ID) and keeps the credentials for the next start.
 */
public class ForumSignInActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		final ApplicationContext applicationContext = (ApplicationContext) getApplicationContext();
		final ForumModule module = applicationContext.forumService.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = ((EditText) findViewById(R.id.username)).getText().toString();
				final String password = ((EditText) findViewById(R.id.password)).getText().toString();
				new AsyncLoadTask<Void, Void, ActionResult>() {
					@Override
					protected ActionResult doInBackground(Void... params) {
						try {
							return applicationContext.forumService.login(username, password);
						} catch (Exception ex) {
							ErrorLogger.log(ex);
							return null;
						}
					}

					@Override
					protected void onPostExecute(ActionResult result) {
						if (result != null && result.success) {
							applicationContext.credentialStore.save(module, username, password);
							finish();
						} else {
							Toast.makeText(ForumSignInActivity.this, result != null && result.message != null
									? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}
}
