package ua.com.tv24.news.util.gigya;

import android.content.Context;

import com.gigya.socialize.android.GSAPI;

/**
 * The process' one sign-in API, the site uuid got from SiteAuth, and the flag that a sign-in is
 * under way.
 */
public class GSAPIHolder {
	private static GSAPI gsapi;
	private static String uuid;
	public static volatile boolean inProcess = false;

	public static GSAPI getGsapi() {
		return gsapi;
	}

	public static void initGsapi(Context context) {
		gsapi = new GSAPI(context.getApplicationContext());
	}

	public static String getUuid() {
		return uuid;
	}

	public static void setUuid(String uuid) {
		GSAPIHolder.uuid = uuid;
	}
}
