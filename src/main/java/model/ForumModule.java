package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.appyet.data.Module;

/**
 * The forum state of one module: its forum tree, caches and sign-in.
 */
public class ForumModule {
	public final Module					module;
	/**
	 * Every forum of the tree, flattened.
	 */
	public List<Forum>					forums		= new ArrayList<Forum>();
	/**
	 * The forum tree as the server last sent it; null until it is loaded.
	 */
	public Object[]						cachedForums;
	/**
	 * Topic pages kept between loads, by request; null until the module is first loaded.
	 */
	public HashMap<String, List<Topic>>	cachedTopics;
	public boolean						loggedIn;
	public String						userId;
	public String						userName;

	public ForumModule(Module module) {
		this.module = module;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isSearchable() {
		return module.searchable;
	}

	public boolean showFooter() {
		return module.showFooter;
	}
}
