/*
 * Shows a paged list of forum topics for one forum module, with subscribed forums listed above the
 * topics in Subscribed mode, and the display mode read from the fragment arguments decides which
 * service query runs. onActivityCreated reads the arguments, adds the spacer header and the
 * loading footer, wires the listeners and starts the first LoadTopicsTask. Each task fetches page
 * + 1 in the background, appends the rows to TopicAdapter, advances page, and drops the footer
 * once a page comes back short. Scrolling to the last row starts the next task. Refresh from the
 * menu, from a swipe or after a new topic is posted clears the adapter and resets page to -1. The
 * fields page, hasMore, loading, loadTask, adapter and headerCount are shared by the lifecycle
 * callbacks, the listeners and both tasks, and every list position is shifted by headerCount to
 * reach an adapter index.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ForumApi.ServiceResult;
import api.ForumUtils;
import chemistry.academy.product.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.AppConstants.DisplayMode;
import com.appyet.context.AppConstants.ViewType;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import common.AsyncLoadTask;
import common.ColorHelper;
import common.MenuIconTinter;
import model.Forum;
import model.ForumListItem;
import model.ForumModule;
import model.Topic;
import utils.ColorParser;
import utils.DateUtil;
import utils.DimenUtil;
import utils.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnTopicSelectedListener, because onAttach casts to it and fails
 * otherwise. The search callbacks turn a submitted query into a new search screen. The swipe
 * callback reloads the list. The scroll callbacks show or hide the floating button and the host's
 * toolbar.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * These keys name the fragment arguments and are reused as the extra names in the intents this
     * fragment sends to the sign-in, new-topic and search activities.
     */
    private static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    private static final String ARG_USER_NAME = "ARG_USER_NAME";
    private static final String ARG_USER_ID = "ARG_USER_ID";
    private static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    private static final String ARG_FORUM_ID = "ARG_FORUM_ID";
    private static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private OnTopicSelectedListener listener;

    private ApplicationContext appContext;
    private MainActivity mainActivity;

    /**
     * Chooses the service call in LoadTopicsTask.doInBackground. Browse also shows the new-thread
     * menu item and the floating button, and Subscribed makes refresh call clearSubscribed first.
     */
    private DisplayMode displayMode;

    // UI References
    private ObservableListView listView;
    private TextView emptyView;
    private View headerView;
    /**
     * This is 1 when a spacer header row was added and 0 otherwise. List positions minus
     * headerCount give adapter indexes. For example, with a header, list position 3 is adapter
     * item 2.
     */
    private int headerCount;
    /**
     * The loading footer stays in the list while more pages may exist. It is removed after a short
     * page and added again when a reload starts from page 0.
     */
    private View footerView;
    private com.appyet.data.Module module;
    private long moduleId;
    private String forumId;
    private String searchQuery;
    /**
     * The most recently started load. It stays null until the first load, and a FINISHED status is
     * what lets scrolling, the menu and a swipe start another one.
     */
    private LoadTopicsTask loadTask;
    private TopicAdapter adapter;
    /**
     * Cleared when a page returns fewer than pageSize topics, or for the unpaged StartedBy and
     * RepliedBy modes. Set again when a reload starts from page 0 with no footer present.
     */
    private boolean hasMore = true;
    /**
     * True from a task's onPreExecute until its onPostExecute, so the scroll listener cannot start
     * a second load in between.
     */
    private boolean loading = false;
    /**
     * Index of the last page that loaded; -1 means none, so the next task asks for page + 1 = 0.
     * After two loads that succeed, page is 1 and the next request is page 2.
     */
    private int page = -1;
    /**
     * A page holding fewer than this many topics, 20 here, is taken as the last one.
     */
    private int pageSize = 20;
    private int offset = 0;

    private SearchView searchView;
    private MenuItem searchMenuItem = null;

    private MultiSwipeRefreshLayout swipeRefresh;

    private String userName;
    private String userId;

    private FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to true for Browse mode. It is read when the view is rebuilt and
     * in the scroll callback, so the button only reacts in Browse mode.
     */
    private boolean fabVisible = false;

    /**
     * Bound to the thread that constructs the fragment. It is used only to end the swipe spinner
     * after a delay.
     */
    private final Handler handler = new Handler();
    private ForumModule forumModule;

    /**
     * Resolves the theme's actionBarSize attribute through the activity and returns it in pixels,
     * or -1 when the attribute does not resolve. The TypedArray is recycled before returning, as
     * the platform requires. The value sizes both the list's spacer header and the swipe spinner
     * offset.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] actionBarSize = new int[]{
                com.just.agentweb.R.attr.actionBarSize
        };
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSize);
        final int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Takes a list position that includes the header. ListView only keeps child views for rows on
     * screen, so a position outside the visible range returns null. Otherwise the child index is
     * the position minus the first visible position; for example, with first visible 5, position 7
     * is child 2.
     */
    private View getItemView(final int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            return listView.getChildAt(position - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return null;
    }

    /**
     * Plays the fast fade-out animation on the progress bar, and ProgressHideListener sets the bar
     * to GONE when the animation ends. It returns early once the fragment's view is gone, which
     * can happen when a task finishes after the view is destroyed.
     */
    private void fadeOutProgress() {
        try {
            if (getView() == null) {
                return;
            }

            final ProgressBar progressView = getView().findViewById(R.id.progress);

            // Set up the animation.
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animation.setAnimationListener(new ProgressHideListener(progressView));
            progressView.startAnimation(animation);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Runs after onCreate has set appContext and onCreateView has built the layout, both of which
     * it needs. It can run again when the view is rebuilt from the back stack. In that case a
     * finished loadTask and the existing adapter are reused instead of loading page 0 again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try {
            // Retrieve fragment arguments
            final Bundle args = getArguments();
            moduleId = args.getLong(ARG_MODULE_ID);
            userName = args.getString(ARG_USER_NAME);
            userId = args.getString(ARG_USER_ID);
            searchQuery = args.getString(ARG_SEARCH_QUERY);
            // The module and the forum module are looked up by the id from the arguments.
            // forumModule is later used for login, search and colour decisions all over the
            // fragment.
            module = appContext.moduleManager.getModuleById(moduleId);
            forumModule = appContext.forumService.getModule(moduleId);
            displayMode = (DisplayMode) args.getSerializable(ARG_DISPLAY_MODE);

            // forumId is only overwritten when the key is present. Non-Browse modes usually come
            // without a forum id.
            if (args.containsKey(ARG_FORUM_ID)) {
                forumId = args.getString(ARG_FORUM_ID);
            }

            final View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            headerCount = 0;
            // A transparent spacer keeps the first row below the overlaid action bar. Its height
            // is the action bar height plus 54 dp when hosted by MainActivity, and plus 4 dp in
            // the search activity. Other hosts get no header and keep headerCount at 0.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                final int dy = (getActivity() instanceof MainActivity) ? 50 : 0;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtil.dpToPx(appContext, dy + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                // Being clickable, the spacer takes its own taps. onItemClick below casts the item
                // at the tapped position, and a header row carries no ForumListItem.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Routes scroll gestures to onUpOrCancelMotionEvent, which hides or shows the floating
            // button and the toolbar.
            listView.setScrollViewCallbacks(this);

            fab = view.findViewById(R.id.float_action_button);
            // Parsing the theme colour may throw. The exception is logged and the button keeps its
            // layout colours, while the rest of the setup goes on.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));

                final int intColor = Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor);
                // The pressed colour is the same theme colour with its alpha scaled by 0.2 through
                // ColorHelper.
                fab.setColorPressed(ColorHelper.adjustAlpha(intColor, 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // On first creation fabVisible is still false, so the button starts hidden until
            // onCreateOptionsMenu decides. On a rebuilt view it keeps the earlier decision.
            if (fabVisible) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // This does the same as the new-thread menu item. A user who is not signed in is sent
            // to sign in. Otherwise the new-topic screen opens with request code 4, which
            // onActivityResult matches to reload the list.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forumModule.isLoggedIn()) {
                        final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra(ARG_MODULE_ID, moduleId);
                        appContext.startActivity(intent);
                    } else {
                        final Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra(ARG_MODULE_ID, moduleId);
                        intent.putExtra(ARG_FORUM_ID, forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load finishes, while the progress bar from showProgressBar
            // covers the gap.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            //register context menu
            registerForContextMenu(listView);

            if (appContext.themeManager.isDark()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Forum rows navigate with openForum and topic rows open with openTopic. Both receive
            // the adapter index, which is the list position minus headerCount.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    if (item.type == ForumListItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            // Infinite scroll. The next page loads when the last row, counting header and footer,
            // is on screen, more pages exist, no load is running and the previous task has
            // finished. For example, a header, 20 topics and a footer make 22 rows, and first 15
            // plus visible 7 equals 22, so loading starts. A null loadTask blocks this, so the
            // first load must come from the setup below.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                             @Override
                                             public void onScrollStateChanged(AbsListView view, int scrollState) {

                                             }

                                             @Override
                                             public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                 if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                                                         && firstVisibleItem + visibleItemCount == totalItemCount
                                                         && !loading
                                                         && loadTask != null
                                                         && loadTask.getTaskStatus() == AsyncLoadTask.TaskStatus.FINISHED
                                                         ) {
                                                     loadTask = new LoadTopicsTask();
                                                     loadTask.execute();
                                                 }
                                             }
                                         }
            );

            // The footer is only added while more pages may exist. A view rebuilt after paging has
            // ended therefore shows no loading row.
            if (hasMore) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A rebuilt view gets the finished task's adapter back and picks the list or the empty
            // text by its item count. If the task is still running, its own onPostExecute attaches
            // the adapter later.
            if (loadTask != null) {
                if (loadTask.getTaskStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: load page 0, because page starts at -1.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Code 4 is the request sent by the floating button and the new-thread item. Result code 1
     * clears the rows and reloads from page 0 so the new topic shows up. Other results are
     * ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * The host must implement OnTopicSelectedListener. Otherwise a ClassCastException naming the
     * activity is thrown here, which stops the fragment attaching.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicSelectedListener");
        }

    }

    /**
     * Context-menu selections are handed to each fragment in turn. A fragment that is not visible
     * returns false so the item goes to the visible one. Subscribe and share act on the adapter
     * index, while the three jump items are consumed by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!getUserVisibleHint())
            return false;

        // info.position counts the header row, so headerCount is subtracted before the adapter is
        // used.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * appContext is obtained here, and most later callbacks depend on it. mainActivity stays null
     * for other hosts, and onUpOrCancelMotionEvent checks for that before moving the toolbar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable option menu
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * The menu header uses the row's topic title. Forum rows only fill forumTitle, so their title
     * is null and no header title is set. The subscribe item is hidden from users who are not
     * signed in.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            String headline = adapter.getItem(info.position - headerCount).title;
            if (headline != null) {
                menu.setHeaderTitle(headline);
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);

            if (!forumModule.isLoggedIn()) {
                subscribe.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Search mode 1 first shows the search item, but the next block then decides: search stays
     * visible only when the user is signed in or the module is searchable, and the host is
     * MainActivity. This is also where fabVisible is decided, so the button follows Browse mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            // Search
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiManager.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumModule.isLoggedIn() || forumModule.isSearchable()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    // disable Search
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newThread = menu.findItem(R.id.menu_new_thread);

            newThread.setVisible(displayMode == DisplayMode.Browse);
            fabVisible = displayMode == DisplayMode.Browse;
            if (fabVisible) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // Icons are tinted white on any action bar colour except pure white, where they turn
            // grey so they stay visible.
            if (ColorParser.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, com.just.agentweb.R.color.white);
                newThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThread, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                newThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is only offered through the context menu, so the options-menu copy is
            // always hidden.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The refresh item is enabled again on every menu preparation.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        refresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout parameters are not applied
        // against the container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refresh is ignored while a load is running. Otherwise it runs the same reset as onRefresh:
     * clearSubscribed in Subscribed mode, empty the adapter, hide both views, set page to -1 and
     * start a new task. Every item is still passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_thread) {
            if (!forumModule.isLoggedIn()) {
                final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra(ARG_MODULE_ID, moduleId);
                appContext.startActivity(intent);
            } else {
                final Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra(ARG_MODULE_ID, moduleId);
                intent.putExtra(ARG_FORUM_ID, forumId);
                startActivityForResult(intent, 4);
            }
        } else if (item.getItemId() == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getTaskStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumService.clearSubscribed(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the view type and wires the app-bar search field to expand the search action. That tap
     * relies on searchMenuItem having been found in onCreateOptionsMenu. The field is shown only
     * in search mode 2.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.viewManager.setViewType(ViewType.FeedArticleView);

        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiManager.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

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

    /**
     * An UP gesture hides the floating button and brings back a hidden toolbar and bars. A DOWN
     * gesture shows the button and hides the toolbar and bars. The button only moves when
     * fabVisible is set, and the toolbar only when a MainActivity hosts this fragment.
     */
    @Override
    public void onUpOrCancelMotionEvent(final ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarHidden()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarManager.showBars();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarHidden()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarManager.hideBars();
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {

    }

    /**
     * The spinner is pushed down by the action bar height plus 50 dp, so it appears below the
     * overlaid bars. Its start and end positions each add their own margin dimension to that
     * offset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lookup the swipe container view
        swipeRefresh = view.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(this);

        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int start = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int topOffset = getActionBarHeight() + DimenUtil.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false,
                start + topOffset, topOffset + end);

        // Both the list and the empty text count as swipeable children, so a pull works whether
        // rows or the empty message are showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDark()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Opens the search activity with this module id and the query, then collapses the expanded
     * search view. Returning true marks the query as handled so the default search intent is not
     * fired.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        // module id
        i.putExtra(ARG_MODULE_ID, this.moduleId);
        // search query
        i.putExtra(ARG_SEARCH_QUERY, query);
        appContext.startActivity(i);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    /**
     * Returning false leaves typing to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The spinner is stopped after 1000 ms whatever the load does, because progress is shown by
     * the fragment's own progress bar. The reload itself is skipped while another task is running.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop refresh animation
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getTaskStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscribed(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Searchable info comes from the host activity's component. If the system search service is
     * null, the view still works without it. Query and close events come back to this fragment.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Passes "-1" as parentId, so the forumId.equals(parentId) shortcut in openSubForum only
     * applies to a forum whose id is "-1".
     */
    private void openForum(int position) {
        try {
            final ForumListItem item = adapter.getItem(position);
            openSubForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Picks the screen for a forum. A forum that is not sub-only and has no child forums, or whose
     * id equals parentId, gets a new topic list in Browse mode. Otherwise a ForumBrowseFragment
     * lists its sub-forums. Both are put in the parent fragment's child manager, in different
     * containers, and added to the back stack, so this fragment must be nested in another
     * fragment. An unknown forum id does nothing.
     */
    public void openSubForum(Long moduleId, String forumId, String parentId) {
        try {
            final ForumModule moduleForum = appContext.forumService.getModule(moduleId);
            final Forum forum = appContext.forumService.getForum(moduleId, forumId);
            if (forum == null) {
                return;
            }

            // A forum has children when any forum in the module names it as parent. Sub-only
            // forums skip the scan.
            boolean hasChild = false;
            // Sub-only forums skip the scan and always go to the browse screen, because the first
            // condition below needs a forum that is not sub-only.
            if (!forum.isSubOnly) {
                for (Forum f : moduleForum.forums) {
                    if (f.parentId.equals(forumId)) {
                        hasChild = true;
                        break;
                    }
                }
            } else {
                hasChild = false;
            }

            if ((!forum.isSubOnly && !hasChild) || forumId.equals(parentId)) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString(ARG_FORUM_ID, forumId);
                args.putLong(ARG_MODULE_ID, moduleId);
                args.putSerializable(ARG_DISPLAY_MODE, DisplayMode.Browse);
                fragment.setArguments(args);

                final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");

                // Apply the transaction
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");

                // Apply the transaction
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only topic rows can be shared. The subject is the title, and the body is the title, a blank
     * line, then a link built from the module, topic, forum and announcement flag.
     */
    private void shareTopic(int position) {
        try {
            final ForumListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }

            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            String link = ForumUtils.buildShareLink(forumModule, item.topicId, item.title, item.forumId, item.announcement);
            final Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, item.title);
            share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * The selected row is stored in appContext.selectionHolder before the host is told, so
     * whatever opens the topic can read the row. Forum rows and empty slots are ignored.
     */
    private void openTopic(int position) {
        try {
            final ForumListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            appContext.selectionHolder.selectedItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Reveals the progress bar. fadeOutProgress hides it again once a task finishes.
     */
    private void showProgressBar() {
        try {
            final ProgressBar progressView = getView().findViewById(R.id.progress);
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The row's icon changes before the request, following the current flag: a subscribed row
     * loses its icon and any other row gains one. ToggleSubscribeTask then flips the flag and
     * restores both on failure. The adapter index gets headerCount added back because getItemView
     * expects a list position.
     */
    private void toggleSubscribe(int position) {

        try {
            final ForumListItem item = adapter.getItem(position);
            if (item.subscribed == true) {
                ImageView subscribeIcon = getItemView(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = getItemView(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            final ToggleSubscribeTask task = new ToggleSubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Hides the given progress bar once its fade-out ends. Without it, the bar would be visible
     * again after the animation.
     */
    public class ProgressHideListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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

    /**
     * Implemented by the host activity and called by openTopic with the module, forum and topic of
     * the tapped row.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Loads one page into the fields below on a background thread, and onPostExecute turns them
     * into list rows on the UI thread. The success field holds a failure the service reported in
     * StartedBy or RepliedBy mode. The Boolean returned from doInBackground is false only when an
     * exception was thrown.
     */
    private class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {
        private List<Forum> forums;
        private List<Topic> topics;
        private List<Topic> stickyTopics;
        private List<Topic> announcements;
        private boolean success = true;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            // A reload from page 0 sets hasMore again and re-adds the footer, since the footer is
            // removed once a short page ends the paging.
            loading = true;
            // A reload from page 0 pages again, so the footer that the last page removed comes back.
            if (page == -1 && listView.getFooterViewsCount() == 0) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }

            // The full-screen progress bar only shows when no rows are displayed. While paging,
            // the footer row is the loading indicator.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // page itself only advances in onPostExecute after data arrives, so a failed load
                // asks for the same page next time.
                int loadPage = page + 1;

                // Loads the module's forums when none are cached. When no topics are cached, it
                // signs in with the stored credentials if needed, then calls markLoaded.
                if (forumModule.cachedForums == null) {
                    appContext.forumService.loadModule(moduleId);
                }

                if (forumModule.cachedTopics == null) {
                    if (!appContext.forumService.isLoggedIn()) {
                        final String username = appContext.credentialStore.getUsername(forumModule);
                        final String password = appContext.credentialStore.getPassword(forumModule);
                        appContext.forumService.login(username, password);
                    }

                    appContext.forumService.markLoaded(moduleId);
                }

                // In Browse mode, page 0 also fetches sticky topics with filter "TOP" and
                // announcements with "ANN", each limited to pageSize. Normal topics use an empty
                // filter on every page.
                if (displayMode == DisplayMode.Browse) {
                    if (loadPage == 0) {
                        stickyTopics = appContext.forumService.getTopics(moduleId, forumId, loadPage, pageSize, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId, forumId, loadPage, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId, loadPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, loadPage, pageSize);
                    if (loadPage == 0) {
                        appContext.forumService.markSubscribedSeen(moduleId);
                        this.forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, loadPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, loadPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, loadPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy take no page index and return a ServiceResult
                    // carrying data, a success flag and a message. hasMore is cleared so scrolling
                    // never asks for a second page. A null result leaves topics null and success
                    // true.
                    final ServiceResult<List<Topic>> result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    final ServiceResult<List<Topic>> result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, loadPage, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Runs on the UI thread. The this.success field, which holds service failures, is checked
         * before the Boolean parameter, which holds exceptions.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // Each outcome ends the load, so a later scroll can ask for the next page.
            loading = false;
            try {
                // If the fragment is no longer attached, don't continue
                if (!isAdded())
                    return;

                // Load topics task has errors
                if (!this.success) {
                    // A service failure shows the service's message when there is one. Rows that
                    // are already loaded stay visible, and otherwise the empty text appears. page
                    // is not advanced.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    fadeOutProgress();
                    return;
                }

                if (success != null && success) {
                    // With no topics and no forums, the empty text shows and page stays the same,
                    // so the next load asks for the same page again.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgress();
                        return;
                    }

                    page++;

                    // Each sticky topic and then each announcement is inserted at index 0, and
                    // deleted ones are skipped. So announcements end above sticky topics, each
                    // group in reverse order. For example, sticky [A, B], announcements [C, D] and
                    // topics [T] give [D, C, B, A, T].
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic t : stickyTopics) {
                                if (t.isDeleted)
                                    continue;
                                t.isSticky = true;
                                topics.add(0, t);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (Topic t : announcements) {
                                if (t.isDeleted)
                                    continue;
                                t.isAnnouncement = true;
                                topics.add(0, t);
                            }
                        }
                    }

                    // Forum rows come before topic rows in each batch. Only Subscribed mode on
                    // page 0 fills forums.
                    final List<ForumListItem> items = new ArrayList<ForumListItem>();
                    if (forums != null && forums.size() > 0) {
                        for (final Forum f : forums) {
                            final ForumListItem i = new ForumListItem();
                            i.type = ForumListItem.ItemType.Forum;
                            i.forumId = f.id;
                            i.forumTitle = f.title;
                            i.forumImageUrl = f.imageUrl;
                            i.locked = f.locked;
                            i.forumSubtitle = f.subtitle;
                            items.add(i);
                        }
                    }

                    for (final Topic t : topics) {
                        final ForumListItem i = new ForumListItem();
                        i.type = ForumListItem.ItemType.Topic;
                        i.forumId = t.forumId;
                        i.topicId = t.topicId;
                        i.title = t.title;
                        i.sticky = t.isSticky;
                        i.announcement = t.isAnnouncement;
                        i.closed = t.isClosed;
                        i.deleted = t.isDeleted;
                        i.replyCount = t.replyCount;
                        i.viewCount = t.viewCount;
                        i.authorName = t.authorName;
                        i.authorNickname = t.authorNickname;
                        i.authorUserName = t.authorUserName;
                        i.locked = t.isLocked;
                        i.likeCount = t.likeCount;
                        i.createdDate = t.createdDate;
                        i.lastDate = t.lastDate;
                        i.shortContent = t.shortContent;
                        i.avatarUrl = t.avatarUrl;
                        i.subscribed = t.isSubscribed;
                        i.forumName = t.forumName;
                        i.lastPostId = t.lastPostId;
                        i.lastPostDate = t.lastPostDate;
                        i.lastPostUrl = t.lastPostUrl;
                        i.lastPostTitle = t.lastPostTitle;
                        i.lastPosterName = t.lastPosterName;
                        i.lastPosterUrl = t.lastPosterUrl;
                        i.forumIconUrl = t.forumIconUrl;
                        items.add(i);
                    }

                    // The first batch creates the adapter, with a dark or light topic card chosen
                    // once from the theme. Later batches are appended to it, and the adapter is
                    // attached again if the list has lost it.
                    if (adapter == null) {
                        if (appContext.themeManager.isDark()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);

                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // stop paging when fewer than a full page of topics came back
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // remove footer view
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After a reload, the list scrolls to the first row below the spacer header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    fadeOutProgress();
                } else {
                    // Reached when doInBackground threw. A generic error toast appears and the
                    // list is hidden, even if rows were loaded before.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Changes one topic's subscription on a background thread. The position is an adapter index,
     * and the row is read from the adapter in onPreExecute on the UI thread.
     */
    private class ToggleSubscribeTask extends AsyncLoadTask<Void, Void, ForumUtils.ActionResult> {
        private ForumListItem item;
        private int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressBar();

            try {
                // A missing row, or a row that is not a topic, calls cancel(false) on the task.
                item = adapter.getItem(position);
                if (item == null || item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected ForumUtils.ActionResult doInBackground(Void... args) {
            try {
                // The item's flag is flipped before the service call, and the service's result is
                // returned. An exception returns null, which onPostExecute handles as a failure.
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumService.unsubscribe(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumService.subscribe(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ForumUtils.ActionResult result) {
            // On failure, the flipped flag is set back and notifyDataSetChanged redraws the rows,
            // whose icon follows the flag, which undoes the early icon change from
            // toggleSubscribe. The service message is shown when it has one, and a generic message
            // otherwise.
            fadeOutProgress();

            if (result == null || !result.success) {
                // The flag was flipped before the call, so it and the row's icon go back.
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds both row kinds itself. Forum rows use the browse card layouts, chosen by theme on
     * each new inflation, and topic rows use the itemLayout given when the adapter is created.
     */
    private class TopicAdapter extends ArrayAdapter<ForumListItem> {
        private LayoutInflater inflater;
        private ApplicationContext appContext;
        private int itemLayout;

        public TopicAdapter(Context context, int resource, List<ForumListItem> objects, int itemLayout) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two view types, matching the ordinals returned by getItemViewType, so ListView only
         * hands back a recycled row of the same kind. That keeps each cached ViewHolder holding
         * the fields its row kind needs.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        if (appContext.themeManager.isDark()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = convertView.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumTitle = convertView.findViewById(com.just.agentweb.R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // get forum object
                    final ForumListItem forumItem = adapter.getItem(position);

                    // item title
                    holder.forumTitle.setText(forumItem.forumTitle);
                    if (appContext.themeManager.isDark()) {
                        // Forum titles and icons use the footer colour when the module shows
                        // footers, the user is signed in and the forum is not locked. Otherwise
                        // they use the title colour of the current theme.
                        if (forumModule.showFooter() && forumModule.isLoggedIn() && !forumItem.locked) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.showFooter() && forumModule.isLoggedIn() && !forumItem.locked) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        convertView = inflater.inflate(itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = convertView.findViewById(R.id.topictitle);
                        holder.replyCount = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);
                        holder.likeCount = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewCount = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.timeView = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announceIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // get object
                    final ForumListItem forumItem = adapter.getItem(position);

                    // item title
                    if (appContext.themeManager.isDark()) {
                        // Topic titles follow the same rule as forum titles: footer colour for an
                        // unlocked row when footers show and the user is signed in, and title
                        // colour otherwise.
                        if (forumModule.showFooter() && forumModule.isLoggedIn() && !forumItem.locked) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.showFooter() && forumModule.isLoggedIn() && !forumItem.locked) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    if (forumItem.deleted) {
                        // Recycled rows keep their paint flags, so the strike-through is cleared
                        // explicitly for topics that are not deleted.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(forumItem.title);

                    // footer color
                    if (appContext.themeManager.isDark()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author shown is the first non-null of name, nickname and user name. If
                    // all three are null, the text is cleared so a recycled row does not keep
                    // another author.
                    String authorName = forumItem.authorName;
                    if (authorName == null) {
                        authorName = forumItem.authorNickname;
                    }

                    if (authorName == null) {
                        authorName = forumItem.authorUserName;
                    }

                    if (authorName == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(authorName);
                    }

                    final int viewCount = forumItem.viewCount;
                    // A count of zero hides both the number and its icon. The like count also
                    // hides breaker3, the separator tied to it.
                    if (viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    final int replyCount = forumItem.replyCount;
                    if (replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    final int likeCount = forumItem.likeCount;
                    if (likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The created date is used, falling back to the last date. A date from today
                    // shows as a time and any other day as a date, both in the device's default
                    // time zone.
                    Date createdDate = null;
                    if (forumItem.createdDate != null) {
                        createdDate = forumItem.createdDate;
                    } else {
                        createdDate = forumItem.lastDate;
                    }

                    if (createdDate != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        boolean sameDay = DateUtil.isSameDay(createdDate, new Date());
                        if (sameDay) {
                            holder.timeView.setText(DateUtil.formatTime(appContext, createdDate, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateUtil.formatDate(appContext, createdDate, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date, the time view stays visible with empty text, so it still
                        // counts as visible in the separator logic below.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    final String shortContent = forumItem.shortContent;
                    if (shortContent != null && shortContent.length() > 0) {
                        holder.shortContent.setText(forumItem.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    final String avatarUrl = forumItem.avatarUrl;
                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        // A non-empty avatar URL is loaded into the drawee view. Otherwise the
                        // dark or light default avatar is set.
                        final Uri uri = Uri.parse(forumItem.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDark()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (forumItem.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.announcement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // The separators depend on how many of replies, views and time are visible,
                    // and time always is. Three visible shows both separators. Two visible shows
                    // the first separator only if replies and views are shown and time is hidden,
                    // and the second separator otherwise. For example, 5 replies and 0 views give
                    // a count of 2, so only breaker2 shows. A count of one hides both.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) count++;
                    if (holder.viewCount.getVisibility() == View.VISIBLE) count++;
                    if (holder.timeView.getVisibility() == View.VISIBLE) count++;
                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon is drawn from the subscribed flag, which ToggleSubscribeTask relies
                    // on when it restores a row after a failed toggle.
                    if (forumItem.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * One holder class serves both row kinds. Forum rows fill only forumTitle and forumIcon, and
     * topic rows fill the remaining views.
     */
    private class ViewHolder {
        private TextView forumTitle;
        private ImageView forumIcon;
        private TextView topicTitle;
        private TextView authorView;
        private ImageView breaker;
        private TextView replyCount;
        private ImageView replyIcon;
        private ImageView breaker2;
        private ImageView breaker3;
        private TextView viewCount;
        private ImageView viewIcon;
        private TextView likeCount;
        private ImageView likeIcon;
        private ImageView subscribeIcon;
        private TextView shortContent;
        private TextView timeView;
        private SimpleDraweeView userIcon;
        private ImageView stickyIcon;
        private ImageView announceIcon;
        private ImageView closeIcon;
        private RelativeLayout forumTitleLayout;
        private TextView forumTitleView;
    }
}
