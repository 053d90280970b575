/*
 * Runs one background worker thread that takes refresh requests from a queue one at a time. For
 * each request it posts a form to a news feed service and parses the XML reply, then either
 * reports a news count or rewrites the local SQLite category, news and brand tables. Callers reach
 * the worker through getInstance() and queue work with requestRefresh(), which accepts a request
 * only while no other request is waiting. Results come back through the Handler carried in each
 * request. The static sets fullLoaded and categoriesLoaded outlive any single worker, and
 * checkIfLoadedToTheEnd() reads fullLoaded. shutDown() queues a sentinel request that ends the
 * loop.
 */
package ua.com.tv24.news.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
import ua.com.tv24.news.util.xml.pojo.Brand;
import ua.com.tv24.news.util.xml.pojo.Category;
import ua.com.tv24.news.util.xml.pojo.Feed;
import ua.com.tv24.news.util.xml.pojo.NewsItem;

public class RefreshData extends Thread {
	/**
	 * Sentinel category id; shutDown() passes this same Integer object, so the reference
	 * comparison in run() matches it.
	 */
	public final static Integer SHUTDOWN_REQ = -1;
	/**
	 * Values for Message.what sent to a request's Handler: REFRESH_ISSUE as an empty message after
	 * a failure, REFRESH_OK with a Bundle after a normal refresh.
	 */
	public final static int REFRESH_ISSUE = 0;
	public final static int REFRESH_OK = 1;
	
	/**
	 * Set by requestData() and read later by updateDB() for the same request: true for initial
	 * loads and for DOWN or cleanup requests, false for UP without cleanup; any other request
	 * keeps the value left by the previous one.
	 */
	private volatile boolean olderNews;
	/**
	 * Set once the run loop has exited; together with shuttingDown it makes requestRefresh()
	 * refuse new work.
	 */
	private volatile boolean terminated = false;
	private volatile boolean shuttingDown = false;
	/**
	 * Lazily created worker; cleared by shutDown() and by run() when its own loop ends.
	 */
	private static RefreshData instance = null;
	/**
	 * Holds 1 while a request is being processed and 0 otherwise; isActiveRefresh() reads it.
	 */
	private static Integer state = 0;
	private final BlockingQueue<RefreshRequest> queue = new LinkedBlockingQueue<RefreshRequest>();
	
	/**
	 * Keys built by RefreshRequest.toString(), such as "en_DOWN_5_null", for DOWN requests whose
	 * reply held fewer items than were asked for.
	 */
	private static Set<String> fullLoaded = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Category ids as strings, added for UP requests and for DOWN cleanup requests that carry a
	 * category id.
	 */
	private static Set<String> categoriesLoaded = Collections.synchronizedSet(new HashSet<String>());
	
	public static Set<String> getCategoriesLoaded() {
		return categoriesLoaded;
	}

	public static void setCategoriesLoaded(Set<String> categoriesLoaded) {
		RefreshData.categoriesLoaded = categoriesLoaded;
	}

