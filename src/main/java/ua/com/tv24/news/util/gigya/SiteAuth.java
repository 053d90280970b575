/*
 * Builds the form that trades a signed-in user's signature for a site uuid and hands it, with the
 * handler and a fixed endpoint, to the CheckLogin constructor under the name "SiteAuth".
 */
package ua.com.tv24.news.util.gigya;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ua.com.tv24.news.util.CheckLogin;

/**
 * Trades the signed-in user's Gigya signature for a site uuid. The answer's text is sent as
 * "jsonString"; a failure sends an empty message 0.
 */
public class SiteAuth extends CheckLogin {

	public SiteAuth(Handler handler, String UID, String UIDSig, String signatureTimestamp, String loginProviderUID,
			Integer errorCode) {
		// form is static so it can build the list inside the super call, before any instance
		// exists.
		super("SiteAuth", handler, "http://news-portal.example/feed/siteAuth.do", form(UID, UIDSig, signatureTimestamp,
				loginProviderUID, errorCode));
	}

	private static List<NameValuePair> form(String UID, String UIDSig, String signatureTimestamp,
			String loginProviderUID, Integer errorCode) {
		// Five pairs in a fixed order, so the capacity matches exactly.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("UID", UID));
		nameValuePairs.add(new BasicNameValuePair("UIDSig", UIDSig));
		nameValuePairs.add(new BasicNameValuePair("signatureTimestamp", signatureTimestamp));
		nameValuePairs.add(new BasicNameValuePair("loginProviderUID", loginProviderUID));
		// String.valueOf on a null Integer yields the text "null", not an empty field.
		nameValuePairs.add(new BasicNameValuePair("errorCode", String.valueOf(errorCode)));
		return nameValuePairs;
	}
}
