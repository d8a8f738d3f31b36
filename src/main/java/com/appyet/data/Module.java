package com.appyet.data;

/**
 * A module of the app, as its settings describe it.
 */
public class Module {
	public long		id;
	public String	name;
	/**
	 * The forum's web address; its XML-RPC endpoint is under it.
	 */
	public String	forumUrl;
	public boolean	searchable;
	public boolean	showFooter;
}
