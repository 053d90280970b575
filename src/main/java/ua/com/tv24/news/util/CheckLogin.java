/*
 * Background thread that posts a URL-encoded form and passes the result to a Handler. The public
 * constructor builds a one-field "uuid" form for the check-login address, while the protected
 * constructor lets subclasses post another form to another url with the same reply handling. run
 * uses Apache HttpClient with 10-second connect and read timeouts and treats any status other than
 * 200 the same as an exception. In every case it shuts the connection manager down in finally.
 */
package ua.com.tv24.news.util;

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

import ua.com.tv24.news.util.gigya.GSAPIHolder;

/**
 * Asks the server whether the stored uuid is still signed in. The answer's text is sent as
 * "jsonString"; a failure sends an empty message 0.
 */
public class CheckLogin extends Thread {
	private Handler handler;
	private String url;
	private List<NameValuePair> nameValuePairs;

	public CheckLogin(Handler handler) {
		// The list is created with room for the single "uuid" pair added below.
		this("CheckLogin", handler, "http://news-portal.example/feed/checkLogin.do",
				new ArrayList<NameValuePair>(1));
		// The uuid is read when the thread object is built, not when it runs.
		nameValuePairs.add(new BasicNameValuePair("uuid", GSAPIHolder.getUuid()));
	}

	/**
	 * Posts the given form to url, answering as described above.
	 */
	protected CheckLogin(String name, Handler handler, String url, List<NameValuePair> nameValuePairs) {
		super(name);
		this.handler = handler;
		this.url = url;
		this.nameValuePairs = nameValuePairs;
	}

	/**
	 * Both notify methods do nothing when the handler is null.
	 */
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
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpPost httpPost = new HttpPost(url);
		try {
			// The form and the reply are both encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				notifyOnDownload(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
			} else {
				notifyOnError();
			}
		} catch (Exception ex) {
			// The handler hears of the failure before the exception is sent to analytics.
			notifyOnError();
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
