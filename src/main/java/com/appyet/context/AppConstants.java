package com.appyet.context;

public class AppConstants {

	/**
	 * Which topics a ForumTopicFragment lists.
	 */
	public enum DisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	public enum ViewType {
		FeedArticleView
	}
}
