/*
 * Background thread that goes through the given categories in order, fetching both icon images for
 * each before moving on. Each finished icon enters the static iconsCache before its message goes
 * out, so a handler reacting to the "id" can read it from the cache at once. The static running
 * flag is true for the whole of run and reset in finally, even if the loop throws; callers check
 * it through isRunning.
 */
package ua.com.tv24.news.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads both icons of each category, puts the icon in iconsCache and sends its cmsId as "id".
 * An icon that fails to download stays null.
 */
public class CategoryIconsDownloader extends Thread {
	public static Map<Integer, CategoryIcon> iconsCache = new ConcurrentHashMap<Integer, CategoryIcon>();
	/**
	 * Volatile, so other threads calling isRunning see the value written by the downloader thread.
	 */
	private static volatile boolean running = false;

	private Handler handler;
	private List<CategoryIcon> icons;

	public CategoryIconsDownloader(Handler handler, List<CategoryIcon> icons) {
		super("CategoryIconsDownloader");
		this.handler = handler;
		this.icons = icons;
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		running = true;
		try {
			for (CategoryIcon icon : icons) {
				icon.setActiveIcon(download(icon.activePath));
				icon.setInactiveIcon(download(icon.inactivePath));
				iconsCache.put(icon.getCmsId(), icon);
				// Without a handler the icons are still cached; only the notifications are
				// skipped.
				if (handler != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("id", icon.getCmsId());
					Message message = new Message();
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		} finally {
			running = false;
		}
	}

	/**
	 * Reports any download exception to the tracker and returns null, so one failed image does not
	 * stop the loop.
	 */
	private byte[] download(String path) {
		try {
			return FullImageDownloader.download(path);
		} catch (Exception ex) {
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
			return null;
		}
	}

	public static class CategoryIcon {
		private Integer cmsId;
		private String activePath;
		private String inactivePath;
		private byte[] activeIcon;
		private byte[] inactiveIcon;

		public CategoryIcon(Integer cmsId, String activePath, String inactivePath) {
			this.cmsId = cmsId;
			this.activePath = activePath;
			this.inactivePath = inactivePath;
		}

		public Integer getCmsId() {
			return cmsId;
		}

		public byte[] getActiveIcon() {
			return activeIcon;
		}

		public void setActiveIcon(byte[] activeIcon) {
			this.activeIcon = activeIcon;
		}

		public byte[] getInactiveIcon() {
			return inactiveIcon;
		}

		public void setInactiveIcon(byte[] inactiveIcon) {
			this.inactiveIcon = inactiveIcon;
		}
	}
}
