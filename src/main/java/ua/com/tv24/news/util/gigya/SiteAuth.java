package ua.com.tv24.news.util.gigya;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Trades the signed-in user's Gigya signature for a site uuid. The answer's text is sent as
 * "jsonString"; a failure sends an empty message 0.
 */
public class SiteAuth extends Thread {
	private Handler handler;
	private String UID;
	private String UIDSig;
	private String signatureTimestamp;
	private String loginProviderUID;
	private Integer errorCode;

	public SiteAuth(Handler handler, String UID, String UIDSig, String signatureTimestamp, String loginProviderUID,
			Integer errorCode) {
		super("SiteAuth");
		this.handler = handler;
		this.UID = UID;
		this.UIDSig = UIDSig;
		this.signatureTimestamp = signatureTimestamp;
		this.loginProviderUID = loginProviderUID;
		this.errorCode = errorCode;
	}

	private synchronized void notifyOnDownload(String jsonString) {
		if (handler != null) {
			Bundle bundle = new Bundle();
			bundle.putString("jsonString", jsonString);

			Message message = new Message();
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	private synchronized void notifyOnError() {
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void run() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpPost httpPost = new HttpPost("http://news-portal.example/feed/siteAuth.do");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("UID", UID));
		nameValuePairs.add(new BasicNameValuePair("UIDSig", UIDSig));
		nameValuePairs.add(new BasicNameValuePair("signatureTimestamp", signatureTimestamp));
		nameValuePairs.add(new BasicNameValuePair("loginProviderUID", loginProviderUID));
		nameValuePairs.add(new BasicNameValuePair("errorCode", String.valueOf(errorCode)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				notifyOnDownload(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
			} else {
				notifyOnError();
			}
		} catch (Exception ex) {
			notifyOnError();
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
		}
	}
}
