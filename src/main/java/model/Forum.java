package model;

/**
 * One forum of a module's forum tree. Root forums have parentId "-1".
 */
public class Forum {
	public String	id;
	public String	title;
	public String	subtitle;
	public String	imageUrl;
	public String	parentId;
	public boolean	locked;
	/**
	 * True for a category that holds only sub-forums and no topics.
	 */
	public boolean	isSubOnly;
}
