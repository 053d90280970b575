/*
 * Fetches up to 50 comments for one news item on a background thread and passes the raw response
 * body to a Handler. run builds the request URL and reads the whole UTF-8 body into a string. It
 * then posts that string in a message Bundle under "jsonString". Any exception instead sends an
 * empty message and is reported to the analytics tracker.
 */
package ua.com.tv24.news.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadComments extends Thread {
	private Integer newsId;
	private Integer previousId;
	
	private Handler handler;
	
	public LoadComments(Integer newsId, Handler handler, Integer previousId){
		super("LoadComments_"+newsId);
		this.newsId = newsId;
		this.previousId = previousId;
		this.handler = handler;
	}
	
	/**
	 * Both notify methods send messages with what 0, so a receiver can tell success only by the
	 * "jsonString" entry in the Bundle.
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
	
	@Override
	public void run() {
		HttpURLConnection connection = null;
		try{
		    // previousId is appended only when it is non-null, so the first page leaves it out;
		    // e.g. newsId 7 and previousId 120 give "...newsId=7&commentsCount=50&previousId=120".
		    URL url = new URL("http://news-portal.example/feed/retreiveNewsComments.do?newsId="+newsId+"&commentsCount="+50+(previousId == null ? "" : "&previousId="+previousId));

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			
			InputStream is = connection.getInputStream();			
			
		    
		    char[] buffer = new char[65536];		    
		    StringBuilder out = new StringBuilder();
		    Reader in = new InputStreamReader(is, "UTF-8");
		    int read;
		    // read returns -1 only at end of stream, so the loop appends every chunk until then
		    // and skips zero-length reads.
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
		catch(Exception ex){
			notifyOnError();
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
		}
		finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		
	}
	
}
