/*
 * Holds one brand entry: its key, link, timestamp, uri and raw image bytes, through plain
 * accessors that do no checks.
 */
package ua.com.tv24.news.util.xml.pojo;

public class Brand {
	private String key;
	private String link;
	private String timestamp;
	private String uri;
	/**
	 * The setter keeps the caller's array itself, so later writes to that array show through here.
	 */
	private byte[] imgData;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public byte[] getImgData() {
		return imgData;
	}

	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}
}
