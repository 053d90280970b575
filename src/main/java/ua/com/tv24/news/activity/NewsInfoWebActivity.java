/*
 * Shows one news item from the content-provider row named by the intent's data URI: its header,
 * publication date, HTML body in a WebView, the latest comment, a large image and a video button.
 * onCreate reads the row once, strips inline styles from the summary and passes it to
 * loadNewsContentInAsyncTask. That method fills an HTML template and loads it into the WebView
 * only after a blank asset page has finished loading. Links in the body that point at a
 * single-news page go to showLinkedNews, which opens the item from the local provider or starts a
 * SingleNewsLoader thread whose reply comes back through linkedNewsLoadHandler. The large image
 * arrives from FullImageDownloader through messageHandler; onPause drops the downloader, and
 * onResume restarts it while imgLink is still set and rereads the comment block.
 */
package ua.com.tv24.news.activity;

import android.app.AlertDialog;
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
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.AbstractShare;
import ua.com.tv24.news.util.AlertUtil;
import ua.com.tv24.news.util.FullImageDownloader;
import ua.com.tv24.news.util.ImageWithType;
import ua.com.tv24.news.util.PatternUtils;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.SingleNewsLoader;
import ua.com.tv24.news.util.ga.GAStatsCreator;

/**
 * Sharing comes from AbstractShare: shareClick only calls the inherited shareThis.
 */
public class NewsInfoWebActivity extends AbstractShare {
	/**
	 * The image download in progress, or null when none is running. imgLink and cmsId keep the
	 * request so onResume can start it again after onPause has dropped it.
	 */
	private FullImageDownloader fid = null;
	private String imgLink = null;
    private Integer cmsId = null;
	private boolean haveVideo = false;
    private String siteId = null;
    /**
     * Guards onPageFinished so the news HTML is loaded exactly once after the blank page. Each new
     * load resets it to false.
     */
    boolean textLoadFinished = false;
    /**
     * True while a SingleNewsLoader thread is fetching a linked item; link taps are ignored until
     * linkedNewsLoadHandler clears it.
     */
    boolean linkedNewsIsLoading = false;

	/**
	 * timeDf is used for times after today's midnight, and dateDf or commentDateDf for anything
	 * earlier.
	 */
	private DateFormat timeDf = new SimpleDateFormat("HH:mm");
	private DateFormat dateDf = new SimpleDateFormat("dd.MM.yy");
	private DateFormat commentDateDf = new SimpleDateFormat("HH:mm, dd.MM.yy");
	/**
	 * Midnight at the start of the day onCreate ran; any date after it counts as today.
	 */
	private Date today;
    /**
     * Cleaned summary HTML, kept so onConfigurationChanged can rebuild the WebView content.
     */
    private String newsHtml;