	/**
	 * Replaces both sets with new empty ones instead of clearing them, so a set obtained earlier
	 * from getCategoriesLoaded() keeps its old contents.
	 */
	public static void resetCollections() {
		fullLoaded = Collections.synchronizedSet(new HashSet<String>());
		categoriesLoaded = Collections.synchronizedSet(new HashSet<String>());
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				try {
					// Blocks until a request arrives; requests are handled strictly in queue
					// order.
					final RefreshRequest item = queue.take();
					if (item.getCategoryId()==SHUTDOWN_REQ) {
						break;
					}
					final long loadStart = new Date().getTime();
					Context cont = item.getContext();
					
					boolean categoriesIsModified = false;
					
					synchronized (this) {
						state = 1;
					}
					try {
						categoriesIsModified = doRefresh(cont, item);
						final long loadEnd = new Date().getTime();
						// Each request takes at least two seconds before its result is reported.
						// For example, a load of 500 ms waits a further 1500 ms. The
						// greater-than-zero check keeps wait(0) from happening, since that would
						// wait until notified.
						if (loadEnd-loadStart>0 && loadEnd-loadStart<2000L) {
							synchronized (this) {
								this.wait(2000L - (loadEnd-loadStart));
							}
						}
						// Count requests have already reported through notifyOnCount() inside
						// doRefresh().
						if (!item.isCountRefresh()) {
							notifyOnDownload(item.getHandler(), categoriesIsModified);
						}
						
					} catch (Exception ex) {
						state = 0;
						EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
						final long loadEnd = new Date().getTime();
						if (loadEnd-loadStart>0 && loadEnd-loadStart<2000L) {
							synchronized (this) {
								this.wait(2000L - (loadEnd-loadStart));
							}
						}
						if (item.getHandler() != null) {
							item.getHandler().sendEmptyMessage(REFRESH_ISSUE);
						}
					}
					synchronized (this) {
						state = 0;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				catch (Exception e) {
					state = 0;
					EasyTracker.getTracker().trackException(e.getMessage(), e, false);
					break;
				}
			}
		}
		finally {
			// Once the thread ends, requestRefresh refuses work on this object, and getInstance()
			// creates a fresh thread. A worker that replaced this one after shutDown() stays.
			terminated = true;
			if (instance == this) {
				instance = null;
			}
		}
	}
	

	
	/**
	 * Downloads and parses the feed, then either updates the database or reports the count.
	 * Returns whether the category list changed; it is always false for count requests.
	 */
	private boolean doRefresh(Context cont, RefreshRequest item) throws Exception {
		boolean categoriesIsModified = false;
		int  density = retreiveDensity(cont);
		InputStream is = requestData(item, density);
		// The category is recorded once the server has answered with an accepted status and
		// content type, before the body is parsed.
		if (item.getCategoryId()!=null && (item.direction==RefreshDirection.UP || (item.direction==RefreshDirection.DOWN && item.cleanup))) {
			categoriesLoaded.add(item.getCategoryId().toString());
		}
		Feed feed;
		try {
			feed = parseFeed(is);
		} finally {
			is.close();
		}
		if (!item.isCountRefresh()) {
			checkIfFullLoaded(feed, item);
			categoriesIsModified = updateDB(cont, item, feed);
		}
		else {
			if (item.getHandler()!=null && feed.getNewsCount()!=null) {
				// The trimmed count text is parsed. A non-numeric value throws, and run() turns
				// that into REFRESH_ISSUE.
				Integer count = Integer.valueOf(feed.getNewsCount().trim()); 
				notifyOnCount(item, count);
			}
		}
		return categoriesIsModified;
	}

	/**
	 * Marks a DOWN request as exhausted when the reply is shorter than the requested count. For
	 * example, a count of "20" with 12 items returned adds the request's key to fullLoaded.
	 */
	private void checkIfFullLoaded(Feed feed, RefreshRequest item) {
		if (feed != null && item.getDirection().equals(RefreshDirection.DOWN)) {
			final Integer count = Integer.valueOf(item.getCount());
			if (feed.getNewsList() == null || (feed.getNewsList().size()<count)) {
				fullLoaded.add(item.toString());
			}
		}
	}
	

