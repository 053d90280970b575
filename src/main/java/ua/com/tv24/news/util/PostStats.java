/*
 * Reports one visit or goal event to a statistics endpoint as a single GET request on a background
 * thread. The constructors only store device, app and page details. run packs the non-null
 * version, OS, model and resolution into a numbered JSON custom-variable object. It then builds a
 * query with the site id, time parts, optional goal, referrer and title, and fires the request
 * without reading a body. Failures are swallowed and go to the analytics tracker unless
 * trackException was passed as false.
 */
package ua.com.tv24.news.util;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostStats extends Thread {	
	/**
	 * Public values that can be passed as target, which is sent in the idgoal parameter.
	 */
	public static final int TARGET_VIDEO = 1;
	public static final int TARGET_SHARE = 2;
	public static final int TARGET_COMMENT = 3;
	private static final int SITE_ID = 11;
	
	private String os;
	private String version;
	private String user;
	private String resolution;
	private String model;
	private Integer target;
	private String lang;
	private String urlref;
	private String title;
	private boolean trackException = true;
	
	public PostStats(String os, String user, String version, String resolution, String model, Integer target, String lang, String urlref, String title){
		super("PostStats");
		
		this.os = os;
		this.user = user;
		this.version = version;
		this.resolution = resolution;
		this.model = model;
		this.target = target;
		this.urlref = urlref;
		this.title = title;
	}
	
	public PostStats(String os, String user, String version, String resolution, String model, Integer target, String lang, String urlref, String title, boolean trackException){
		super("PostStats");
		
		this.os = os;
		this.user = user;
		this.version = version;
		this.resolution = resolution;
		this.model = model;
		this.target = target;
		this.urlref = urlref;
		this.title = title;
		this.trackException = trackException;
	} 
	
	@Override
	public void run() {
		try{
			// count numbers the JSON keys in the order fields are added, so keys stay consecutive
			// from "1" even when some fields are null; e.g. with only os and model set, the result
			// is {"1":["OS",os],"2":["model",model]}.
			int count = 0;
			JSONObject jmain = new JSONObject();
			if(version != null){
				count++;
				JSONArray jo = new JSONArray();
				jmain.put(String.valueOf(count), jo);
				jo.put("Version");
				jo.put(version);
			}
			if(os!= null){
				count++;
				JSONArray jo = new JSONArray();
				jmain.put(String.valueOf(count), jo);
				jo.put("OS");
				jo.put(os);
			}
			if(model!= null){
				count++;
				JSONArray jo = new JSONArray();
				jmain.put(String.valueOf(count), jo);
				jo.put("model");
				jo.put(model);
			}
			if(resolution!= null){
				count++;
				JSONArray jo = new JSONArray();
				jmain.put(String.valueOf(count), jo);
				jo.put("resolution");
				jo.put(resolution);
			}
			String customVar = jmain.toString();
			
			Date d = new Date();
			StringBuilder url = new StringBuilder("http://stats-portal.example/piwik.php");			
			url.append("?");
			// With no device fields set, the _cvar parameter is left out entirely rather than sent
			// as an empty object.
			if(count > 0){
				url.append("_cvar=");
				url.append(URLEncoder.encode(customVar, "utf-8"));
				url.append("&");
			}
			
			url.append("idsite=");
			url.append(SITE_ID);
			// rand is the current epoch time in milliseconds, so it changes on every call; h, m
			// and s are the local wall-clock hour, minute and second.
			url.append("&rand=");
			url.append(d.getTime());
			url.append("&h=");
			url.append(d.getHours());
			url.append("&m=");
			url.append(d.getMinutes());
			url.append("&s=");
			url.append(d.getSeconds());
			url.append("&rec=1&apiv=1");
			if(target != null){
				url.append("&idgoal=");
				url.append(target);
			}
			url.append("&_id=");
			url.append(Const.UNIQUE_ID);
			if(urlref != null){
				url.append("&urlref=");
				url.append(URLEncoder.encode(urlref, "utf-8"));
			}
			if(title != null){
				url.append("&action_name=");
				url.append(URLEncoder.encode(title, "utf-8"));
			}
			
			URL u = new URL(url.toString());
		    HttpURLConnection urlc = (HttpURLConnection) u.openConnection();
		    urlc.setConnectTimeout(3000);
		    urlc.setReadTimeout(3000);
		    // Asking for the response code is what actually sends the request; the message is read
		    // and the connection dropped without reading any body.
		    urlc.getResponseCode();
		    urlc.getResponseMessage();
		    urlc.disconnect();
		}
		catch(Exception ex){
			if(trackException){
				EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
			}
		}			
		
	}
}
