package model;

import java.util.Date;
import java.util.HashMap;

/**
 * One private conversation. participants maps each user id to the server's struct of that user
 * ("username" as base64 bytes, "icon_url").
 */
public class ForumConversation {
	public String					id;
	public String					title;
	public String					author;
	public Date						date;
	public HashMap<String, Object>	participants;
}
