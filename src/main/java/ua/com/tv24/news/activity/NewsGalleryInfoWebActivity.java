/*
 * Displays one photo-gallery news item read from the content-provider row named by the intent's
 * data URI: header, date, an HTML summary in a WebView, the latest comment, a grid of thumbnails
 * and an optional video button. onCreate reads the row once, builds the GalleryImage array from
 * the imagesData JSON and hands it to GalleryAdapter, which draws thumbnails from the shared
 * ThumbnailImageDownloader cache and leaves tagged placeholders that imgHandler fills when
 * downloads arrive. Tapping a thumbnail opens a full-screen overlay whose large image a
 * FullImageDownloader delivers to messageHandler, and horizontal flings move currentImageIndex
 * through the array. Links to other news inside the summary go through showLinkedNews, which opens
 * a stored item or starts a SingleNewsLoader and retries once from linkedNewsLoadHandler. onPause
 * detaches every downloader and the thumbnail handler; onResume restarts an unfinished header
 * download and re-reads the comment columns.
 */
package ua.com.tv24.news.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.AbstractShare;
import ua.com.tv24.news.util.AlertUtil;
import ua.com.tv24.news.util.ExpandableHeightGridView;
import ua.com.tv24.news.util.FullImageDownloader;
import ua.com.tv24.news.util.ImageWithType;
import ua.com.tv24.news.util.PatternUtils;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.SingleNewsLoader;
import ua.com.tv24.news.util.ThumbnailImageDownloader;
import ua.com.tv24.news.util.ga.GAStatsCreator;

public class NewsGalleryInfoWebActivity extends AbstractShare {
	/**
	 * Static, so every instance shares one downloader and its cache; onResume fetches the instance
	 * again and registers imgHandler on it.
	 */
	private static ThumbnailImageDownloader tid = ThumbnailImageDownloader.getInstance();
	/**
	 * Downloader for the full-screen image; non-null only while a download is pending, and
	 * detached before a new one starts so a stale bitmap cannot arrive.
	 */
	private FullImageDownloader fid = null;
	/**
	 * Downloader for the header image at imgLink; messageHandlerUp clears both it and imgLink once
	 * the image is delivered.
	 */
	private FullImageDownloader fidUp = null;
	/**
	 * Summary HTML with style attributes removed, kept so onConfigurationChanged can load it
	 * again.
	 */
	private String newsHtml;
	/**
	 * Midnight at the start of the day the activity was created; any time after it is shown as a
	 * time of day instead of a date.
	 */
	private Date today;
	private Integer cmsId = null;
	private String siteId = null;
	private String imgLink = null;
	/**
	 * Directory prefix of the thumbnail link up to and including its last '/', e.g. "a/b/c.jpg"
	 * gives "a/b/"; bigBase is the same for the big image, and a full-size link is a thumbnail
	 * link with thumbBase replaced by bigBase.
	 */
	private String thumbBase;
	private String bigBase;
	private boolean haveVideo = false;
	/**
	 * Index into images of the picture shown in the full-screen overlay.
	 */
	private int currentImageIndex = 0;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
    boolean fullScreen = false;
    /**
     * Guards the two-step WebView load so onPageFinished swaps in the news HTML only once per
     * load.
     */
    boolean textLoadFinished = false;
    /**
     * True while a SingleNewsLoader runs; link taps in the summary are swallowed until
     * linkedNewsLoadHandler resets it.
     */
    boolean linkedNewsIsLoading = false;
    
	private DateFormat timeDf = new SimpleDateFormat("HH:mm");
	private DateFormat dateDf = new SimpleDateFormat("dd.MM.yy");
	private DateFormat commentDateDf = new SimpleDateFormat("HH:mm, dd.MM.yy");
	
	/**
	 * One gallery entry: its index in the images array, the news cmsId, the thumbnail link and the
	 * caption from the JSON.
	 */
	private static final class GalleryImage {
		private int position;
		private int newsCmsId;
		private String link;
		private String text;
		public GalleryImage(int position, int newsCmsId, String link,
				String text) {
			super();
			this.position = position;
			this.newsCmsId = newsCmsId;
			this.link = link;
			this.text = text;
		}
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
		public int getNewsCmsId() {
			return newsCmsId;
		}
		public void setNewsCmsId(int newsCmsId) {
			this.newsCmsId = newsCmsId;
		}
		public String getLink() {
			return link;
		}
		public void setLink(String link) {
			this.link = link;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
	}
	
