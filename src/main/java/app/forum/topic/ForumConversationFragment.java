/*
 * Shows a forum module's conversations as a paged list and passes a tapped conversation to the
 * hosting activity, which must implement OnConversationSelectedListener. ConversationLoadTask
 * fetches one page at a time from the forum service on a background thread and, on success,
 * appends it to ConversationAdapter, which binds each row's avatar, author, time and title. The
 * page counter, hasMore flag and footer view are shared by the task, the scroll listener and the
 * refresh paths. Scrolling to the end loads the next page only after the previous task has
 * finished. Refresh, or result code 1 from the new-conversation screen, clears the list, resets
 * page to -1 and reloads from page 0.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import api.ForumApi.ServiceResult;
import chemistry.academy.product.R;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import common.AsyncLoadTask;
import common.AsyncLoadTask.TaskStatus;
import common.MenuIconTinter;
import model.ConversationPage;
import model.ForumConversation;
import model.ForumModule;
import utils.ColorParser;
import utils.DateUtil;
import utils.DimenUtil;
import utils.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {
	public ApplicationContext				applicationContext;

	public long							moduleId;

	public ForumModule						forumModule;

	public ListView						listView;
	public TextView						emptyView;
	public ConversationLoadTask			loadTask;
	public ConversationAdapter				conversationAdapter;
	/**
	 * Index of the last page loaded successfully; -1 means none yet, so the next load requests
	 * page 0.
	 */
	public int								page		= -1;
	/**
	 * Rows requested per page; a reply with fewer rows marks the last page.
	 */
	public int								pageSize	= 20;
	public OnConversationSelectedListener	listener;
	/**
	 * Cleared when a page comes back shorter than pageSize; while false the scroll listener loads
	 * nothing more and the footer is removed.
	 */
	public boolean							hasMore		= true;
	public boolean							loading		= false;
	/**
	 * Loading row shown below the list, inflated in onActivityCreated while hasMore is set and
	 * re-added by the load task when paging restarts from page 0.
	 */
	public View							footerView;

	public ForumConversationFragment() {
	}

	/**
	 * Reads the theme's actionBarSize attribute through the activity's styled attributes and
	 * returns it in pixels, or -1 when the theme does not define it; used to size the list header.
	 */
	public int getActionBarHeight() {
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int height = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return height;
	}

	/**
	 * Array adapter over the fetched conversations that inflates rows from layoutResId, a dark or
	 * light card, rather than from the resource passed to the superclass, and reuses each row's
	 * child views through a ViewHolder tag.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public ApplicationContext			applicationContext;
		public LayoutInflater				inflater;
		public List<ForumConversation>		conversations;
		public int							layoutResId;

		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects, int layoutResId) {
			super(context, resource, objects);
			this.applicationContext = (ApplicationContext) context.getApplicationContext();
			// Holds the same list given to the superclass, so getView reads rows that clear and
			// addAll also change.
			this.conversations = objects;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			try {
				// Check if an existing view is being reused, otherwise
				// inflate the view
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.author = convertView.findViewById(R.id.conversationauthor);
					holder.time = convertView.findViewById(R.id.conversationtime);
					holder.title = convertView.findViewById(R.id.conversationtitle);
					holder.shortContent = convertView.findViewById(R.id.shortcontent);
					holder.icon = convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				final ForumConversation forumConversation = conversations.get(position);
				String username = null;
				String avatar = null;

				// The author's details are looked up in the participants map by the author key;
				// icon_url is read as a String, and username arrives as raw bytes decoded with the
				// platform default charset.
				if (forumConversation.participants != null) {
					if (forumConversation.participants.containsKey(forumConversation.author)) {
						HashMap<Object, Object> userDetails = (HashMap<Object, Object>) forumConversation.participants
								.get(forumConversation.author);
						if (userDetails.containsKey("icon_url")) {
							avatar = (String) userDetails.get("icon_url");
						}
						if (userDetails.containsKey("username")) {
							username = new String((byte[]) userDetails.get("username"));
						}
					}

					// Set image
					if (avatar != null && avatar.length() > 0) {
						Uri uri = Uri.parse(avatar);
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
								.setOldController(holder.icon.getController()).build();
						holder.icon.setController(controller);
					}
					else {
						if (applicationContext.themeManager.isDark()) {
							holder.icon.setImageResource(R.drawable.default_avatar_dark);
						}
						else {
							holder.icon.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}
				else {
					holder.icon.setImageResource(applicationContext.themeManager.isDark() ? R.drawable.default_avatar_dark
							: R.drawable.default_avatar_light);
				}

				// With no username in the participants map, the author key itself is shown.
				if (username == null) {
					username = forumConversation.author;
				}

				// populate author name
				holder.author.setText(username);

				// date and time
				if (forumConversation.date != null) {
					holder.time.setVisibility(View.VISIBLE);
					// Same-day dates show only the time and older ones only the date, both in the
					// device's default time zone; a null date leaves an empty but visible field,
					// so a recycled row does not keep stale text.
					if (DateUtil.isSameDay(forumConversation.date, new Date())) {
						holder.time.setText(DateUtil.formatTime(applicationContext, forumConversation.date,
								TimeZone.getDefault()));
					}
					else {
						holder.time.setText(DateUtil.formatDate(applicationContext, forumConversation.date,
								TimeZone.getDefault()));
					}
				}
				else {
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText("");
				}

				// Theme
				if (applicationContext.themeManager.isDark()) {
					holder.title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
					holder.time.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.author.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.shortContent.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
				}
				else {
					holder.title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
					holder.time.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.author.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.shortContent.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
				}

				if (forumConversation.title != null && forumConversation.title.length() > 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(forumConversation.title);
				}
				else {
					holder.title.setVisibility(View.GONE);
				}
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	/**
	 * Child views of one row, stored as the row's tag so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public SimpleDraweeView	icon;
		public TextView			author;
		public TextView			time;
		public TextView			title;
		public TextView			shortContent;
	}

	/**
	 * Starts a fast fade-out on the progress bar, and HideProgressListener hides it when the
	 * animation ends; nothing happens once the view is gone.
	 */
	public final void fadeOutProgress() {
		try {
			if (this.getView() != null) {
				final ProgressBar progressBar = getView().findViewById(R.id.progress);
				final Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Implemented by the host activity, which receives the module id and the chosen conversation's
	 * id.
	 */
	public interface OnConversationSelectedListener {
		public void openConversation(Long moduleId, String conversationId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();

		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The module id must be in the arguments; the module lookup uses applicationContext,
			// which onCreate has already set.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = applicationContext.forumService.getModule(moduleId);

			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (applicationContext.themeManager.isDark()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = view.findViewById(R.id.list);
			// The list stays hidden until a load, or the restore branch below, chooses between it
			// and the empty view.
			listView.setVisibility(View.GONE);

			// add header, so we will see the list is beneath the action bar
			View header = new View(getActivity());
			// The header is as tall as the action bar plus 2dp, so the first row starts below an
			// overlaying action bar; it takes position 0, which shifts every item position by one
			// (see openConversation).
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
					+ DimenUtil.dpToPx(this.applicationContext, 2.0f)));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible row is the last row of the list, header and
					// footer included; e.g. 20 rows plus header and footer give totalItemCount 22,
					// so firstVisibleItem 15 with 7 visible rows starts the next page.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount == totalItemCount) {
						// A new task starts only after the previous one has finished, so a burst
						// of scroll events does not issue parallel page requests.
						if (loading == false && loadTask != null
							&& loadTask.getTaskStatus() == TaskStatus.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// loading indicator
			if (hasMore == true) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// When a task already exists, as with a retained fragment whose view was recreated, a
			// finished task's adapter is reattached and its count picks the list or the empty view
			// instead of reloading; a task still running updates the views itself when it
			// finishes.
			if (loadTask != null) {
				if (loadTask.getTaskStatus() == TaskStatus.FINISHED) {
					if (conversationAdapter != null) {
						if (conversationAdapter.getCount() > 0) {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						else {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					else {
						listView.setAdapter(conversationAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// First creation: start loading page 0.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used to open ForumNewConversationActivity in
		// onOptionsItemSelected; result code 1 from it triggers a full reload from page 0.
		if (requestCode == 8 && resultCode == 1) {
			// clear list view
			if (conversationAdapter != null) {
				conversationAdapter.clear();
				conversationAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			// reset paging
			page = -1;

			// reload conversations
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching fails with a ClassCastException naming the activity if the host does not
			// implement the listener.
			listener = (OnConversationSelectedListener) activity;
		}
		catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fragment should handle menu creation event
		setHasOptionsMenu(true);

		// Cached here because onActivityCreated, the adapter and the load task all read it.
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);

			// Icons are tinted white on any action bar colour other than white, and grey on a
			// white bar, so they stay visible against it.
			if (ColorParser.parseColor(applicationContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(applicationContext, refreshMenuItem, com.just.agentweb.R.color.white);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(applicationContext, newConversationMenuItem, com.just.agentweb.R.color.white);
			}
			else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(applicationContext, refreshMenuItem, R.color.grey600);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(applicationContext, newConversationMenuItem, R.color.grey600);
			}
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_new_conversation:
				// Signed-out users are sent to sign-in instead; only the new-conversation screen
				// is started for a result, with request code 8, which onActivityResult matches.
				if (forumModule.isLoggedIn() == false) {
					Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					applicationContext.startActivity(intent);
				}
				else {
					Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					this.getActivity().startActivityForResult(intent, 8);
				}
				break;

			// A refresh while a task is still running is ignored, so a second load is not started
			// on top of it.
			case R.id.menu_refresh:
				// do nothing while loading is still running
				if (loadTask != null && loadTask.getTaskStatus() != TaskStatus.FINISHED) {
					break;
				}
				else {
					// clear list view
					if (conversationAdapter != null) {
						// Clearing empties the shared list and hides both views until the reload
						// shows one; page -1 makes the next task request page 0 and re-add the
						// footer.
						conversationAdapter.clear();
						conversationAdapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					// reset paging
					page = -1;

					// reload conversations
					loadTask = new ConversationLoadTask();
					loadTask.execute();
					break;
				}

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is re-enabled each time the menu is prepared.
		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		menuItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public final void makeProgressVisible() {
		try {
			ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * position counts the header row, so position 1 is adapter item 0; the chosen conversation is
	 * stored in appState before the listener is told.
	 */
	public final void openConversation(int position) {
		ForumConversation conversation = conversationAdapter.getItem(position - 1);
		applicationContext.appState.selectedConversation = conversation;
		listener.openConversation(moduleId, conversation.id);
	}

	public class ConversationLoadTask extends AsyncLoadTask<Void, Void, ServiceResult<ConversationPage>> {
		public ConversationLoadTask() {
		}

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			// A reload from page 0 pages again, so the footer that the last page removed comes back.
			if (page == -1 && listView.getFooterViewsCount() == 0) {
				hasMore = true;
				listView.addFooterView(footerView, null, false);
			}
			// The progress bar shows while the request runs and is faded out in onPostExecute.
			makeProgressVisible();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Requests the page after the last one loaded; any exception is logged and null is
				// returned, which onPostExecute treats as a failure.
				return applicationContext.forumService.getConversations(moduleId, page + 1, pageSize);
			}
			catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(ServiceResult<ConversationPage> result) {
			// The fragment may have been detached while the request ran; its views are then left
			// untouched.
			if (ForumConversationFragment.this.isAdded() == false) {
				return;
			}

			if (result != null && result.success == true && result.data != null && result.data.conversations != null
				&& result.data.conversations.size() >= 0) {
				// page advances only on success, so a failed load is retried later with the same
				// page index.
				page++;

				// The first successful page creates the adapter around the returned list, choosing
				// the dark or light card layout; later pages are appended to it.
				if (conversationAdapter == null) {
					if (applicationContext.themeManager.isDark()) {
						conversationAdapter = new ConversationAdapter(applicationContext,
								R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					}
					else {
						conversationAdapter = new ConversationAdapter(applicationContext,
								R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(conversationAdapter);
				}
				else {
					conversationAdapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null) {
						listView.setAdapter(conversationAdapter);
					}
				}

				// Check if we have more items in server responding less than
				// page size
				if (result.data.conversations.size() < pageSize) {
					// A short page ends paging: with pageSize 20, a reply of 7 conversations
					// clears hasMore, removes the footer and stops the scroll listener from
					// loading further.
					hasMore = false;
				}

				// Remove footer if we don't have more items
				if (hasMore == false) {
					listView.removeFooterView(footerView);
				}

				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page loads, the list moves to the first row below the header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				// set is loading to false
				loading = false;
				fadeOutProgress();
			}
			else {
				// On failure the empty view is shown together with the server's message, or a
				// standard error text when there is none; page and hasMore stay unchanged.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				String error = "";
				if (result != null && result.message != null && result.message.length() > 0) {
					error = result.message;
				}
				else {
					error = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}

			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Hides the progress bar only when the fade-out ends, so it stays visible while the animation
	 * plays.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar	progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
