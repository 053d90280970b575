/*
 * Downloads a single news item by id, parses the XML feed, inserts the first item into the local
 * newsitem table and tells a Handler how it went. run calls retreiveDensity, requestData,
 * parseFeed and updateDB in that order on whatever thread runs it. Each outcome posts a message
 * with the newsId in its Bundle: what 1 on success, and what 0 when any step throws.
 */
package ua.com.tv24.news.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HeaderElement;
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
import org.xml.sax.InputSource;

import ua.com.tv24.news.db.provider.DatabaseHelper;
import ua.com.tv24.news.util.xml.SaxFeedParser;
import ua.com.tv24.news.util.xml.pojo.Feed;
import ua.com.tv24.news.util.xml.pojo.NewsItem;

/**
 * Задача считывания данных с сервера
 */
public class SingleNewsLoader implements Runnable {
	private Handler loadHandler;
	private Context context;
	private String newsId;

	public SingleNewsLoader(Handler loadHandler, Context context, String newsId) {
		this.loadHandler = loadHandler;
		this.context = context;
		this.newsId = newsId;
	}

	@Override
	public void run() {
		try {
			// The screen density decides whether the server is asked for "high" or "normal"
			// resolution content.
			int density = retreiveDensity(context);
			InputStream is = requestData(newsId, density);
			Feed feed;
			// The nested try closes the network stream even if the SAX parse throws; the outer
			// catch then reports the failure.
			try {
				feed = parseFeed(is);
			} finally {
				is.close();
			}
			updateDB(context, feed);			

			if (loadHandler != null) {
				Bundle data = new Bundle();
				data.putString("newsId", newsId);
				Message m = new Message();
				m.setData(data);
				m.what = 1;
				loadHandler.sendMessage(m);
			}
		} catch (Exception e) {
			if (loadHandler != null) {
				Bundle data = new Bundle();
				data.putString("newsId", newsId);				
				Message m = new Message();
				m.setData(data);
				m.what = 0;
				loadHandler.sendMessage(m);
			}
		}

	}

	private void updateDB(Context cont, Feed feed) throws Exception {
		// An empty or missing list is not an error: nothing is inserted, and run still reports
		// success with what 1.
		if (feed.getNewsList() == null || feed.getNewsList().isEmpty()){
			return;
		}
		
        // Only the first item of the feed is stored; any further items are ignored.
        NewsItem newsItem = feed.getNewsList().get(0);

        ContentValues values = new ContentValues();

        // This loader always sets the flag to 1 for the rows it writes.
        values.put("isLoadedFromNewsLink", 1);
		
        values.put("cmsId", newsItem.getId().trim());
        values.put("webId", newsItem.getWebId().trim());
        // The name, last comment and comment user are HTML-unescaped, e.g. "&amp;" becomes "&";
        // the summary and other fields keep their entities.
        values.put("name", StringEscapeUtils.unescapeHtml(newsItem.getName().trim()));
        values.put("summary", newsItem.getSummary().trim());
        values.put("pubTime", newsItem.getPubTime().trim());
        values.put("img", newsItem.getPhoto1().trim());
        values.put("time", newsItem.getTime().trim());
        // Video is recorded only when both paths hold non-blank text. If either path is missing,
        // both columns are written as null and haveVideo is 0.
        if(newsItem.getFullVideoPath() != null && newsItem.getFullVideoPath().trim().length() > 0 &&
        		newsItem.getMobileVideoPath() != null && newsItem.getMobileVideoPath().trim().length() > 0){        	
        	values.put("fullVideoPath", newsItem.getFullVideoPath().trim());
        	values.put("mobileVideoPath", newsItem.getMobileVideoPath().trim());
        	values.put("haveVideo", 1);
        }
        else{
        	values.putNull("fullVideoPath");
        	values.putNull("mobileVideoPath");
        	values.put("haveVideo", 0);
        }
        // isPhotoNews and haveComments are 1/0 flags set by whether imagesData and lastComment
        // hold non-blank text.
        if(newsItem.getImagesData() != null && newsItem.getImagesData().trim().length() > 0){
        	values.put("isPhotoNews", 1);
        }
        else{
        	values.put("isPhotoNews", 0);        	
        }
        if(newsItem.getLastComment() != null && newsItem.getLastComment().trim().length() > 0){
        	values.put("haveComments", 1);
        }
        else{
        	values.put("haveComments", 0);
        }
        values.put("commentsCount", newsItem.getCommentsCount() != null ? newsItem.getCommentsCount().trim() : null);
        values.put("lastComment", newsItem.getLastComment() != null ? StringEscapeUtils.unescapeHtml(newsItem.getLastComment().trim()) : null);
        values.put("commentUser", newsItem.getCommentUser()!= null ? StringEscapeUtils.unescapeHtml(newsItem.getCommentUser().trim()) : null);
        values.put("commentTime", newsItem.getCommentTime() != null ? newsItem.getCommentTime().trim() : null);
        values.put("bigImage", newsItem.getPhoto2().trim());
        // imagesData is left out of the row when it is null, but a blank string is still stored
        // even though isPhotoNews is then 0.
        if(newsItem.getImagesData() != null){
        	values.put("imagesData", newsItem.getImagesData().trim());
        }        

		// A new helper and database are opened for each call and closed after the single insert.
		// "name" is the null-column hack that SQLiteDatabase.insert needs for an empty row, and
		// insert reports failure by returning -1 rather than throwing.
		DatabaseHelper mOpenHelper = new DatabaseHelper(cont);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.insert("newsitem", "name", values);
        db.close();		
	}