    /**
     * Receives SingleNewsLoader's result. what == 0 means the load failed. Any other value carries
     * the item's webId under "newsId".
     */
    private Handler linkedNewsLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            linkedNewsIsLoading = false;
            if (msg.what == 0) {
                // The listener is empty, so the button only dismisses the alert.
                final AlertDialog alertDialog = AlertUtil.createNoConnectionAlert(NewsInfoWebActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            } else {
                String newsId = msg.getData().getString("newsId");
                // fromLoadHandler is true here, so a row that is still missing shows an alert
                // instead of starting another download. Without it, a failed lookup could loop
                // forever.
                showLinkedNews(newsId, true);
            }
        }
    };

    /**
     * Finds the local item whose webId equals newsId, newest pubTime first. If found, it opens the
     * item. If not found after a download, it alerts. If not found otherwise, it starts a
     * download.
     */
    final void showLinkedNews(String newsId, boolean fromLoadHandler) {
        Cursor cursor = getContentResolver().query(NewsItemMetadata.CONTENT_URI, null, "webId=?", new String[]{newsId}, "pubTime desc");
        if (cursor.moveToFirst()) {
            boolean photoNews = false;
            int id = 0;
            int ind = cursor.getColumnIndex("_id");
            if (ind != -1) {
               id = cursor.getInt(ind);
            }
            // A non-empty imagesData value marks a photo item, which opens in the gallery screen
            // instead of the plain news screen.
            ind = cursor.getColumnIndex("imagesData");
            if (ind != -1) {
                String val = cursor.getString(ind);
                if ((val != null) && (val.length() > 0))
                    photoNews = true;
            }
            // The row URI is built from _id. If that column is absent, id stays 0.
            Uri uri = Uri.withAppendedPath(NewsItemMetadata.CONTENT_URI, String.valueOf(id));
            Intent intent;
            if (photoNews)
                intent = new Intent("com.tv24.news.action.NewsGalleryInfo", uri);
            else
                intent = new Intent("com.tv24.news.action.NewsInfo", uri);
            // The receiving screen shows an empty back-button label when this extra is set, as
            // onCreate here does.
            intent.putExtra("extraNews", true);
            startActivity(intent);
        } else if (fromLoadHandler) {
            final AlertDialog alertDialog = AlertUtil.createNoConnectionAlert(NewsInfoWebActivity.this, new  DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } else {
            // Set before the thread starts, so a second tap during the download is ignored by
            // shouldOverrideUrlLoading.
            linkedNewsIsLoading = true;
            SingleNewsLoader snl = new SingleNewsLoader(linkedNewsLoadHandler, getApplicationContext(), newsId);
            (new Thread(snl)).start();
        }
        cursor.close();
    }

    /**
     * The template is built and the WebView looked up in doInBackground. onPostExecute then
     * installs the link-handling client and starts with the blank page.
     */
    private void loadNewsContentInAsyncTask(String html) {
        (new AsyncTask<String, Void, Void>() {
            String html;
            String mimeType;
            String encoding;
            WebView newsInfoSummaryWeb;

            @Override
            protected Void doInBackground(String... params) {

                mimeType = "text/html";
                encoding = "utf-8";
                // The {1} placeholder in R.string.htmlTemplate is replaced by the body after
                // PatternUtils.unescape_perl_string.
                html = getResources().getString(R.string.htmlTemplate).replace("{1}", PatternUtils.unescape_perl_string(params[0]));
                newsInfoSummaryWeb = (WebView) findViewById(R.id.newsInfoSummaryWeb);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Reset so the onPageFinished of this new blank page loads the content again, for
                // example on a later configuration change.
                textLoadFinished = false;
                if (newsInfoSummaryWeb != null) {
                    newsInfoSummaryWeb.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Matches the site's single-news address case-insensitively, with or
                            // without an explicit port 80.
                            if (url.toLowerCase().contains("newschannel.example/home/showSingleNews".toLowerCase()) ||
                                    url.toLowerCase().contains("newschannel.example:80/home/showSingleNews".toLowerCase())) {
                                // For "...showSingleNews?objectId=123&lang=ua", paramStart points
                                // at "objectId=". Adding 9 skips those 9 characters, and the
                                // substring up to "&" gives "123". With no "&", it runs to the
                                // end.
                                int paramStart = url.indexOf("objectId=");
                                if (paramStart >= 0) {
                                    int andStart = url.indexOf("&", paramStart);
                                    String objectId;
                                    if (andStart >= 0)
                                        objectId = url.substring(paramStart + 9, andStart);
                                    else
                                        objectId = url.substring(paramStart + 9);
                                    if (!linkedNewsIsLoading)
                                        showLinkedNews(objectId, false);
                                    // Returns true even when the tap was ignored, so the WebView
                                    // never navigates to the site page itself.
                                    return true;
                                }
                            }

                            // Every other link, including single-news links without objectId, is
                            // handed to an external ACTION_VIEW activity.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // the empty page is loaded first, the news text only once it has finished
                            if (!textLoadFinished) {
                                textLoadFinished = true;
                                // The base URL lets relative links and images in the body resolve
                                // against the news site.
                                view.loadDataWithBaseURL("http://newschannel.example/", html, mimeType, encoding, "");
                            }
                        }
                    });
                    // The blank page is loaded first, and the real HTML follows in onPageFinished.
                    newsInfoSummaryWeb.loadUrl("file:///android_asset/empty.html");
                }
            }
        }).execute(html);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is reloaded when the row had no summary.
        if (newsHtml != null)
            loadNewsContentInAsyncTask(newsHtml);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        today = c.getTime();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_info_html);
        // Opened from a linked-news tap (see showLinkedNews), so the back button gets the empty
        // label.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("extraNews", false))) {
            ((Button)findViewById(R.id.backButton)).setText(R.string.backButtonTextEmpty);
        }
        setCustomFonts();
        int ind;

		// The intent's data URI names a single news row, and only the first row is read.
		Cursor cur = this.getContentResolver().query(getIntent().getData(), null, null, null, null);
		
		TextView newsInfoHeader = (TextView) findViewById(R.id.newsInfoHeader);
		TextView newsInfoDate = (TextView) findViewById(R.id.newsInfoDate);
        if (cur.moveToFirst()) {
            ind = cur.getColumnIndex("name");
            if (ind != -1) {
                String val = cur.getString(ind);
                if ((val != null) && (val.length() > 0))
                    newsInfoHeader.setText(val);
            }

            ind = cur.getColumnIndex("webId");
            if (ind != -1) {
                 String val = cur.getString(ind);
                 if ((val != null) && (val.length() > 0))
                     siteId = val;
             }
            ind = cur.getColumnIndex("pubTime");
            if (ind != -1) {
                Long longVal = cur.getLong(ind);
                // A zero or negative pubTime leaves the date view as the layout set it.
                if ((longVal != null) && (longVal > 0)) {
                    Date newsPubDate = new Date(longVal);
                    // A pubTime of 14:05 today shows "14:05" followed by the R.string.today text.
                    // Yesterday's shows as "dd.MM.yy".
                    if (today.before(newsPubDate)) {
                        newsInfoDate.setText(timeDf.format(newsPubDate) + getResources().getString(R.string.today));
                    } else {
                        newsInfoDate.setText(dateDf.format(newsPubDate));
                    }
                }
            }

            ind = cur.getColumnIndex("summary");
            if (ind != -1) {
                String val = cur.getString(ind);
                if ((val != null) && (val.length() > 0)) {
                    // The non-greedy pattern removes each style attribute up to its first closing
                    // quote, so <p style="color:red">x</p> becomes <p >x</p> and the template's
                    // styling applies instead.
                    newsHtml = val.trim().replaceAll("style=\".{0,}?\"", ""); 
                    loadNewsContentInAsyncTask(newsHtml);
                }
            }

            // A positive commentsCount shows the comment button, its layout and the last-comment
            // block. Any other count hides the button and layout.
            ind = cur.getColumnIndex("commentsCount");
            if (ind != -1) {
                Integer intVal = cur.getInt(ind);
                if ((intVal != null) && (intVal > 0)) {
                    Button allComments = (Button) findViewById(R.id.allComments);
                    RelativeLayout relativeLayoutComment = (RelativeLayout) findViewById(R.id.relativeLayoutComment);
                    if (allComments != null) {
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
                        String val = cur.getString(ind);
                        if (val != null) {
                            // Only the first [quote]...[/quote] pair is cut out. quoteEnd + 8
                            // skips the 8-character closing tag, so "a[quote]b[/quote]c" becomes
                            // "ac".
                            int quoteStart = val.indexOf("[quote]");
                            int quoteEnd = val.indexOf("[/quote]");
                            if ((quoteStart >= 0) && (quoteEnd > 0) && (quoteEnd > quoteStart)) {
                                val = val.substring(0, quoteStart) + val.substring(quoteEnd + 8);
                            }
                            // The TextView shows plain text, so HTML line breaks become newlines.
                            val = val.replaceAll("<br>", "\n");
                        }
                        TextView comment_text = (TextView) last_comment.findViewById(R.id.comment_text);
                        comment_text.setText(val);
                    }
                    ind = cur.getColumnIndex("commentUser");
                    if (ind != -1) {
                        String val = cur.getString(ind);
                        TextView comment_author = (TextView) last_comment.findViewById(R.id.comment_author);
                        comment_author.setText(val);
                    }
                    // A ready-made commentTimeString wins. Otherwise commentTime is formatted:
                    // after today's midnight as "HH:mm", earlier as "HH:mm, dd.MM.yy".
                    ind = cur.getColumnIndex("commentTimeString");
                    if (ind != -1) {
                        String val = cur.getString(ind);
                        if (val != null) {
                            TextView comment_time = (TextView) last_comment.findViewById(R.id.comment_time);
                            comment_time.setText(val);
                        } else {
                            ind = cur.getColumnIndex("commentTime");
                            if (ind != -1) {
                                Long longVal = cur.getLong(ind);
                                if (longVal != null) {
                                    TextView comment_time = (TextView) last_comment.findViewById(R.id.comment_time);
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
                    Button allComments = (Button) findViewById(R.id.allComments);
                    if (allComments != null)
                        allComments.setVisibility(View.GONE);
                    RelativeLayout relativeLayoutComment = (RelativeLayout) findViewById(R.id.relativeLayoutComment);
                    if (relativeLayoutComment != null)
                        relativeLayoutComment.setVisibility(View.GONE);
                }
            }

            // A non-empty bigImage starts the download at once. The link and cmsId are stored so
            // onResume can repeat the request if onPause cancels it.
            ind = cur.getColumnIndex("bigImage");
            if (ind != -1) {
                String val = cur.getString(ind);
                if ((val != null) && (val.length() > 0)) {
                    imgLink = val;
                    ind = cur.getColumnIndex("cmsId");
                    cmsId = cur.getInt(ind);
                    fid = new FullImageDownloader(messageHandler, new ImageWithType(imgLink, 0, cmsId));
                }
            }

            ind = cur.getColumnIndex("haveVideo");
            if (ind != -1) {
                // Only the value 1 counts as having video.
                Integer intVal = cur.getInt(ind);
                if (intVal != null)
                    haveVideo = intVal == 1;
                else
                    haveVideo = false;
            }
        }
        cur.close();

		// Shows the video button and its overlay image. videoOnclickListener opens the player.
		if (haveVideo) {
            ImageButton videoIcoButton = (ImageButton) findViewById(R.id.videoIcoButton);
			videoIcoButton.setVisibility(View.VISIBLE);

            ImageView newsInfoVideoImage = (ImageView) findViewById(R.id.newsInfoVideoImage);
            newsInfoVideoImage.setVisibility(View.VISIBLE);
		}

        // Sent once per onCreate, not on each resume.
        postNewsViewStats();
	}

	/**
	 * Shows the bitmap delivered under "imgdata", if any, then forgets the downloader and its
	 * request. A missing bitmap also clears them, so onResume does not retry.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView newsInfoImage = (ImageView) findViewById(R.id.newsInfoImage);			
			if (newsInfoImage != null) {
				Bitmap bm = msg.getData().getParcelable("imgdata");
				if (bm != null)
					newsInfoImage.setImageBitmap(bm);
			}

			if (fid != null) {
				fid.removeHandler();
				fid = null;
				imgLink = null;
		        cmsId = null;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the handler so no result reaches the paused screen. imgLink stays set, so
		// onResume starts the download over.
		if (fid != null) {
			fid.removeHandler();
			fid = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only restarts when onPause cancelled a download that had not yet delivered.
		// messageHandler clears imgLink once it has.
		if ((fid == null) && (imgLink != null)) {
			fid = new FullImageDownloader(messageHandler, new ImageWithType(imgLink, 0, cmsId));			
		}

		// The comment block is read again on every resume, so a comment added in the comments
		// screen shows up on return. Here the time comes from commentTime; a null one keeps the
		// text set in onCreate.
		Cursor cur = NewsInfoWebActivity.this.getContentResolver().query(getIntent().getData(), null, null, null, null);
        if (cur.moveToFirst()) {
            int ind = cur.getColumnIndex("commentsCount");
            if (ind != -1) {
                Integer intVal = cur.getInt(ind);
                if ((intVal != null) && (intVal > 0)) {
                    View last_comment = findViewById(R.id.last_comment);
                    last_comment.setVisibility(View.VISIBLE);
                    ind = cur.getColumnIndex("lastComment");
                    if (ind != -1) {
                        String val = cur.getString(ind);
                        if (val != null) {
                            int quoteStart = val.indexOf("[quote]");
                            int quoteEnd = val.indexOf("[/quote]");
                            if ((quoteStart >= 0) && (quoteEnd > 0) && (quoteEnd > quoteStart)) {
                                val = val.substring(0, quoteStart) + val.substring(quoteEnd + 8);
                            }
                            val = val.replaceAll("<br>", "\n");
                        }
                        TextView comment_text = (TextView) last_comment.findViewById(R.id.comment_text);
                        comment_text.setText(val);
                    }
                    ind = cur.getColumnIndex("commentUser");
                    if (ind != -1) {
                        String val = cur.getString(ind);
                        TextView comment_author = (TextView) last_comment.findViewById(R.id.comment_author);
                        comment_author.setText(val);
                    }
                    ind = cur.getColumnIndex("commentTime");
                    if (ind != -1) {
                        // isNull is checked because a null column read through getLong would give
                        // 0 instead of leaving the time text unchanged.
                        Long longVal = cur.isNull(ind) ? null : cur.getLong(ind);
                        if (longVal != null) {
                            TextView comment_time = (TextView) last_comment.findViewById(R.id.comment_time);
                            Date date = new Date(longVal);
                            if (today.before(date)) {
                               comment_time.setText(timeDf.format(date));
                            } else {
                                comment_time.setText(commentDateDf.format(date));
                            }
                        }
                    }
                } else {
                    // A zero count hides only the last-comment block here. The button and its
                    // layout keep the visibility set in onCreate.
                    View last_comment = findViewById(R.id.last_comment);
                    last_comment.setVisibility(View.GONE);
                }
            }
        }
        cur.close();
	}

    /**
     * Both comment buttons open the same comments screen for this row. The "add" extra is false
     * here to browse, and true in addCommentsClick to start a new comment.
     */
    public void commentsClick(View v) {
        Intent intent = new Intent("com.tv24.news.action.ShowComments", getIntent().getData());
        intent.putExtra("add", false);
        startActivity(intent);
    }

    public void addCommentsClick(View v) {
        Intent intent = new Intent("com.tv24.news.action.ShowComments", getIntent().getData());
        intent.putExtra("add", true);
        startActivity(intent);
    }

	public void shareClick(View v) {
		shareThis();
	}

    public void backClick(View v) {
        finish();
    }

	/**
	 * Builds the title as "Category - news title" when the category row is found, and otherwise
	 * uses the news title alone. The item's webId is passed as newsId to the video screen.
	 */
	public void videoOnclickListener(View v) {
		String title = null;
		Integer catId = null;
		Cursor c = this.getContentResolver().query(getIntent().getData(), null, null, null, null);
		if (c.moveToFirst()) {
			title = c.getString(c.getColumnIndex("name"));
			catId = c.getInt(c.getColumnIndex("categoryId"));
		}
		c.close();

		if (catId != null) {
			// The news row's categoryId is matched against the category table's cmsId.
			c = this.getContentResolver().query(CategoryMetadata.CONTENT_URI, null, "cmsId=?", new String[]{catId.toString()}, null);
			if (c.moveToFirst())
				title = c.getString(c.getColumnIndex("name")) + " - " + title;
			c.close();
		}

		Intent intent = new Intent("com.tv24.news.action.ShowVideo");
		intent.putExtra("newsId", siteId);
		intent.putExtra("title", title);
		startActivity(intent);
	}

    /**
     * Applies Roboto Regular to every text view that exists in the inflated layout. The null
     * checks let layouts without some of these views still work.
     */
    private void setCustomFonts() {
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Button allComments = (Button) findViewById(R.id.allComments);
        Button backButton = (Button) findViewById(R.id.backButton);
        TextView newsInfoHeader = (TextView) findViewById(R.id.newsInfoHeader);
        TextView newsInfoDate = (TextView) findViewById(R.id.newsInfoDate);
        TextView commentsHeader = (TextView) findViewById(R.id.commentsHeader);
        TextView comment_author = (TextView) findViewById(R.id.comment_author);
        TextView comment_text = (TextView) findViewById(R.id.comment_text);
        TextView comment_time = (TextView) findViewById(R.id.comment_time);
        TextView colon = (TextView) findViewById(R.id.colon);
        if (colon != null) colon.setTypeface(robotoRegular);
        if (allComments != null) allComments.setTypeface(robotoRegular);
        if (backButton != null) backButton.setTypeface(robotoRegular);
        if (newsInfoHeader != null) newsInfoHeader.setTypeface(robotoRegular);
        if (newsInfoDate != null)  newsInfoDate.setTypeface(robotoRegular);
        if (commentsHeader != null) commentsHeader.setTypeface(robotoRegular);
        if (comment_author != null) comment_author.setTypeface(robotoRegular);
        if (comment_text != null) comment_text.setTypeface(robotoRegular);
        if (comment_time != null) comment_time.setTypeface(robotoRegular);
    }

    /**
     * Builds the same "Category - title" string as videoOnclickListener and posts it to both
     * statistics channels. Any exception is reported to EasyTracker and swallowed, so a stats
     * failure never stops the screen from opening.
     */
    private void postNewsViewStats() {
        try {
      	    String title = null;
            Integer catId = null;
            Cursor c = this.getContentResolver().query(getIntent().getData(), null, null, null, null);
            if (c.moveToFirst()) {
                title = c.getString(c.getColumnIndex("name"));
                catId = c.getInt(c.getColumnIndex("categoryId"));
            }
            c.close();

            if (catId != null) {
                c = this.getContentResolver().query(CategoryMetadata.CONTENT_URI, null, "cmsId=?", new String[]{catId.toString()}, null);
                if (c.moveToFirst())
                    title = c.getString(c.getColumnIndex("name")) + " - " + title;
                c.close();
            }

            // Only the title is filled in; every other PostStats argument is null.
            PostStats ps = new PostStats(null, null, null, null, null, null, null, null, title);
            ps.start();
            GAStatsCreator.postNewsView(this, title);
        } catch (Exception e)  {
            EasyTracker.getTracker().trackException(e.getMessage(), e, false);
        }
    }
}
