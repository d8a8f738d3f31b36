/*
 * Holds one topic's fields as the forum service returns them. Its is-prefixed flags match
 * ForumListItem's sticky, announcement, closed, deleted, locked and subscribed fields without the
 * prefix. Every other field here has a field of the same name there.
 */
package model;

import java.util.Date;

/**
 * One topic as the forum service returns it.
 */
public class Topic {
	public String	forumId;
	public String	forumName;
	public String	forumIconUrl;
	public String	topicId;
	public String	title;
	public String	shortContent;
	public String	authorName;
	public String	authorNickname;
	public String	authorUserName;
	public String	avatarUrl;
	public boolean	isSticky;
	public boolean	isAnnouncement;
	public boolean	isClosed;
	public boolean	isDeleted;
	public boolean	isLocked;
	public boolean	isSubscribed;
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
