package model;

import java.util.Date;

/**
 * One row of a topic list: a forum or a topic.
 */
public class ForumListItem {
	/**
	 * Its ordinals are the list's view types, so it has exactly two constants.
	 */
	public enum ItemType {
		Forum, Topic
	}

	public ItemType	type;
	public String	forumId;
	public String	forumTitle;
	public String	forumSubtitle;
	public String	forumImageUrl;
	public String	forumName;
	public String	forumIconUrl;
	public String	topicId;
	public String	title;
	public String	shortContent;
	public String	authorName;
	public String	authorNickname;
	public String	authorUserName;
	public String	avatarUrl;
	public boolean	locked;
	public boolean	sticky;
	public boolean	announcement;
	public boolean	closed;
	public boolean	deleted;
	public boolean	subscribed;
	public int		replyCount;
	public int		viewCount;
	public int		likeCount;
	public Date		createdDate;
	public Date		lastDate;
	public String	lastPostId;
	public Date		lastPostDate;
	public String	lastPostUrl;
	public String	lastPostTitle;
	public String	lastPosterName;
	public String	lastPosterUrl;
}
