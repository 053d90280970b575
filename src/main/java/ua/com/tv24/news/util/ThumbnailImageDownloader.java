/*
 * Downloads thumbnail bitmaps one at a time on a single lazily created background thread and keeps
 * them in a shared in-memory cache. Callers enqueue ImageWithType items. run takes each item,
 * skips URLs that are already cached or have already failed, decodes the image and caches it. It
 * then posts the URL under "key" to the current screen's Handler. shutDown clears both maps, drops
 * the singleton and enqueues a type -1 marker that ends the loop, after which getInstance creates
 * and starts a new thread.
 */
package ua.com.tv24.news.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailImageDownloader extends Thread {    	
	/**
	 * run and shutDown reset this to null, so the next getInstance call creates a fresh thread.
	 */
	private static ThumbnailImageDownloader instance = null;

    /**
     * Because this field is static, the last handler set receives every notification.
     */
    private static Handler currentScreenHandler;
    
    private static final int MAX_CACHE_ENTRIES = 150;
    
    // LRU cache: access-ordered map that drops the eldest entry once full
    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(
        new LinkedHashMap<String, Bitmap>(MAX_CACHE_ENTRIES+1, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			   return size() > MAX_CACHE_ENTRIES;
		   }
        });

    /**
     * URLs whose download threw an IOException; the map acts as a set, so those URLs are skipped
     * until shutDown clears it.
     */
    private static final ConcurrentHashMap<String, Integer> failed = new ConcurrentHashMap<String, Integer>();

    private BlockingQueue<ImageWithType> queue = new LinkedBlockingQueue<ImageWithType>();
    
    private volatile boolean terminated = false;
    private volatile boolean shuttingDown = false;
    
    /**
     * The constructor starts the thread at once, so creating the instance is enough to begin
     * consuming the queue.
     */
    private ThumbnailImageDownloader(){
    	setName("ThumbnailImageDownloader");
    	start();
    }
    
    public synchronized void setCurrentScreenHandler(Handler currentScreenHandler){
    	ThumbnailImageDownloader.currentScreenHandler = currentScreenHandler;
    }
    
    public Map<String, Bitmap> getCache(){
    	return cache;
    }
    
    public static ThumbnailImageDownloader getInstance(){    	
    	if(instance == null){
    		instance = new ThumbnailImageDownloader();
    	}
    	return instance;
    }
    
    @SuppressWarnings("all")
	public void run() {  
        try {
    		while (queue != null && cache != null && failed != null) {    
    			ImageWithType currItem = queue.take();
    			// type -1 is the shutdown marker
    			if(currItem.getType() == -1){
    				break;
    			}
	    		try {
	    			// A URL that is already cached or has already failed is dropped without
	    			// sending any message to the handler.
	    			if(!cache.containsKey(currItem.getImg()) && !failed.containsKey(currItem.getImg())){
			            URL url = new URL(currItem.getImg());
			            HttpURLConnection httpUrlConn = (HttpURLConnection)url.openConnection();
			            httpUrlConn.setConnectTimeout(10000); 
			            httpUrlConn.setReadTimeout(10000);
			            InputStream is = httpUrlConn.getInputStream();
			            Bitmap bm = BitmapFactory.decodeStream(is);
			            is.close();
			            
			            // A null bitmap, as BitmapFactory returns for data it cannot decode, is
			            // neither cached nor marked failed, yet the handler is still notified.
			            if(cache != null && currItem != null && currItem.getImg() != null && bm != null){
			            	cache.put(currItem.getImg(), bm);
			        	}
			            
			            synchronized(this){
			                if (currentScreenHandler!= null){
			                	Bundle bundle = new Bundle();
								bundle.putString("key", currItem.getImg());
					            Message message = new Message();
					            message.setData(bundle);
					            currentScreenHandler.sendMessage(message);
			                }
			            }
			            
			            // Waits 100 ms between downloads.
			            sleep(100);
	    			}
	    		}
	    		catch(IOException ex){
	    			if(failed != null){
	    				failed.put(currItem.getImg(), 1);
	    			}
	    			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
	    			sleep(100);
	    		}    		
    		}
        } 
        catch (InterruptedException ie) {
        }
        finally{
        	terminated = true;
        	// This check keeps a thread that ends after a newer instance exists from clearing that
        	// newer singleton.
        	if(instance == this){
        		instance = null;
        	}
        }
         
    }
    
    public void putImageToDownloadQueue(ImageWithType image) {
    	// After shutDown, or once the loop has ended, images are ignored without any error.
    	if(!shuttingDown && !terminated && queue != null){
    		try {
				queue.put(image);
			} catch (InterruptedException iex) {
				iex.printStackTrace();
				Thread.currentThread().interrupt();
				throw new RuntimeException("Unexpected interruption");
			}
    	}
    }
    
    public void shutDown(){
    	shuttingDown = true;
    
    	try{
    		if(cache != null){
    			cache.clear();    		   
    		}
    		if(failed != null){
    			failed.clear();
    		}     		

    		instance = null;
    		
    		if(queue != null){
    			// The marker goes behind the items already queued, so those are still fetched
    			// before the loop breaks.
    			queue.put(new ImageWithType(null, -1));
    		}
    	}
    	catch(InterruptedException ex){
    		//nop
    	}
    }
   
}
