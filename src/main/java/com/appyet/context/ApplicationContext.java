package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.appyet.context.AppConstants.ViewType;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import api.ForumApi;
import chemistry.academy.product.R;
import model.ForumConversation;
import model.ForumListItem;
import model.ForumModule;

/**
 * The app: its settings, managers and forum service.
 */
public class ApplicationContext extends Application {

	public ThemeManager			themeManager;
	public ModuleManager		moduleManager;
	public UIManager			uiManager;
	public ViewManager			viewManager;
	public ToolbarManager		toolbarManager;
	public CredentialStore		credentialStore;
	public SelectionHolder		selectionHolder;
	public AppState				appState;
	public ForumApi				forumService;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco without its native code, which this app does not ship.
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build();
		Fresco.initialize(this, config, null, false);

		themeManager = new ThemeManager();
		moduleManager = new ModuleManager();
		uiManager = new UIManager();
		viewManager = new ViewManager();
		toolbarManager = new ToolbarManager();
		credentialStore = new CredentialStore();
		selectionHolder = new SelectionHolder();
		appState = new AppState();
		forumService = new ForumApi(this);
	}

	/**
	 * The fragments start activities from this context, which needs a new task for them.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Colors of the app's theme, as "#RRGGBB" settings.
	 */
	public static class Theme {
		public String	ActionBarBgColor;
		public String	FloatActionButtonBgColor;
	}

	public class ThemeManager {
		public boolean isDark() {
			return settings().getBoolean("dark_theme", getResources().getBoolean(R.bool.dark_theme));
		}

		public Theme getTheme() {
			Theme theme = new Theme();
			theme.ActionBarBgColor = getString(isDark() ? R.string.dark_action_bar_bg_color : R.string.light_action_bar_bg_color);
			theme.FloatActionButtonBgColor = getString(R.string.float_action_button_bg_color);
			return theme;
		}
	}

	public class ModuleManager {
		/**
		 * The app's forum module.
		 */
		public Module getForumModule() {
			Module module = new Module();
			module.id = getResources().getInteger(R.integer.forum_module_id);
			module.name = getString(R.string.forum_module_name);
			module.forumUrl = settings().getString("forum_url", getString(R.string.forum_url));
			module.searchable = settings().getBoolean("forum_searchable", getResources().getBoolean(R.bool.forum_searchable));
			module.showFooter = getResources().getBoolean(R.bool.forum_show_footer);
			return module;
		}

		public Module getModuleById(long id) {
			Module module = getForumModule();
			return module.id == id ? module : null;
		}
	}

	public class UIManager {
		public int getSearchMode() {
			return settings().getInt("search_mode", getResources().getInteger(R.integer.search_mode));
		}
	}

	public static class ViewManager {
		public ViewType	viewType;

		public void setViewType(ViewType viewType) {
			this.viewType = viewType;
		}
	}

	/**
	 * Moves the bar that MainActivity shows below its toolbar out of view and back.
	 */
	public static class ToolbarManager {
		public View	bar;

		public void hideBars() {
			if (bar != null) {
				bar.setTranslationY(-bar.getBottom());
			}
		}

		public void showBars() {
			if (bar != null) {
				bar.setTranslationY(0);
			}
		}
	}

	/**
	 * Each forum module's sign-in, kept in the settings.
	 */
	public class CredentialStore {
		public String getUsername(ForumModule module) {
			return settings().getString("forum_username_" + module.module.id, null);
		}

		public String getPassword(ForumModule module) {
			return settings().getString("forum_password_" + module.module.id, null);
		}

		public void save(ForumModule module, String username, String password) {
			settings().edit().putString("forum_username_" + module.module.id, username)
					.putString("forum_password_" + module.module.id, password).apply();
		}
	}

	public static class SelectionHolder {
		public ForumListItem	selectedItem;
	}

	public static class AppState {
		public ForumConversation	selectedConversation;
	}
}
