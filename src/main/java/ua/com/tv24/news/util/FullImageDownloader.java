package ua.com.tv24.news.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ua.com.tv24.news.db.metadata.BrandMetadata;

/**
 * Downloads one image in its own thread, started by the constructor. With a handler the Bitmap is
 * sent as parcelable "imgdata"; with a context the bytes are stored as DATA of the brand row whose
 * key is the image's img.
 */
public class FullImageDownloader extends Thread {
	private Handler handler;
	private ImageWithType image;
	private String link;
	private Context context;

	public FullImageDownloader(Handler handler, ImageWithType image) {
		super("FullImageDownloader");
		this.handler = handler;
		this.image = image;
		start();
	}

	public FullImageDownloader(ImageWithType image, String link, Context context) {
		super("FullImageDownloader");
		this.image = image;
		this.link = link;
		this.context = context;
		start();
	}

	/**
	 * After this call the downloaded image is not sent.
	 */
	public synchronized void removeHandler() {
		handler = null;
	}

	@Override
	public void run() {
		try {
			if (context == null) {
				byte[] data = download(image.getImg());
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				synchronized (this) {
					if (handler != null) {
						Bundle bundle = new Bundle();
						bundle.putParcelable("imgdata", bm);
						Message message = new Message();
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			} else {
				ContentValues values = new ContentValues();
				values.put(BrandMetadata.DATA, download(link));
				context.getContentResolver().update(BrandMetadata.CONTENT_URI, values, BrandMetadata.KEY + "=?",
						new String[] {image.getImg()});
			}
		} catch (Exception ex) {
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
		}
	}

	/**
	 * The bytes at the address.
	 */
	static byte[] download(String address) throws Exception {
		HttpURLConnection httpUrlConn = (HttpURLConnection) new URL(address).openConnection();
		httpUrlConn.setConnectTimeout(10000);
		httpUrlConn.setReadTimeout(10000);
		InputStream is = httpUrlConn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		is.close();
		return out.toByteArray();
	}
}