	/**
	 * Builds the POST form from the request and returns the response body stream, still open, for
	 * the caller to close. A non-200 status, or a reply that is not text/xml in UTF-8, throws
	 * instead.
	 */
	private InputStream requestData(RefreshRequest item, int  density)
			throws Exception {
		final HttpParams httpParams = new BasicHttpParams();
		// Connect and read timeouts of 10 seconds each; a timeout surfaces as an exception to
		// run().
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams); 
		// Count requests and news requests go to different endpoints with the same form fields.
		HttpPost httpPost = new HttpPost(item.isCountRefresh() ? 
				"http://feeds.example/feed/androidNewsCount.do" :
					"http://feeds.example/feed/androidNews2.do");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("recordsCount", item.getCount().toString()));
		nameValuePairs.add(new BasicNameValuePair("language", item.getLanguage()));
		// A density of at least DENSITY_MEDIUM (160 dpi) asks for "high" images. For example, 120
		// dpi sends "normal" and 240 dpi sends "high".
		nameValuePairs.add(new BasicNameValuePair("resolution", density>=DisplayMetrics.DENSITY_MEDIUM ? "high" : "normal"));
			
		// An initial load sends only the base fields plus initialLoad, with no rubric, tag or
		// time.
		if (item.isInitialRefresh()) {
			nameValuePairs.add(new BasicNameValuePair("initialLoad", "true"));
			this.olderNews = true;
		}
		else {
			if (item.getTag()!=null) {
				nameValuePairs.add(new BasicNameValuePair("tag", item.getTag()));
			}
			// UP without cleanup asks for the category's newer news. DOWN, or any cleanup request,
			// adds older=true.
			if (item.getDirection().equals(RefreshDirection.UP) && !item.cleanup) {
					nameValuePairs.add(new BasicNameValuePair("rubric", item.getCategoryId().toString()));
					this.olderNews = false;
				if (item.getFrom()!=null && !item.cleanup) {
					nameValuePairs.add(new BasicNameValuePair("fromTime", item.getFrom().toString()));
				}
			}
			else if (item.getDirection().equals(RefreshDirection.DOWN) || item.cleanup) {
					nameValuePairs.add(new BasicNameValuePair("rubric", item.getCategoryId().toString()));
					nameValuePairs.add(new BasicNameValuePair("older", "true"));
					this.olderNews = true;
				// In this branch cleanup may be true, so the check keeps fromTime out of cleanup
				// requests.
				if (item.getFrom()!=null && !item.cleanup) {
					nameValuePairs.add(new BasicNameValuePair("fromTime", item.getFrom().toString()));
				}
			}
		}
		final UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		form.setContentEncoding("UTF-8");
		httpPost.setEntity(form);
		final HttpResponse res = httpClient.execute(httpPost);
		
		if (res.getStatusLine().getStatusCode()!=200) {
			throw new Exception("Wrong status code - " + res.getStatusLine().getStatusCode());
		}
		
		String contentType = null;
		String charset = null;
		// Only the first element of the Content-Type header is read: its name is the media type
		// and its charset parameter the encoding.
		final HeaderElement[] hElem = res.getEntity().getContentType().getElements();
		if (hElem.length>0) {
			final HeaderElement elem = hElem[0];
			contentType = elem.getName();
			final NameValuePair param = elem.getParameterByName("charset");
			if (param!=null) {
				charset = param.getValue();
			}
		}
		
		// The charset comparison ignores case, so "UTF-8" and "utf-8" both pass.
		if (contentType==null || !contentType.contains("text/xml") || charset==null || !charset.equalsIgnoreCase("utf-8")) {
			throw new Exception("Wrong contentType or charset");
		}
		return res.getEntity().getContent();
	}
	
	private Feed parseFeed(InputStream is) {
		return new SaxFeedParser(new InputSource(is)).parse();
	}
	
	
	/**
	 * Works in phases, each on its own database connection: reconcile categories, remove stale
	 * news, merge brands, then insert the received news. Returns true when categories were added,
	 * removed, renamed, retagged or had their icons reset.
	 */
	private boolean updateDB(Context cont, RefreshRequest item, Feed feed) throws Exception {
		boolean categoriesIsModified = false;
		final DatabaseHelper mOpenHelper = new DatabaseHelper(cont);
		
		// Snapshot of the stored categories, read and closed before any writes begin.
		List<CategoryBean> existingCategories = new ArrayList<CategoryBean>();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			final Cursor c = db.query("category", 
					new String[] {"_id", 
				"cmsId", 
				"selected", 
				"position",
				"name",
				"tags",
				"iconUpdatedDate"
					}, 
					null, null, null, null, null);
			while (c.moveToNext()) {
				final int cmsidInd = c.getColumnIndex("cmsId");
				final int selInd = c.getColumnIndex("selected");
				final int posInd = c.getColumnIndex("position");
				final int iudInd = c.getColumnIndex("iconUpdatedDate");
				final int nameInd = c.getColumnIndex("name");
				final int tagsInd = c.getColumnIndex("tags");
				final Integer cmsId = c.getInt(cmsidInd);
				final Integer sel = c.getInt(selInd);
				final Integer pos = c.getInt(posInd);
				final String iconUpdatedDate = c.getString(iudInd);
				final String name = c.getString(nameInd);
				final String tags = c.getString(tagsInd);
				existingCategories.add(new CategoryBean(cmsId, sel, pos, iconUpdatedDate, name, tags));
			}
			c.close();
		db.close();
		Iterator<CategoryBean> dbCategoryIterator = existingCategories.iterator();

		// Each stored category is matched to a feed category by comparing its id as a string with
		// the trimmed feed id, so a feed id of "05" would not match a stored 5. A match copies the
		// user's selection and position into the feed category and marks it for update. The stored
		// entry is then dropped from the list, so only categories missing from the feed remain.
		while (dbCategoryIterator.hasNext()) {
			final CategoryBean dbCategory = dbCategoryIterator.next();
			for (final Category feedCategory : feed.getCategoriesList()) {
				if (dbCategory.cmsId!=null && feedCategory.getId()!=null && feedCategory.getId().trim().equals(dbCategory.cmsId.toString())) {					
					feedCategory.setSelected(dbCategory.getSelected());
					feedCategory.setPos(dbCategory.getPos());
					feedCategory.setInsert(false);
					if (!feedCategory.getName().equals(dbCategory.getName()) || (feedCategory.getTags()==null && dbCategory.getTags()!=null) ||
							(feedCategory.getTags()!=null && dbCategory.getTags()==null) ||	!feedCategory.getTags().equals(dbCategory.getTags())) {
						categoriesIsModified = true;
					}
					// Icon blobs are cleared when no icon date is stored, or when the feed
					// supplies a different one.
					if (dbCategory.getUpdTime()==null || dbCategory.getUpdTime().trim().length()==0 || 
							( feedCategory.getIconUpdatedDate()!=null && 
								!feedCategory.getIconUpdatedDate().trim().equals(dbCategory.getUpdTime().trim()))) {
						feedCategory.setRemoveBlobs(true);
					}
					dbCategoryIterator.remove();
					break;
				}
			}
		}
		
		// Categories missing from the feed are deleted along with all of their news.
		final List<String> deleteCategories = new ArrayList<String>();
		
		if (existingCategories.size()>0) {
			for (final CategoryBean bean : existingCategories) {
				deleteCategories.add(bean.getCmsId().toString());
			}
		}
		
		try {
			db = mOpenHelper.getWritableDatabase();
			
			db.beginTransaction();
			if (deleteCategories.size()>0) {
				categoriesIsModified = true;
				for (final String id : deleteCategories) {
					db.delete("category", "cmsId=?", new String[] {id});
					db.delete("newsitem", "categoryId=?", new String[] {id});
				}
			}
			// Categories new to this feed are placed after the feed's own count and selected by
			// default. For example, a feed of 5 categories with two new ones gives them positions
			// 5 and 6.
			int posMax = feed.getCategoriesList().size();
			for (final Category category : feed.getCategoriesList()) {
				if (category.getPos()==null) {
					category.setPos(posMax);
					category.setSelected(1);
					posMax++;
				}
				final ContentValues values = new ContentValues();
				values.put("cmsId", category.getId().trim());
				values.put("name", category.getName());
				values.put("selected", category.getSelected());
				values.put("position", category.getPos());
				values.put("tags", category.getTags()!=null ? category.getTags().trim() : "");
				values.put("iconActivePath", category.getIconActivePath());
				values.put("iconInactivePath", category.getIconInactivePath());
				values.put("iconUpdatedDate", category.getIconUpdatedDate());
				if (category.isInsert()) {
					categoriesIsModified = true;
					db.insert("category", "name", values);
				}
				else {
					// Nulling both icon columns discards the stored images for a category whose
					// icon date changed.
					if (category.isRemoveBlobs()) {
						categoriesIsModified = true;
						values.putNull("iconActive");
						values.putNull("iconInactive");
					}
					db.update("category", values, "cmsId=?", 
							new String[] {category.getId().trim()});
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			db.close();
		}
		
		// news we will delete from received feed
		final Map<String, List<String>> deleteNews = new HashMap<String, List<String>>();
		if (feed.getNewsList()!=null) {
			for (final NewsItem ni : feed.getNewsList()) {
				// Key is the trimmed category id; each list holds the trimmed news ids received
				// for that category.
				List<String> catNews = deleteNews.get(ni.getCategoryId().trim());
				if (catNews==null) {
					catNews = new LinkedList<String>();
					deleteNews.put(ni.getCategoryId().trim(), catNews);
				}
				catNews.add(ni.getId().trim());
			}
		}
		
		try {
			db = mOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// A cleanup removes the category's news, narrowed to one tag when a tag is given.
			// Stored tags are matched as ",tag," inside the column. The tag is placed in the SQL
			// text, so single quotes are doubled: "it's" becomes "it''s". With neither tag nor
			// category nothing is deleted.
			if (item.cleanup) {
				if (item.getTag()!=null) {
					String tag = item.getTag().replace("'", "''");
					db.delete("newsitem", "categoryId=? and tags LIKE '%," + tag + ",%'", 
							new String[] {item.getCategoryId().toString()});
				}
				else if (item.getCategoryId()!=null) {
					db.delete("newsitem", "categoryId=?", 
							new String[] {item.getCategoryId().toString()});
				}
			}
			else {
				// Without cleanup, only rows for the received news ids are deleted, so the inserts
				// below do not duplicate them.
				for (final String catId : deleteNews.keySet()) {
					for (final String nId : deleteNews.get(catId)) {
						db.delete("newsitem", "cmsId=? and categoryId=? ", new String[] {nId, catId});
					}
				}
			}
			db.setTransactionSuccessful(); 
		}
		finally {
			db.endTransaction();
			db.close();
		}
		// Brand changes run outside any transaction; only the news inserts after them are
		// transactional.
		try {
			// brands processing
			db = mOpenHelper.getWritableDatabase();
			final List<Brand> newBrands = feed.getBrandsList();
			if (newBrands!=null && !newBrands.isEmpty()) {
				final List<Brand> currentBrands = new ArrayList<Brand>();
				final Cursor bCur = db.query("brand", 
						new String[] {"_id", 
							"key", 
							"timestamp", 
							"LINK",
							"uri",
							"DATA"
						}, 
						null, null, null, null, null);
				while (bCur.moveToNext()) {
					final int keyInd = bCur.getColumnIndex("key");
					final int timeStampInd = bCur.getColumnIndex("timestamp");					
					final int linkInd = bCur.getColumnIndex("LINK");
					final int uriInd = bCur.getColumnIndex("uri");
					final int dataInd = bCur.getColumnIndex("DATA");
					final String key = bCur.getString(keyInd);
					final String timeStamp = bCur.getString(timeStampInd);
					final String link = bCur.getString(linkInd);
					final String uri = bCur.getString(uriInd);
					final byte[] data = bCur.getBlob(dataInd);
					
					final Brand b = new Brand();
					b.setKey(key);
					b.setTimestamp(timeStamp);
					b.setLink(link);
					b.setUri(uri);
					b.setImgData(data);
					
					currentBrands.add(b);
				}
				bCur.close();
				
				boolean brandsHaveDifferences = false;
				Iterator<Brand> iterator = currentBrands.iterator();
				
				// Drops stored brands whose key no longer appears in the feed.
				while (iterator.hasNext()) {
					final Brand cb = iterator.next();
					boolean brandKeyExists = false;
					for (final Brand brand : newBrands) {
						if (brand.getKey().equals(cb.getKey())) {
							brandKeyExists = true;
							break;
						}
					}
					if (!brandKeyExists) {
						iterator.remove();
						brandsHaveDifferences = true;
					}
				}
				// A feed brand with a known key but a new timestamp replaces the link and uri and
				// drops the stored image. An unknown key is added as received.
				iterator = newBrands.iterator();
				while (iterator.hasNext()) {
					final Brand nb = iterator.next();
					boolean brandKeyExists = false;
					for (final Brand cb : currentBrands) {
						if (nb.getKey().equals(cb.getKey())) {
							if (!nb.getTimestamp().equals(cb.getTimestamp())) {
								cb.setTimestamp(nb.getTimestamp());
								cb.setLink(nb.getLink());
								cb.setUri(nb.getUri());
								cb.setImgData(null);
								brandsHaveDifferences = true;
							}
							brandKeyExists = true;
							break;
						}
					}
					if (!brandKeyExists) {
						currentBrands.add(nb);
						brandsHaveDifferences = true;
					}
				}
	
				// On any difference the table is rewritten from the merged list. Stored image data
				// survives only for brands whose timestamp did not change.
				if (brandsHaveDifferences) {
					db.delete("brand", null, null);
					for (final Brand brand : currentBrands) {
						final ContentValues values = new ContentValues();
						values.put("key", brand.getKey());
						values.put("timestamp", brand.getTimestamp());								
						values.put("LINK", brand.getLink());
						values.put("uri", brand.getUri());
						if (brand.getImgData()!=null) {
							values.put("DATA", brand.getImgData());
						}
						db.insert("brand", "key", values);
					}
				}
				// A FullImageDownloader is constructed for each complete brand that has no image
				// data.
				for (final Brand brand : currentBrands) {
					if (brand.getKey()!=null && brand.getTimestamp()!=null && brand.getLink()!=null
							&& brand.getImgData()==null) {
						new FullImageDownloader(new ImageWithType(brand.getKey(), 4), 
								brand.getLink(), cont);
					}
				}
			}
			else {
				// new feed has no brand element - so we must delete ones from db
				db.delete("brand", null, null);
			}
			// brands processing finished
			
			db.beginTransaction();
			// A reply without news becomes an empty list, so the checks and loop below run over
			// zero items.
			if (feed.getNewsList()==null) {
				feed.setNewsList(new LinkedList<NewsItem>());
			}
			// A newer-news reply that fills the requested count replaces the category's stored
			// news entirely. For example, a count of "20" with 20 items returned clears the
			// category first, while 15 items are added beside the existing ones.
			if (!olderNews && (feed.getNewsList().size() >= Integer.valueOf(item.getCount()))) {
				db.delete("newsitem", "categoryId=?", 
						new String[] {item.getCategoryId().toString()});
			}
			for (final NewsItem newsItem : feed.getNewsList()) {
				final ContentValues values = new ContentValues();
				values.put("isLoadedFromNewsLink", 0);
				values.put("cmsId", newsItem.getId().trim());
				values.put("webId", newsItem.getWebId().trim());
				values.put("categoryId", newsItem.getCategoryId().trim());
				// Names have HTML entities decoded, so "&amp;" is stored as "&"; the comment text
				// and user are decoded the same way.
				values.put("name", StringEscapeUtils.unescapeHtml(newsItem.getName().trim()));								
				values.put("summary", newsItem.getSummary().trim());
				values.put("pubTime", newsItem.getPubTime().trim());
				values.put("img", newsItem.getPhoto1().trim());
				values.put("time", newsItem.getTime().trim());
				// A video is recorded only when both paths are non-blank; otherwise both are
				// stored as null.
				if (newsItem.getFullVideoPath()!=null 
					&& newsItem.getFullVideoPath().trim().length()>0 && newsItem.getMobileVideoPath()!=null 
					&& newsItem.getMobileVideoPath().trim().length()>0) 
				{
					values.put("fullVideoPath", newsItem.getFullVideoPath().trim());
					values.put("mobileVideoPath", newsItem.getMobileVideoPath().trim());
					values.put("haveVideo", 1);
				} else {
					values.putNull("fullVideoPath");
					values.putNull("mobileVideoPath");
					values.put("haveVideo", 0);					
				}
				
				// isPhotoNews and haveComments are 1 only for non-blank imagesData and
				// lastComment.
				if (newsItem.getImagesData() != null && newsItem.getImagesData().trim().length()>0) {
					values.put("isPhotoNews", 1);
				} else {
					values.put("isPhotoNews", 0);					
				}
				
				if (newsItem.getLastComment()!=null && newsItem.getLastComment().trim().length()>0) {
					values.put("haveComments", 1);
				}
				else {
					values.put("haveComments", 0);
				}
				values.put("commentsCount", newsItem.getCommentsCount()!=null ? newsItem.getCommentsCount().trim() : null);
				values.put("lastComment", newsItem.getLastComment()!=null ? 
						StringEscapeUtils.unescapeHtml(newsItem.getLastComment().trim()) : null);
				values.put("commentUser", newsItem.getCommentUser()!=null ? 
						StringEscapeUtils.unescapeHtml(newsItem.getCommentUser().trim()) : null);
				values.put("commentTime", newsItem.getCommentTime()!=null ? newsItem.getCommentTime().trim() : null);
				values.put("bigImage", newsItem.getPhoto2().trim());
				if (newsItem.getImagesData()!= null) {
					values.put("imagesData", newsItem.getImagesData().trim());
				}
				values.put("tags", newsItem.getTags().trim()); 
				// Marks whether this row arrived through a tag-filtered request.
				if (item.getTag()==null) {
					values.put("isLoadedByTag", 0);
				}
				else {
					values.put("isLoadedByTag", 1);
				}
				db.insert("newsitem", "name", values);
				
			}
			db.setTransactionSuccessful();
		}
		finally {
			// Brand processing runs before beginTransaction, so a failure there leaves none open.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
		}
		return categoriesIsModified;
	}
	
	/**
	 * Returns the default display's density in dpi, used by requestData() to choose image
	 * resolution.
	 */
	private int retreiveDensity(Context cont) {
		WindowManager windowManager = (WindowManager) cont.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.densityDpi; 
					
	}
	
	/**
	 * The thread starts as soon as it is constructed, so getInstance() always hands out a running
	 * worker.
	 */
	private RefreshData() {
		super();
		setName("RefreshData");
		start();
	}
	
	/**
	 * Returns false when the worker is stopping or stopped, or when a request is still waiting. A
	 * request already taken for processing does not count as waiting, so at most one waits behind
	 * the active one.
	 */
	public boolean requestRefresh(Handler handler, Context context, Integer categoryId, RefreshDirection direction,
			String language, String count, Long from, String tag, boolean initialRefresh, boolean countRefresh,
			boolean cleanup) {
		if (shuttingDown || terminated) {
			return false;
		}
		if (!queue.isEmpty()) {
			return false;
		}
		try {
			final RefreshRequest rr = new RefreshRequest(handler, context, categoryId, direction, language, 
			        											count, from, tag, initialRefresh, countRefresh, cleanup);
			// A NO-direction request forgets every "loaded to the end" mark.
			if (direction!=null && direction.equals(RefreshDirection.NO)) {
			    fullLoaded.clear();
			}
			queue.put(rr);
			return true;
		} catch (InterruptedException iex) {
			iex.printStackTrace();
			Thread.currentThread().interrupt();
			throw new RuntimeException("Unexpected interruption");
		}
	}

	
	/**
	 * Builds the same key that checkIfFullLoaded() stores. Count, time and flags play no part, so
	 * for example "uk_DOWN_7_null" answers for any page size.
	 */
	public boolean checkIfLoadedToTheEnd(Integer categoryId, RefreshDirection direction, String language, String tag) {
		final RefreshRequest rr = new RefreshRequest(null, null, categoryId, direction, language, null, null, tag, false, false, false);
		return fullLoaded.contains(rr.toString());
	}
	
	/**
	 * Creates a new worker when none exists: on first use, after shutDown(), or after the previous
	 * worker's loop ended.
	 */
	public static RefreshData getInstance() {
		if (instance==null) {
			instance = new RefreshData();
		}
		return instance;
	}

	public synchronized boolean isActiveRefresh() {
		return state == 1;
	}

	/**
	 * Clears instance first so the next getInstance() starts a fresh worker. The sentinel is
	 * queued behind any waiting request, so this worker finishes that request before stopping.
	 */
	public void shutDown() {
		shuttingDown = true;
		try {
			instance = null;
			queue.put(new RefreshRequest(null, null, SHUTDOWN_REQ, RefreshDirection.NO, null, null, null, null, false, false, false));
		} catch (Exception e) {
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
	}
	
	/**
	 * Sends REFRESH_OK with the categoriesIsModified flag in the message's Bundle.
	 */
	private void notifyOnDownload(Handler handler, boolean categoriesIsModified) {
		synchronized (this) {
			if (handler != null) {
				final Message m = new Message();
				final Bundle data = new Bundle();
				data.putBoolean("categoriesIsModified", categoriesIsModified);
				m.setData(data);
				m.what = REFRESH_OK;
				handler.sendMessage(m);
			}
		}
	}
	
	/**
	 * Sends the count along with whichever of category, tag, from time and language the request
	 * carried, identifying the query the count belongs to.
	 */
	private void notifyOnCount(RefreshRequest item, Integer count) {
		synchronized (this) {
			if (item.getHandler() != null) {
				final Message msg = new Message();
				final Bundle data = new Bundle();
				data.putInt("count", count);
				if (item.getCategoryId() != null) {
					data.putInt("category", item.getCategoryId());
				}
				if (item.getTag() != null) {
					data.putString("tag", item.getTag());
				}
				if (item.getFrom() != null) {
					data.putLong("from", item.getFrom());
				}
				if (item.getLanguage() != null) {
					data.putString("language", item.getLanguage());
				}
				msg.setData(data);
				item.getHandler().sendMessage(msg);
			}
		}
	}
	
	/**
	 * Snapshot of one stored category row, used only to match against the feed in updateDB().
	 */
	private final static class CategoryBean {
		private Integer cmsId;
		private Integer selected;
		private Integer pos;
		private String updTime;
		private String name;
		private String tags;
		
		public CategoryBean(Integer cmsId, Integer selected, Integer pos) {
			this.cmsId = cmsId;
			this.selected = selected;
			this.pos = pos;
		}
		
		public CategoryBean(Integer cmsId, Integer selected, Integer pos, String updTime, String name, String tags) {
			this.cmsId = cmsId;
			this.selected = selected;
			this.pos = pos;
			this.updTime = updTime;
			this.name = name;
			this.tags = tags;
		}

		public Integer getCmsId() {
			return cmsId;
		}

		public void setCmsId(Integer cmsId) {
			this.cmsId = cmsId;
		}

		public Integer getSelected() {
			return selected;
		}

		public void setSelected(Integer selected) {
			this.selected = selected;
		}

		public Integer getPos() {
			return pos;
		}

		public void setPos(Integer pos) {
			this.pos = pos;
		}

		public String getUpdTime() {
			return updTime;
		}

		public void setUpdTime(String updTime) {
			this.updTime = updTime;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getTags() {
			return tags;
		}

		public void setTags(String tags) {
			this.tags = tags;
		}
	}
	
	/**
	 * NO sends neither rubric nor direction fields unless the request is a cleanup. Queuing it
	 * also clears fullLoaded.
	 */
	public enum RefreshDirection {
		NO, 
		UP, 
		DOWN
	};
	
	/**
	 * Carries all parameters of one refresh, together with the Handler and Context used to report
	 * and store its result.
	 */
	private final static class RefreshRequest {
		private Handler handler;
		private Context context;
		private Integer categoryId;
		private RefreshDirection direction;
		private String language;
		private String count;
		private Long from;
		private String tag;
		private boolean initialRefresh;
		private boolean countRefresh;
		private boolean cleanup;
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(language!=null ? language : "null").append("_");
			sb.append(direction.name()).append("_");
			sb.append(categoryId!=null ? categoryId : "null").append("_");
			sb.append(tag!=null ? tag : "null");
			return sb.toString();
		}
		
		public RefreshRequest(Handler handler, Context context, Integer categoryId, RefreshDirection direction,
				String language, String count, Long from, String tag, boolean initialRefresh, boolean countRefresh,
				boolean cleanup) {
			super();
			this.handler = handler;
			this.context = context;
			this.categoryId = categoryId;
			this.direction = direction;
			this.language = language;
			this.count = count;
			this.from = from;
			this.tag = tag;
			this.initialRefresh = initialRefresh;
			this.countRefresh = countRefresh;
			this.cleanup = cleanup;
		}

		public Handler getHandler() {
			return handler;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public Integer getCategoryId() {
			return categoryId;
		}

		public void setCategoryId(Integer categoryId) {
			this.categoryId = categoryId;
		}

		public RefreshDirection getDirection() {
			return direction;
		}

		public void setDirection(RefreshDirection direction) {
			this.direction = direction;
		}

		public String getLanguage() {
			return language;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public String getCount() {
			return count;
		}

		public void setCount(String count) {
			this.count = count;
		}

		public Long getFrom() {
			return from;
		}

		public void setFrom(Long from) {
			this.from = from;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public boolean isInitialRefresh() {
			return initialRefresh;
		}

		public void setInitialRefresh(boolean initialRefresh) {
			this.initialRefresh = initialRefresh;
		}

		public boolean isCountRefresh() {
			return countRefresh;
		}

		public void setCountRefresh(boolean countRefresh) {
			this.countRefresh = countRefresh;
		}

		public boolean isCleanup() {
			return cleanup;
		}

		public void setCleanup(boolean cleanup) {
			this.cleanup = cleanup;
		}
	}
}
