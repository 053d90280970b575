/*
 * Holds one news entry of the feed. Every field, counts and times included, is a String, so
 * nothing here parses or checks a value; whoever reads it must convert it. The accessors are plain
 * get and set pairs, apart from commentTimeString.
 */
package ua.com.tv24.news.util.xml.pojo;

public class NewsItem {
	/**
	 * id and webId are separate fields; nothing in this class ties one to the other.
	 */
	private String id;
	private String webId;
	private String categoryId;
	private String name;
	private String summary;
	/**
	 * pubTime and time are both free text, with no format enforced here.
	 */
	private String pubTime;
	/**
	 * Two independent image slots; either may be null.
	 */
	private String photo1;
	private String photo2;
	/**
	 * Two video paths are kept side by side; nothing here picks between them.
	 */
	private String fullVideoPath;
	private String mobileVideoPath;
	private String time;
	/**
	 * A count held as text, so a caller must parse it before doing arithmetic.
	 */
	private String commentsCount;
	/**
	 * lastComment, commentUser and commentTime are single strings, so they hold one comment's
	 * text, author and time, not a list.
	 */
	private String lastComment;
	private String commentUser;
	private String commentTime;
	private String commentTimeString;
	/**
	 * A single string, not a collection.
	 */
	private String imagesData;
	private String tags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWebId() {
		return webId;
	}

	public void setWebId(String webId) {
		this.webId = webId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public String getPhoto1() {
		return photo1;
	}

	public void setPhoto1(String photo1) {
		this.photo1 = photo1;
	}

	public String getPhoto2() {
		return photo2;
	}

	public void setPhoto2(String photo2) {
		this.photo2 = photo2;
	}

	public String getFullVideoPath() {
		return fullVideoPath;
	}

	public void setFullVideoPath(String fullVideoPath) {
		this.fullVideoPath = fullVideoPath;
	}

	public String getMobileVideoPath() {
		return mobileVideoPath;
	}

	public void setMobileVideoPath(String mobileVideoPath) {
		this.mobileVideoPath = mobileVideoPath;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(String commentsCount) {
		this.commentsCount = commentsCount;
	}

	public String getLastComment() {
		return lastComment;
	}

	public void setLastComment(String lastComment) {
		this.lastComment = lastComment;
	}

	public String getCommentUser() {
		return commentUser;
	}

	public void setCommentUser(String commentUser) {
		this.commentUser = commentUser;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public void setCommentTimeString(String commentTimeString) {
		this.commentTimeString = commentTimeString;
	}

	public String getImagesData() {
		return imagesData;
	}

	public void setImagesData(String imagesData) {
		this.imagesData = imagesData;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
