package ua.com.tv24.news.util;

/**
 * An image address with its kind: 0 a news image, 4 a brand image (img is then the brand key),
 * -1 the downloader's shutdown marker.
 */
public class ImageWithType {
	private String img;
	private int type;
	private int cmsId;
	private int position;

	public ImageWithType(String img, int type) {
		this.img = img;
		this.type = type;
	}

	public ImageWithType(String img, int type, int cmsId) {
		this(img, type);
		this.cmsId = cmsId;
	}

	public ImageWithType(String img, int type, int cmsId, int position) {
		this(img, type, cmsId);
		this.position = position;
	}

	public String getImg() {
		return img;
	}

	public int getType() {
		return type;
	}
}