	private Feed parseFeed(InputStream is) {
		return new SaxFeedParser(new InputSource(is)).parse();
	}

	/**
	 * Posts the newsId and a resolution hint as a UTF-8 form. It returns the open response stream
	 * only after the status and headers pass, and the caller must close that stream.
	 */
	private InputStream requestData(String newsId, int density) throws Exception {

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // wait up to 10 sec for a connection
		HttpConnectionParams.setSoTimeout(httpParams, 10000); // and up to 10 sec for each read
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		
		HttpPost httpPost = new HttpPost("http://news-portal.example/feed/androidSingleNews2.do");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("newsId", newsId));
		// DENSITY_MEDIUM is 160 dpi, so a 240 dpi screen asks for "high" while a 120 dpi screen
		// asks for "normal".
		nameValuePairs.add(new BasicNameValuePair("resolution", density >= DisplayMetrics.DENSITY_MEDIUM ? "high" : "normal"));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		form.setContentEncoding("UTF-8");
		
		httpPost.setEntity(form);
		HttpResponse httpResponse = httpClient.execute(httpPost);
		
		// A status other than 200 throws, and run turns that into a message with what 0.
		if(httpResponse.getStatusLine().getStatusCode() != 200){
			throw new Exception("Wrong status code - " + httpResponse.getStatusLine().getStatusCode());
		}		
		
		String contentType = null;
		String charset = null;
		
		HeaderElement[] headerElements = httpResponse.getEntity().getContentType().getElements();
		if(headerElements.length > 0){
			HeaderElement element = headerElements[0];
			contentType = element.getName();
			
			NameValuePair nvPair = element.getParameterByName("charset");
			if(nvPair != null) charset = nvPair.getValue();
		}
		
		// contains accepts "text/xml" anywhere in the type, but the charset must be utf-8 ignoring
		// case; e.g. "text/xml; charset=windows-1251" is rejected.
		if(contentType != null && contentType.contains("text/xml") &&
				charset != null && charset.equalsIgnoreCase("utf-8")){
			
			return httpResponse.getEntity().getContent();	
		}
		else{
			throw new Exception("Wrong contentType or charset");
		}
		
	}
	
	/**
	 * Reads densityDpi of the default display through the window service.
	 */
	private int retreiveDensity(Context cont) {
		WindowManager wm = (WindowManager) cont.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}
}