	/**
	 * Filled in onCreate; an empty array when parsing fails and null when the row was not found,
	 * which getCount treats as zero items.
	 */
	private GalleryImage[] images;
	
	private final class GalleryAdapter extends BaseAdapter{
		
		private Context context;
		
		public GalleryAdapter(Context c) {
			this.context = c;
		}
		
		@Override
		public int getCount() {
			return images != null ? images.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return images[position];
		}

		@Override
		public long getItemId(int position) {
			// The stored position equals the array index as onCreate builds it, so ids match
			// positions.
			return images[position].getPosition();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image, null);
			ImageView imageView = (ImageView)v.findViewById(R.id.galImage);
			String uriString = ((GalleryImage) getItem(position)).getLink();
			// A cached bitmap is shown directly and the tag cleared so imgHandler will not match
			// this view; a missing or null entry shows the placeholder, queues the link for
			// download and tags the view with the link so imgHandler can find it by
			// findViewWithTag.
			if (tid.getCache()!=null && tid.getCache().containsKey(uriString)) {
				Bitmap bm = tid.getCache().get(uriString);
				if (bm!=null) {
					imageView.setImageBitmap(tid.getCache().get(uriString));
					imageView.setTag(null);
				} else {
					imageView.setImageResource(R.drawable.no_photo_small);
					tid.putImageToDownloadQueue(new ImageWithType(uriString, 0));
					imageView.setTag(uriString);
				}
			} else {
				imageView.setImageResource(R.drawable.no_photo_small);
				tid.putImageToDownloadQueue(new ImageWithType(uriString, 0));
				imageView.setTag(uriString);
			}
			return v;
		}
	}
    
