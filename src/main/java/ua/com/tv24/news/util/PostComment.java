/*
 * Posts a user's comment for a news item as a form-encoded POST on a background thread and reports
 * the outcome to a Handler. run sends the text both plain and Base64-encoded, together with a uuid
 * from GSAPIHolder and a comments count of 50. The response body is delivered as a "jsonString"
 * Bundle entry only when the status is 200 and the first Content-Type element is JSON with a UTF-8
 * charset. A wrong status, a wrong content type or charset, or an exception sends an empty message
 * instead.
 */
package ua.com.tv24.news.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.iharder.Base64;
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

import ua.com.tv24.news.util.gigya.GSAPIHolder;

public class PostComment extends Thread {
	private Integer newsId;
	private String commentSummary;
	private Handler handler;

	/**
	 * Both this and notifyOnError send messages with what 0, so a receiver tells success apart
	 * only by the Bundle's "jsonString" entry.
	 */
	private synchronized void notifyOnDownload(String jsonString){
		if(handler != null){
			Bundle bundle = new Bundle();			
			bundle.putString("jsonString", jsonString);
	
			Message message = new Message();
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	private synchronized void notifyOnError(){
		if(handler != null){
			handler.sendEmptyMessage(0);
		}
	}	
	
	public PostComment(Integer newsId, String commentSummary, Handler handler){
		super("PostComment"+newsId);
		this.newsId = newsId;
		this.commentSummary = commentSummary;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		HttpParams httpParams = new BasicHttpParams();
		// Ten seconds each for connecting and for every socket read.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		
		HttpPost httpPost = new HttpPost("http://news-portal.example/feed/postComment.do");		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("newsId", newsId.toString()));
		nameValuePairs.add(new BasicNameValuePair("commentSummary", commentSummary));
		nameValuePairs.add(new BasicNameValuePair("commentsCount", String.valueOf(50)));
		nameValuePairs.add(new BasicNameValuePair("base64commentSummary", Base64.encodeBytes(commentSummary.getBytes())));
		nameValuePairs.add(new BasicNameValuePair("uuid", GSAPIHolder.getUuid()));
		    
		try{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				
				String contentType = null;
				String charset = null;
				
				// Only the first Content-Type element is inspected; for "application/json;
				// charset=UTF-8" contentType becomes "application/json" and charset becomes
				// "UTF-8".
				HeaderElement[] headerElements = httpResponse.getEntity().getContentType().getElements();
				if(headerElements.length > 0){
					HeaderElement element = headerElements[0];
					contentType = element.getName();
					
					NameValuePair nvPair = element.getParameterByName("charset");
					if(nvPair != null) charset = nvPair.getValue();
				}
				
				// endsWith accepts the JSON type after any prefix, and the charset check ignores
				// case, so both "UTF-8" and "utf-8" pass.
				if(contentType != null && contentType.endsWith("application/json") &&
						charset != null && charset.equalsIgnoreCase("utf-8")){
					
					InputStream is = httpResponse.getEntity().getContent();			
					
				    
				    char[] buffer = new char[65536];		    
				    StringBuilder out = new StringBuilder();
				    Reader in = new InputStreamReader(is, "UTF-8");
				    int read;
				    do {
				      read = in.read(buffer, 0, buffer.length);
				      if (read>0) {
				        out.append(buffer, 0, read);
				      }
				    } while (read>=0);
	
					in.close();
					is.close();
					
					notifyOnDownload(out.toString());
				}
				else{
					notifyOnError();	
				}
			}
			else{
				notifyOnError();
			}
		}catch(Exception ex){
			notifyOnError();
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
		}finally{
			// Shutting down the connection manager releases the client's connections on every path
			// out of run.
			httpClient.getConnectionManager().shutdown();
		}
	}

}
