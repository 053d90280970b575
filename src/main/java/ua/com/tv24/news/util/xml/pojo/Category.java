/*
 * Holds one feed category: its names, icon paths, tags and icon date as text, plus its selection
 * and position and two flags. All members are plain accessors that do no checks.
 */
package ua.com.tv24.news.util.xml.pojo;

/**
 * A category of the feed. insert stays true until the category matches a stored one.
 */
public class Category {
	private String id;
	private String name;
	private String iconActivePath;
	private String iconInactivePath;
	private String tags;
	private String iconUpdatedDate;
	/**
	 * selected and pos are boxed, so they stay null until set, unlike the two primitive flags.
	 */
	private Integer selected;
	private Integer pos;
	/**
	 * Starts true, so a category counts as new until setInsert(false) is called.
	 */
	private boolean insert = true;
	/**
	 * Defaults to false until set.
	 */
	private boolean removeBlobs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconActivePath() {
		return iconActivePath;
	}

	public void setIconActivePath(String iconActivePath) {
		this.iconActivePath = iconActivePath;
	}

	public String getIconInactivePath() {
		return iconInactivePath;
	}

	public void setIconInactivePath(String iconInactivePath) {
		this.iconInactivePath = iconInactivePath;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getIconUpdatedDate() {
		return iconUpdatedDate;
	}

	public void setIconUpdatedDate(String iconUpdatedDate) {
		this.iconUpdatedDate = iconUpdatedDate;
	}

	public Integer getSelected() {
		return selected;
	}

	public void setSelected(Integer selected) {
		this.selected = selected;
	}

	public Integer getPos() {
		return pos;
	}

	public void setPos(Integer pos) {
		this.pos = pos;
	}

	public boolean isInsert() {
		return insert;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}

	public boolean isRemoveBlobs() {
		return removeBlobs;
	}

	public void setRemoveBlobs(boolean removeBlobs) {
		this.removeBlobs = removeBlobs;
	}
}