	/**
	 * Looks up the news by webId, newest first, and opens the first match: the gallery action when
	 * its imagesData is non-empty, else the plain news action, with extraNews set so the opened
	 * screen empties its back-button text. On a miss, a call from the load handler shows the
	 * no-connection alert instead of loading again, while any other call starts a SingleNewsLoader
	 * thread whose result comes back through linkedNewsLoadHandler.
	 */
	final void showLinkedNews(String newsId, boolean fromLoadHandler) {
		Cursor cursor = getContentResolver().query(
				NewsItemMetadata.CONTENT_URI, 
				null,
				"webId=?",
				new String[]{newsId},
				"pubTime desc");
		boolean found = false;
		if (cursor.moveToFirst()) {
			found = true;
			boolean photoNews = false;
			int id = 0;
			int ind = cursor.getColumnIndex("_id");
			if (ind != -1) {
				id = cursor.getInt(ind);
			}
			ind = cursor.getColumnIndex("imagesData");
			if (ind != -1) {
				String val = cursor.getString(ind);
				if (val != null && val.length() > 0) {
					photoNews = true;
				}
			}
			// The id stays 0 when the cursor has no _id column.
			Uri uri = Uri.withAppendedPath(NewsItemMetadata.CONTENT_URI, String.valueOf(id));
			Intent intent;
			if (photoNews) {
				intent = new Intent("com.tv24.news.action.NewsGalleryInfo", uri);
			} else {
				intent = new Intent("com.tv24.news.action.NewsInfo", uri);
			}
			intent.putExtra("extraNews", true);
			startActivity(intent);
		}
		if (!found) {
			if (fromLoadHandler) {
				AlertDialog alertDialog = AlertUtil.createNoConnectionAlert(NewsGalleryInfoWebActivity.this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
					  
							}
						}
				);
				alertDialog.show();
			} else {
                linkedNewsIsLoading = true;
				SingleNewsLoader snl = new SingleNewsLoader(linkedNewsLoadHandler, this.getApplicationContext(), newsId);
				Thread t = new Thread(snl);
				t.start();
			}
		}
		cursor.close();
	}
	
	/**
	 * The background step substitutes the unescaped summary into the {1} placeholder of the
	 * htmlTemplate string and finds the WebView; the UI step installs the link-handling client and
	 * starts the load. Each call repeats the whole sequence, which is how a configuration change
	 * redraws the text.
	 */
	private void loadNewsContentInAsyncTask(String html) {
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>(){
			String mimeType, encoding, html;
	        WebView newsInfoSummaryWeb;
			
			@Override
			protected Void doInBackground(String... params) {
				mimeType ="text/html";
				encoding ="utf-8";
		
				html = getResources().getString(R.string.htmlTemplate).replace("{1}", PatternUtils.unescape_perl_string(params[0]));
				
				newsInfoSummaryWeb = (WebView)findViewById(R.id.newsInfoSummaryWeb);
		        
				return null;
			}
			
			@Override
			protected void onPostExecute(Void arg) {
                // Reset so the next finished page, the empty asset, triggers loading the real
                // HTML; that page then finishes with the flag already set and is left as is.
                textLoadFinished = false;
				// An empty page is loaded first; the news HTML is loaded once it has finished
				if (newsInfoSummaryWeb!=null){
					newsInfoSummaryWeb.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Host and path are compared in lower case on both sides; for a match
							// the objectId value runs from just past "objectId=" (9 characters) to
							// the next '&' or the end, e.g. "...?objectId=123&p=1" gives "123".
							if (url.toLowerCase().contains("newsportal.example/home/showSingleNews".toLowerCase()) ||
								url.toLowerCase().contains("newsportal.example:80/home/showSingleNews".toLowerCase()) ) {
								int paramStart = url.indexOf("objectId=");
								if (paramStart >= 0) {
									int andStart = url.indexOf("&", paramStart);
									String objectId;
									if (andStart >= 0) {
										objectId = url.substring(paramStart+9, andStart);
									} else {
										objectId = url.substring(paramStart+9);
									}
                                    if (!linkedNewsIsLoading)
									    showLinkedNews(objectId, false);
									// True is returned even while a load is already running, so
									// the WebView never navigates to the news link itself.
									return true;
								}
							}
							// Every other link, and a matching link without objectId, is handed to
							// whatever app handles ACTION_VIEW.
							Uri uri = Uri.parse(url);
							Intent intent =new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return true;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							if (!textLoadFinished) {
								textLoadFinished = true;
								// The site base URL lets relative links and images in the summary
								// resolve against the portal.
								view.loadDataWithBaseURL("http://newsportal.example/", html, mimeType, encoding, "");
							}
						}
						
					});

					newsInfoSummaryWeb.loadUrl("file:///android_asset/empty.html");
				}
			}
		};
		task.execute(html);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newsHtml != null) {
			loadNewsContentInAsyncTask(newsHtml);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only hour, minute and second are zeroed, so today keeps the current millisecond value.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		today = c.getTime();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_gallery_html_info);
        // extraNews is set by showLinkedNews when this screen is opened from a link inside another
        // news item.
        if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("extraNews", false)) {
            Button b = (Button)findViewById(R.id.backButton);
            b.setText(R.string.backButtonTextEmpty);
        }
		setCustomFonts();
		final Cursor cur = getContentResolver().query(
				getIntent().getData(), 
				null, 
				null,
				null, 
				null);
		TextView newsInfoHeader = (TextView)findViewById(R.id.newsInfoHeader);
		TextView newsInfoDate = (TextView)findViewById(R.id.newsInfoDate);
		if (cur.moveToFirst()) {
			int ind = cur.getColumnIndex("name");
			String val;
			if (ind != -1) {
				val = cur.getString(ind);
				if (val != null && val.length()>0) {
					newsInfoHeader.setText(val);
				}
			}
			ind = cur.getColumnIndex("webId");
			if (ind != -1) {
				val = cur.getString(ind);
				if (val != null && val.length() > 0) {
					siteId = val;
				}
			}
			ind = cur.getColumnIndex("pubTime");
			Long longVal;
			if (ind != -1) {
				longVal = cur.getLong(ind);
				if (longVal != null && longVal > 0) {
					Date newsPubDate = new Date(longVal);
					// A pubTime after midnight shows "HH:mm" followed by the today string;
					// anything earlier shows "dd.MM.yy".
					if (today.before(newsPubDate)) {
						newsInfoDate.setText(this.timeDf.format(newsPubDate) + getResources().getString(R.string.today));
					} else {
						newsInfoDate.setText(dateDf.format(newsPubDate));
					}
				}
			}
			ind = cur.getColumnIndex("summary");
			if (ind != -1) {
				val = cur.getString(ind);
				if (val != null && val.length() > 0) {
					// The reluctant match stops each style attribute at its first closing quote,
					// e.g. <p style="a:b">x becomes <p >x.
					newsHtml = val.trim().replaceAll("style=\".{0,}?\"", "");
					loadNewsContentInAsyncTask(newsHtml);
				}
			}
			ind = cur.getColumnIndex("commentsCount");
			
			Integer intVal;
			if (ind != -1) {
				intVal= cur.getInt(ind);
				if (intVal != null && intVal > 0) {
					Button allComments = (Button)findViewById(R.id.allComments);
                    RelativeLayout relativeLayoutComment = (RelativeLayout)findViewById(R.id.relativeLayoutComment);
					if (allComments!=null) {
						// Only reached with a count above zero, so the visible branch is the one
						// that runs here.
						if (intVal == 0) {
							allComments.setVisibility(View.GONE);
                            relativeLayoutComment.setVisibility(View.GONE);
						} else {
							allComments.setVisibility(View.VISIBLE);
                            relativeLayoutComment.setVisibility(View.VISIBLE);
						}
					}
					View last_comment = findViewById(R.id.last_comment);
					last_comment.setVisibility(View.VISIBLE);
					ind = cur.getColumnIndex("lastComment");
					if (ind != -1) {
						val = cur.getString(ind);
						if (val != null) {
							int quoteStart = val.indexOf("[quote]");
							int quoteEnd = val.indexOf("[/quote]");
							// Drops the first quoted block with its tags, 8 being the length of
							// "[/quote]", e.g. "A[quote]B[/quote]C" becomes "AC"; then each <br>
							// becomes a newline.
							if (quoteStart >= 0 && quoteEnd > 0 && quoteEnd > quoteStart) {
								val = val.substring(0, quoteStart) + val.substring(quoteEnd+8);
							}
							val = val.replaceAll("<br>", "\n");
						}
						TextView comment_text = (TextView)last_comment.findViewById(R.id.comment_text);
						comment_text.setText(val);
					}
					ind = cur.getColumnIndex("commentUser");
					if (ind != -1) {
						val = cur.getString(ind);
						TextView comment_author = (TextView)last_comment.findViewById(R.id.comment_author);
						comment_author.setText(val);
					}
					ind = cur.getColumnIndex("commentTimeString");
					if (ind != -1) {
						val = cur.getString(ind);
						// A ready-made time string wins; otherwise commentTime in milliseconds is
						// formatted as time only after today's midnight, else as "HH:mm,
						// dd.MM.yy".
						if (val != null) {
							TextView comment_time = (TextView)last_comment.findViewById(R.id.comment_time);
							comment_time.setText(val);
						} else {
							ind = cur.getColumnIndex("commentTime");
							if (ind != -1) {
								longVal = cur.getLong(ind);
								if (longVal != null) {
									TextView comment_time = (TextView)last_comment.findViewById(R.id.comment_time);
									Date date = new Date(longVal);
									if (today.before(date)) {
										comment_time.setText(timeDf.format(date));
									} else {
										comment_time.setText(commentDateDf.format(date));
									}
								}
							}							
						}
					}
				} else {
					Button allComments = (Button)findViewById(R.id.allComments);
					if (allComments!=null) allComments.setVisibility(View.GONE);
                    RelativeLayout relativeLayoutComment = (RelativeLayout)findViewById(R.id.relativeLayoutComment);
                    if (relativeLayoutComment!=null) relativeLayoutComment.setVisibility(View.GONE);
				}
			}
			ind = cur.getColumnIndex("cmsId");
			cmsId = cur.getInt(ind);
			ind = cur.getColumnIndex("bigImage");
			if (ind != -1) {
				val = cur.getString(ind);
				if (val != null && val.length() > 0) {
					imgLink = val;
					// Starts the header image download at once; bigBase is taken from the same
					// link.
					fidUp = new FullImageDownloader(messageHandlerUp, new ImageWithType(imgLink, 0, cmsId.intValue()));
					bigBase = val.substring(0,val.lastIndexOf("/")+1);
				} 
			}
			ind = cur.getColumnIndex("img");
			if (ind != -1) {
				val = cur.getString(ind);
				if (val != null && val.length() > 0) {
					thumbBase = val.substring(0,val.lastIndexOf("/")+1);
				}
			}
			ind = cur.getColumnIndex("haveVideo");
			if (ind != -1) {
				intVal = cur.getInt(ind);
				if (intVal!=null) {
					// haveVideo is true only for the value 1; a missing column leaves it false.
					haveVideo = (intVal.intValue()==1);
				} else {
					haveVideo = false;
				}
			}
			
			JSONObject jo;
			try {
				ind = cur.getColumnIndex("imagesData");
				val = cur.getString(ind);
				// Entry 0 uses siteId as its file name; later entries append the part of their id
				// from the first underscore to siteId, e.g. siteId "500" and id "77_2" give
				// thumbBase + "500_2.jpg". Any failure, including a missing column, bad JSON or an
				// id without an underscore, leaves an empty gallery and is reported to the
				// analytics tracker.
				JSONArray ja = new JSONArray(val);
				this.images = new GalleryImage[ja.length()];
				String id;
				for (int i=0; i<ja.length(); i++) {
					jo = ja.getJSONObject(i);
					if (i==0) {
						id = siteId;
					} else {
						id = jo.getString("id");
                        int pos = id.indexOf("_");
						id = siteId + id.substring(pos);
					}
                    this.images[i] = new GalleryImage(
							i, 
							this.cmsId, 
							this.thumbBase + id + ".jpg", 
							jo.getString("text"));
				}
			} catch (Exception e) {
				this.images = new GalleryImage[0];
                EasyTracker.getTracker().trackException(e.getMessage(), e, false);
			}
		}
		cur.close();
		if (haveVideo) {
			ImageButton b = (ImageButton)findViewById(R.id.videoIcoButton);
			b.setVisibility(View.VISIBLE);
			ImageView v = (ImageView)findViewById(R.id.newsInfoVideoImage);
			v.setVisibility(View.VISIBLE);
		}
		ExpandableHeightGridView thumbs = (ExpandableHeightGridView)findViewById(R.id.thumbs);
		thumbs.setExpanded(true);
		thumbs.setAdapter(new GalleryAdapter(this));
		thumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v,
					int position, long id) {
				// The previous download is detached first so its late result cannot overwrite the
				// newly chosen picture; showFullscreenImage puts the placeholder up before the new
				// download starts.
				if (fid!=null) {
					fid.removeHandler();
					fid = null;
				}
				showFullscreenImage();
				currentImageIndex = position;
				fid = new FullImageDownloader(
						messageHandler, 
						new ImageWithType((images[currentImageIndex].getLink().replace(thumbBase, bigBase)), 0, cmsId.intValue(), currentImageIndex));
			}
		});
		ScrollView galleryMainLayout = (ScrollView)findViewById(R.id.galleryMainLayout);
		// Posted to run after the views are laid out, so the scroll to the top applies to the
		// final content height.
		galleryMainLayout.post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView)findViewById(R.id.galleryMainLayout)).fullScroll(View.FOCUS_UP);
            }
        });
		// Both the overlay and the full-screen image forward touches to the same detector so
		// flings anywhere on them change the picture.
		gestureDetector = new GestureDetector(new SwipeListener());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		View fullScreenImageParent = findViewById(R.id.fullScreenImageParent);
		fullScreenImageParent.setOnTouchListener(gestureListener);
		ImageView newsInfoImage = (ImageView)findViewById(R.id.newsInfoImage);
		newsInfoImage.setOnTouchListener(gestureListener);

		postNewsViewStats();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		tid.setCurrentScreenHandler(null);
		if (fid!=null) {
			fid.removeHandler();
			fid = null;
		}
		if (fidUp!=null) {
			fidUp.removeHandler();
			fidUp = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// imgLink is still set only while the header image has not been delivered, so a finished
		// download is not repeated.
		if (fidUp == null && imgLink!=null) {
			fidUp = new FullImageDownloader(messageHandlerUp, new ImageWithType(imgLink, 0, cmsId.intValue()));
		}
		tid = ThumbnailImageDownloader.getInstance();
		
		// The comment columns are read again on every resume; unlike onCreate, only commentTime is
		// used for the time text.
		final Cursor cur = getContentResolver().query(
				getIntent().getData(), 
				null, 
				null,
				null, 
				null);
		if (cur.moveToFirst()) {
			int ind = cur.getColumnIndex("commentsCount");
			Integer intVal;
			if (ind != -1) {
				intVal= cur.getInt(ind);
				if (intVal != null && intVal > 0) {
					View last_comment = findViewById(R.id.last_comment);
					last_comment.setVisibility(View.VISIBLE);
					ind = cur.getColumnIndex("lastComment");
					if (ind != -1) {
						String val = cur.getString(ind);
						if (val != null) {
							int quoteStart = val.indexOf("[quote]");
							int quoteEnd = val.indexOf("[/quote]");
							if (quoteStart >= 0 && quoteEnd > 0 && quoteEnd > quoteStart) {
								val = val.substring(0, quoteStart) + val.substring(quoteEnd+8);
							}
							val = val.replaceAll("<br>", "\n");
						}
						TextView comment_text = (TextView)last_comment.findViewById(R.id.comment_text);
						comment_text.setText(val);
					}
					ind = cur.getColumnIndex("commentUser");
					if (ind != -1) {
						String val = cur.getString(ind);
						TextView comment_author = (TextView)last_comment.findViewById(R.id.comment_author);
						comment_author.setText(val);
					}
					ind = cur.getColumnIndex("commentTime");
					if (ind != -1) {
						// A null time keeps the text set in onCreate.
						Long longVal = cur.isNull(ind) ? null : cur.getLong(ind);
						if (longVal != null) {
							TextView comment_time = (TextView)last_comment.findViewById(R.id.comment_time);
							Date date = new Date(longVal);
							if (today.before(date)) {
								comment_time.setText(timeDf.format(date));
							} else {
								comment_time.setText(commentDateDf.format(date));
							}
						}
					}
				} else {
					// With no comments the last-comment block is hidden.
					findViewById(R.id.last_comment).setVisibility(View.GONE);
				}
			}
		}
		cur.close();
		tid.setCurrentScreenHandler(imgHandler);
	}
	
	/**
	 * The message key is a thumbnail link; the grid view tagged with it gets the cached bitmap,
	 * but only while it is on screen and the bitmap is present, otherwise it keeps its
	 * placeholder.
	 */
	private Handler imgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String key = msg.getData().getString("key");
            ImageView im = (ImageView)findViewById(R.id.thumbs).findViewWithTag(key);
			if (im!=null && im.isShown() &&
                    tid.getCache() != null) {
				Bitmap bm = tid.getCache().get(key);
				if (bm!=null) {
					im.setImageBitmap(tid.getCache().get(key));
				}
			}
		}
	};
	
	/**
	 * Shows the full-size bitmap from the imgdata parcelable in the overlay, then detaches and
	 * drops fid so a new tap or fling starts cleanly.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView newsInfoImage = (ImageView)findViewById(R.id.newsInfoImage);
			if (newsInfoImage != null) {
				Bitmap bm = msg.getData().getParcelable("imgdata");
				if (bm!=null) {
					newsInfoImage.setImageBitmap(bm);
				}
			}
			if (fid!=null) {
				fid.removeHandler();
				fid = null;
			}
		}
	};
	
	/**
	 * Shows the header bitmap and clears imgLink, which tells onResume the header download no
	 * longer needs restarting.
	 */
	private Handler messageHandlerUp = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView newsInfoImage = (ImageView)findViewById(R.id.newsInfoImageUp);
			if (newsInfoImage != null) {
				Bitmap bm = msg.getData().getParcelable("imgdata");
				if (bm!=null) {
					newsInfoImage.setImageBitmap(bm);
				}
			}
			if (fidUp!=null) {
				fidUp.removeHandler();
				fidUp = null;
				imgLink = null;
			}
		}
	};
	
    /**
     * Runs on the UI thread after a SingleNewsLoader finishes; what 0 means the load failed and
     * shows the alert, otherwise the loaded newsId is looked up again with fromLoadHandler true so
     * a second miss cannot start another load.
     */
    private Handler linkedNewsLoadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            linkedNewsIsLoading = false;
			if (msg.what ==0) {
                AlertDialog alertDialog = AlertUtil.createNoConnectionAlert(NewsGalleryInfoWebActivity.this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
						
							}
						}
				);
				alertDialog.show();
			} else {
				String newsId = msg.getData().getString("newsId");
                showLinkedNews(newsId, true);
			}
		}
	};
	
    /**
     * The video title is the news name, prefixed with "Category - " when the category row is
     * found; the video screen gets siteId as newsId.
     */
    public void videoOnclickListener(View v) {
    	String title = null;
    	Integer catId = null;
    	Cursor c = getContentResolver().query(
    			getIntent().getData(), 
    			null, null, null, null);
    	if (c.moveToFirst()) {
    		title = c.getString(c.getColumnIndex("name"));
			catId = c.getInt(c.getColumnIndex("categoryId"));
    	}
    	c.close();
    	if (catId!=null) {
    		c = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, 
					"cmsId=?",
					new String[]{catId.toString()}, null);
			if (c.moveToFirst()) {
				title = c.getString(c.getColumnIndex("name")) + " - " + title;
			}
    		c.close();
    	}
        Intent intent = new Intent("com.tv24.news.action.ShowVideo");
        intent.putExtra("newsId", siteId);
        intent.putExtra("title", title);
        startActivity(intent);
    }
    
    public void commentsClick(View v) {
    	// Opens the comments screen for the same news URI; addCommentsClick differs only in
    	// setting the add extra to true.
    	Intent intent = new Intent(
    			"com.tv24.news.action.ShowComments", getIntent().getData());
		intent.putExtra("add", false);
    	startActivity(intent);
    }
    
    public void addCommentsClick(View v) {
    	Intent intent = new Intent(
    			"com.tv24.news.action.ShowComments", getIntent().getData());
		intent.putExtra("add", true);
    	startActivity(intent);
    }

    public void shareClick(View v) {
    	this.shareThis();
    }

    public void backClick(View v) {
    	this.finish();
    }

    public void fullScreenImageClick(View v) {
    }
	
	/**
	 * Thresholds are given in density-independent units and scaled to pixels by densityDpi / 160,
	 * e.g. at 240 dpi the minimum distance 120 becomes 180 px, the off-path limit 375 px and the
	 * velocity 300 px/s.
	 */
	private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int REL_SWIPE_MIN_DISTANCE = (int)(SWIPE_MIN_DISTANCE * dm.densityDpi / 160.0f);
		int REL_SWIPE_MAX_OFF_PATH = (int)(SWIPE_MAX_OFF_PATH * dm.densityDpi / 160.0f);
		int REL_SWIPE_THRESHOLD_VELOCITY = (int)(SWIPE_THRESHOLD_VELOCITY * dm.densityDpi / 160.0f);

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Mostly vertical gestures are rejected first; a long fast fling to the left then
				// moves to the next picture and one to the right to the previous, with no change
				// at either end of the array.
				if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					if (currentImageIndex < images.length -1) {
						currentImageIndex++;
						// The previous download is detached, so its late image cannot replace this one.
						if (fid!=null) {
							fid.removeHandler();
						}
						fid = new FullImageDownloader(
								messageHandler, 
								new ImageWithType((images[currentImageIndex].getLink().replace(thumbBase, bigBase)), 0, cmsId.intValue(), currentImageIndex));
					}
				}  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
					if (currentImageIndex > 0) {
						currentImageIndex--;
						if (fid!=null) {
							fid.removeHandler();
						}
						fid = new FullImageDownloader(
								messageHandler, 
								new ImageWithType((images[currentImageIndex].getLink().replace(thumbBase, bigBase)), 0, cmsId.intValue(), currentImageIndex));
					}
				}
			} catch (Exception e) {
                EasyTracker.getTracker().trackException(e.getMessage(), e, false);
			}
			// Always false, so the fling is not marked as consumed; any exception, such as a null
			// images array, is reported instead of thrown.
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View fullScreenImageParent = findViewById(R.id.fullScreenImageParent);
			if (fullScreenImageParent.getVisibility()==View.VISIBLE) {
				hideFullscreenImage();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Applies Roboto Regular from the assets to each listed view the layout contains; views that
	 * are absent are skipped.
	 */
	private void setCustomFonts() {
		Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		Button allComments = (Button)findViewById(R.id.allComments);
		Button backButton = (Button)findViewById(R.id.backButton);
		TextView newsInfoHeader = (TextView)findViewById(R.id.newsInfoHeader);
		TextView newsInfoDate = (TextView)findViewById(R.id.newsInfoDate);
		TextView commentsHeader = (TextView)findViewById(R.id.commentsHeader);
		TextView comment_author = (TextView)findViewById(R.id.comment_author);
		TextView comment_text = (TextView)findViewById(R.id.comment_text);
		TextView comment_time = (TextView)findViewById(R.id.comment_time);
		TextView colon = (TextView)findViewById(R.id.colon);
		if (colon!=null) colon.setTypeface(robotoRegular);
		if (allComments!=null) allComments.setTypeface(robotoRegular);
		if (backButton!=null) backButton.setTypeface(robotoRegular);
		if (newsInfoHeader!=null) newsInfoHeader.setTypeface(robotoRegular);
		if (newsInfoDate!=null) newsInfoDate.setTypeface(robotoRegular);
		if (commentsHeader!=null) commentsHeader.setTypeface(robotoRegular);
		if (comment_author!=null) comment_author.setTypeface(robotoRegular);
		if (comment_text!=null) comment_text.setTypeface(robotoRegular);
		if (comment_time!=null) comment_time.setTypeface(robotoRegular);
	}

	/**
	 * Builds the same "Category - name" title as videoOnclickListener and sends it to PostStats on
	 * its own thread and to GAStatsCreator; any failure is reported to the tracker so onCreate
	 * still completes.
	 */
	private void postNewsViewStats() {
		try {
			String title = null;
			Integer catId = null;
			Cursor c = getContentResolver().query(
					getIntent().getData(), 
					null, null, null, null);
			if (c.moveToFirst()) {
				title = c.getString(c.getColumnIndex("name"));
				catId = c.getInt(c.getColumnIndex("categoryId"));
			}
			c.close();
			if (catId!=null) {
				c = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, 
						"cmsId=?",
						new String[]{catId.toString()}, null);
				if (c.moveToFirst()) {
					title = c.getString(c.getColumnIndex("name")) + " - " + title;
				}
				c.close();
			}
	        PostStats ps = new PostStats(null, null, null, null, null, null, null, null, title);
	        ps.start();
			GAStatsCreator.postNewsView(this, title);
		} catch (Exception e) {
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
	}
	
    /**
     * Switches the window to full screen, shows the overlay and puts the placeholder in until
     * messageHandler delivers the real picture.
     */
    private void showFullscreenImage() {
        fullScreen = true;
        updateFullscreenStatus(fullScreen);
        View fullScreenImageParent = findViewById(R.id.fullScreenImageParent);
        fullScreenImageParent.setVisibility(View.VISIBLE);
        ImageView fullScreenImageView = (ImageView)fullScreenImageParent.findViewById(R.id.newsInfoImage);
        fullScreenImageView.setImageResource(R.drawable.no_photo);
    }

    private void hideFullscreenImage() {
        fullScreen = false;
        updateFullscreenStatus(fullScreen);
        View fullScreenImageParent = findViewById(R.id.fullScreenImageParent);
        fullScreenImageParent.setVisibility(View.GONE);
    }

    /**
     * Each branch sets one flag and clears its opposite, so the window never carries both
     * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN.
     */
    private void updateFullscreenStatus(boolean bFullscreen) {
        if(bFullscreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
