/*
 * Shows news categories as tabs, each opening the news list for one category, and keeps the tab
 * icons and header brand image in step with the content provider. buildTabs reads the category
 * rows by position and makes a tab for each selected row; if the table is empty it asks
 * RefreshData to load data and builds again from loadEmptyHandler. Rows without stored icons are
 * passed to a CategoryIconsDownloader thread, whose results reach iconsHandler, get saved to the
 * database and replace the icon on the tab found through tabsMap. rebuildTabs clears and rebuilds
 * the tabs while keeping the selected tab by its tag.
 */
package ua.com.tv24.news.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedTabActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.AlertUtil;
import ua.com.tv24.news.util.CategoryIconsDownloader;
import ua.com.tv24.news.util.NewsApplication;
import ua.com.tv24.news.util.RefreshData;
import ua.com.tv24.news.util.ga.GAStatsCreator;
import ua.com.tv24.news.util.gigya.GSAPIHolder;

public class MainActivity extends TrackedTabActivity {

	/**
	 * Maps a category cmsId to its tab index; buildTabs replaces it on every build, so
	 * iconsHandler always finds indexes for the current tabs.
	 */
	Map<Integer, Integer> tabsMap;
	
	/**
	 * Progress dialog shown while data loads; both load handlers dismiss it, so it must be
	 * assigned before their messages arrive.
	 */
	ProgressDialog dialog;
	
	/**
	 * Cached font, loaded lazily by getRobotoMedium and null until loaded.
	 */
	Typeface robotoMedium = null;
	
	/**
	 * Handles the result of the refresh started by buildTabs when no categories were stored.
	 */
	private Handler loadEmptyHandler = new Handler(){
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// A what of 0 means the load failed; closing the alert finishes the activity, because
			// with no categories there are no tabs to show.
			if (msg.what == 0) {
				AlertDialog alertDialog = AlertUtil.createNoConnectionAlert(MainActivity.this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialog.show();
			} else {
				// Any other result means data was loaded, so the tabs are built again from the
				// filled table.
				buildTabs(null);
			}
		}
	};
	
	private Handler loadHandler = new Handler() {
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// Here a failure only shows the alert with a button that does nothing, and sets the
			// shared flag that the alert was shown, so the current tabs stay in place.
			if (msg.what == 0) {
				NewsApplication.connectionErrorMessageWasShownOnce = true;
				AlertDialog alertDialog = AlertUtil.createNoConnectionAlert(MainActivity.this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alertDialog.show();
			} else {
				rebuildTabs();
			}			
		}
	};
	
	/**
	 * Receives one message per downloaded category, with the cmsId in the "id" extra and the icon
	 * bytes in CategoryIconsDownloader.iconsCache.
	 */
	private Handler iconsHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			
			Integer cmsId = msg.getData().getInt("id", -1);
			
			// The default of -1 and any id of 0 or below are ignored, so a message without an id
			// does nothing.
			if (cmsId.intValue() > 0) {
			
				CategoryIconsDownloader.CategoryIcon ci = CategoryIconsDownloader.iconsCache.get(cmsId);
				
				if (ci != null) {
				
					// The entry is removed from the cache before use, so each download is applied
					// once.
					CategoryIconsDownloader.iconsCache.remove(cmsId);
					
					byte[] active = ci.getActiveIcon();
					byte[] inactive = ci.getInactiveIcon();
					
					ContentValues values = new ContentValues();
					if (active != null) {
						values.put("iconActive", active);
					}
					if (inactive != null) {
						values.put("iconInactive", inactive);
					}
					// The row is only updated when at least one icon arrived; a missing icon is
					// left as it was in the database.
					if (active != null || inactive != null) {
						getContentResolver().update(CategoryMetadata.CONTENT_URI, values, "cmsId=?", new String[] {cmsId.toString()});
					}
					
					// A missing icon here becomes the stub drawable, as in prepareCustomTabIcon.
					StateListDrawable icon = prepareCustomTabIcon(ci.getActiveIcon(), ci.getInactiveIcon());
					
					if (tabsMap != null) {
						Integer ind = tabsMap.get(cmsId);
						// A category that is not selected has no tab and no tabsMap entry; its
						// icon is still saved, but no view changes.
						if (ind != null) {
							View oneTab = getTabHost().getTabWidget().getChildTabViewAt(ind);
							if (oneTab != null) {
								ImageView iv = (ImageView) oneTab.findViewById(android.R.id.icon);
								iv.setImageDrawable(icon);
							}
						}

					}
					
				}
				
			}
			
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch from the splash screen clears RefreshData's collections before any tabs are
		// built from them.
		boolean fromSplash = false;
		if (getIntent().getExtras() != null) {
			fromSplash = getIntent().getExtras().getBoolean("fromSplash", false);
		}
		if (fromSplash) {
			RefreshData.resetCollections();
		}
		// The locale is set before setContentView so the layout inflates with strings in the
		// chosen language.
		forceLanguage();
		// The no-title feature has to be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tabs);
		if (getIntent().getExtras() != null) {
			// The flag is removed after it is read, so later reads of this intent see no splash
			// launch.
			getIntent().removeExtra("fromSplash");
		}
		buildTabs(null);
		
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		initGsApi();
	}

	/**
	 * The brand image is read again on every resume, so a header saved by a refresh appears when
	 * the user comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// show brand image
		
		Bitmap brandBitmap = null;
		String brandUri = null;
	
		// Only the first row with key "HEADER" is used; its DATA blob is the image and its uri
		// column is the click target.
		Cursor cur = getContentResolver().query(BrandMetadata.CONTENT_URI, null, "key=?", new String[] { "HEADER" }, null);
		if (cur.moveToFirst()) {
			int dataInd = cur.getColumnIndex("DATA");
			int uriInd = cur.getColumnIndex("uri");
			
			byte[] data = cur.getBlob(dataInd);
			brandUri = cur.getString(uriInd);
			if (data != null) {
				try {
					// A blob that cannot be decoded leaves brandBitmap null, and the image view is
					// then hidden.
					brandBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Exception e) {
					Log.e("MainActivity", e.getMessage(), e);
				}
			}
		}
		cur.close();
		
		final ImageView topBrand = (ImageView) findViewById(R.id.topBrand);
		if (brandBitmap == null) {
			topBrand.setVisibility(View.GONE);
		} else {
			topBrand.setImageBitmap(brandBitmap);
			// A blank or missing uri removes the click listener, so a listener set on an earlier
			// resume does not stay attached.
			if (brandUri != null && brandUri.trim().length() > 0) {
				final String bu = brandUri;
				topBrand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicking posts a brand-click event and opens the uri with ACTION_VIEW;
						// any exception, such as no activity able to handle the uri, is swallowed.
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);  
						    	i.setData(Uri.parse(bu));
						    	GAStatsCreator.postBrandClick(null, Uri.parse(bu).toString());
						    startActivity(i);
						} catch (Exception e) {}						
					}
				});
			} else {
				topBrand.setOnClickListener(null);
			}
			topBrand.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * Reads the "language" preference, default "ua", and applies it both as the default Locale and
	 * to the base context's resources.
	 */
	private void forceLanguage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = new Configuration();
		String language = prefs.getString("language", "ua");  
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		config.locale = locale;  
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Returns the cached font, loading it from assets the first time. On failure the exception is
	 * reported to the tracker and null is returned; the field stays null, so the next call tries
	 * again.
	 */
	private Typeface getRobotoMedium() {
		if (robotoMedium == null) {
			try {
				robotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"); 
			} catch (Exception e) {
				EasyTracker.getTracker().trackException(e.getMessage(), e, false);
			}
		}
		
		return robotoMedium;
	}

	/**
	 * Initializes GS API if it was not initialized before
	 */
	private void initGsApi() {
		if (GSAPIHolder.getGsapi() == null) {
			GSAPIHolder.initGsapi(this);
		}
	}
	
	/**
	 * The current tag is saved before clearAllTabs removes the tabs, and buildTabs reselects it if
	 * a tab with that tag is created again. The index is set to 0 before clearing so the host does
	 * not keep pointing at a tab that no longer exists.
	 */
	public void rebuildTabs() {
		String currentTabTag = getTabHost().getCurrentTabTag();
		getTabHost().setCurrentTab(0);
		getTabHost().clearAllTabs();
		buildTabs(currentTabTag);
	}
	
	/**
	 * Builds a two-state icon from raw image bytes: the active image while the tab is selected and
	 * the inactive image otherwise. Either side falls back to menu_news_stub when its bytes are
	 * null or do not decode.
	 */
	@SuppressWarnings("deprecation")
	private StateListDrawable prepareCustomTabIcon(byte[] active, byte[] inactive) {
		
		Bitmap activeIconBitmap = null;
		Bitmap inactiveIconBitmap = null;
		
		if (active != null) {
			
			activeIconBitmap = BitmapFactory.decodeByteArray(active, 0, active.length);
			
		}
		
		if (inactive != null) {
			
			inactiveIconBitmap = BitmapFactory.decodeByteArray(inactive, 0, inactive.length);
			
		}
		
		// scaling
		
	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(displaymetrics);
	    // The target size is in dp per density bucket, converted to pixels with the display's
	    // scale. For example, on a high-density screen (scale 1.5) 58 dp gives 87 px, and on a
	    // medium-density screen (scale 1.0) 32 dp gives 32 px. Both images are scaled to that
	    // square.
	    int density = displaymetrics.densityDpi;
	    
	    int px = 0;
	    switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displaymetrics);			
			if (activeIconBitmap != null) {
				activeIconBitmap = Bitmap.createScaledBitmap(activeIconBitmap, px, px, true);
			}
			if (inactiveIconBitmap != null) {
				inactiveIconBitmap = Bitmap.createScaledBitmap(inactiveIconBitmap, px, px, true);
			}
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displaymetrics);
			if (activeIconBitmap != null) {
				activeIconBitmap = Bitmap.createScaledBitmap(activeIconBitmap, px, px, true);
			}
			if (inactiveIconBitmap != null) {
				inactiveIconBitmap = Bitmap.createScaledBitmap(inactiveIconBitmap, px, px, true);
			}
			break;
		case DisplayMetrics.DENSITY_TV:
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, displaymetrics);
			if (activeIconBitmap != null) {
				activeIconBitmap = Bitmap.createScaledBitmap(activeIconBitmap, px, px, true);
			}
			if (inactiveIconBitmap != null) {
				inactiveIconBitmap = Bitmap.createScaledBitmap(inactiveIconBitmap, px, px, true);
			}
			break;
		case DisplayMetrics.DENSITY_HIGH:
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, displaymetrics);
			if (activeIconBitmap != null) {
				activeIconBitmap = Bitmap.createScaledBitmap(activeIconBitmap, px, px, true);
			}
			if (inactiveIconBitmap != null) {
				inactiveIconBitmap = Bitmap.createScaledBitmap(inactiveIconBitmap, px, px, true);
			}
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, displaymetrics);
			if (activeIconBitmap != null) {
				activeIconBitmap = Bitmap.createScaledBitmap(activeIconBitmap, px, px, true);
			}
			if (inactiveIconBitmap != null) {
				inactiveIconBitmap = Bitmap.createScaledBitmap(inactiveIconBitmap, px, px, true);
			}
			break;
		// Densities not listed above use 28 dp.
		default:
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, displaymetrics);
			if (activeIconBitmap != null) {
				activeIconBitmap = Bitmap.createScaledBitmap(activeIconBitmap, px, px, true);
			}
			if (inactiveIconBitmap != null) {
				inactiveIconBitmap = Bitmap.createScaledBitmap(inactiveIconBitmap, px, px, true);
			}
			break;
		}
	    
		// StateListDrawable uses the first state set that matches, so the selected state must come
		// before the empty set, which matches every state.
		StateListDrawable icon = new StateListDrawable();
		icon.addState(new int[]{ android.R.attr.state_selected }, activeIconBitmap != null ? new BitmapDrawable(activeIconBitmap) : (getResources().getDrawable(R.drawable.menu_news_stub)));
		icon.addState(new int[]{ }, inactiveIconBitmap != null ? new BitmapDrawable(inactiveIconBitmap) : getResources().getDrawable(R.drawable.menu_news_stub));

		return icon;
	}
	
    /**
     * Sets each tab's width to 1.2 times its layout height; for example a height of 60 px gives a
     * width of 72 px. It relies on the height already being set in the tab's layout params.
     */
    private void setTabWidths() {

    	TabWidget widget = getTabWidget();
    	for (int i = 0; i < widget.getChildCount(); i++) {
	        View v = widget.getChildAt(i);

	        v.getLayoutParams().width = (int) (v.getLayoutParams().height * 1.2);
    	}
    	
    }
    
	/**
	 * Returns true when the category table has rows, even if none are selected; it then builds
	 * tabs only for the selected rows. When the table is empty it starts a refresh and returns
	 * false, and loadEmptyHandler builds the tabs later.
	 */
	private boolean buildTabs(String currentTabTag) {
		
		boolean success = false;
		
		tabsMap = new HashMap<Integer, Integer>();
		
		List<CategoryIconsDownloader.CategoryIcon> iconsToDownload = new ArrayList<CategoryIconsDownloader.CategoryIcon>();
		
		boolean haveAny = false;
    	List<CategoryBean> cats = new ArrayList<CategoryBean>();
        Cursor c = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, null, null, "position ASC");
        if (c.getCount() > 0) {
        	haveAny = true;
        }
        
		while(c.moveToNext()) {
			int cmsidInd = c.getColumnIndex("cmsId");
			int nameInd = c.getColumnIndex("name");
			int selInd = c.getColumnIndex("selected");
			int posInd = c.getColumnIndex("position");
			
			int aiInd = c.getColumnIndex("iconActive");
			int iiInd = c.getColumnIndex("iconInactive");
			
			Integer cmsId = c.getInt(cmsidInd);
			String name = c.getString(nameInd);
			Integer sel = c.getInt(selInd);
			Integer pos = c.getInt(posInd);
			
			// Any row, selected or not, that lacks either stored icon is queued for download using
			// its two icon paths.
			if (c.isNull(aiInd) || c.isNull(iiInd)) {
				iconsToDownload.add(new CategoryIconsDownloader.CategoryIcon(cmsId, 
																			 c.getString(c.getColumnIndex("iconActivePath")), 
																			 c.getString(c.getColumnIndex("iconInactivePath"))));
			}
			
			// Only rows whose selected column is 1 become tabs; the row order is kept from the
			// position sort.
			if (sel.intValue() == 1) {
				CategoryBean cb = new CategoryBean(cmsId, name, sel, pos);
				cats.add(cb);
				if (!c.isNull(aiInd)) {
					byte[] blob = c.getBlob(aiInd);
					cb.setActive(blob);
				}
				
				if (!c.isNull(iiInd)) {
					byte[] blob = c.getBlob(iiInd);
					cb.setInactive(blob);
				}
			}
			
		}
		c.close();
		
    	if (haveAny) {
            if (cats.size() > 0) {
            	success = true;
        		Resources res = getResources();

        		TabHost tabHost = getTabHost();
        		Intent intent;
        		
        		int counter = 0;
        		
        		for (CategoryBean cat : cats) {
        			// Each tab's content is an ACTION_VIEW intent on the news items URI, with the
        			// category cmsId as a string in "categoryId".
        			intent = new Intent(Intent.ACTION_VIEW, NewsItemMetadata.CONTENT_URI);
        			intent.putExtra("categoryId", cat.cmsId.toString());
        			
        			StateListDrawable icons = prepareCustomTabIcon(cat.getActive(), cat.getInactive());
        			// The tag is "news" followed by the cmsId, so a tag saved by rebuildTabs
        			// matches the same category after a rebuild.
        			String tabTag = "news" + cat.cmsId.toString();
        			tabHost.addTab(tabHost.newTabSpec(tabTag)
                   	        .setIndicator(cat.getName(), icons).setContent(intent));
        			
        			if (currentTabTag != null && currentTabTag.equals(tabTag)) {
        				getTabHost().setCurrentTabByTag(currentTabTag);
        			}
        			
        			// Tab indexes follow the order the tabs are added, so counter matches the
        			// TabWidget child index used by iconsHandler.
        			tabsMap.put(cat.cmsId, counter);
        			
        			
        			counter++;
        		}
        		
        		setTabWidths();
        		
        		Typeface tf = getRobotoMedium();
        		
        		for (int i = 0; i < getTabWidget().getTabCount(); i++) {
        			getTabWidget().getChildTabViewAt(i).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background));
        			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getTabWidget().getChildTabViewAt(i).getLayoutParams();
        			
        			// hack
        			// reflect margins
        			try {
		   			     // Looks in the superclass of the tab's layout params for fields named
		   			     // startMargin and endMargin. A negative start becomes 0, and a negative
		   			     // end becomes 1 except on the last tab, where it becomes 0. If the fields
		   			     // are missing nothing changes, and any reflection error is logged and
		   			     // reported to the tracker.
		   			     if (params.getClass().getSuperclass() != null) {
		   			    	 Field[] fields = params.getClass().getSuperclass().getDeclaredFields();
		   			    	 Field endMargin = null;
		   			    	 Field startMargin = null;
		   			    	 for (Field field : fields) {
		   			    		 if (field.getName().equals("endMargin")) {
		   			    			 endMargin = field;
		   			    		 } else if (field.getName().equals("startMargin")) {
		   			    			 startMargin = field;
		   			    		 }
		   			    	 }
		   			    	 
		   			    	 if (startMargin != null && endMargin != null) {
		   			    		 if (!startMargin.isAccessible()) {
		   			    			 startMargin.setAccessible(true);
		   			    		 }
		   			    		 if (!endMargin.isAccessible()) {
		   			    			 endMargin.setAccessible(true);
		   			    		 }
		   			    		 
		   			    		 if (startMargin.getInt(params) < 0) {
		   			    			 startMargin.setInt(params, 0);
		   			    		 }
		   			    		 
		   			    		 if (endMargin.getInt(params) < 0) {
		   			    			if (i < (getTabWidget().getTabCount() - 1)) {
		   			    				endMargin.setInt(params, 1);
		   			    			} else {
		   			    				endMargin.setInt(params, 0);
		   			    			}
		   			    		 }
		   			    		 
		   			    	 }
		   			     }      					
        			} catch (Exception e) {
        				Log.e("Northwind reflection hack", e.getMessage(), e);
        				EasyTracker.getTracker().trackException(e.getMessage(), e, false);
        			}

        			// Every tab except the last gets a 1 px right margin, which leaves a gap
        			// between neighbouring tabs; the last tab gets none.
        			if ( i == 0 ) {
        				params.setMargins(0, 0, 1, 0); //substitute parameters for left, top, right, bottom
        			} else if (i < (getTabWidget().getTabCount() - 1)) {
        				params.setMargins(0, 0, 1, 0); //substitute parameters for left, top, right, bottom
        			} else {
        				params.setMargins(0, 0, 0, 0); //substitute parameters for left, top, right, bottom
        			}
        			
                	TextView tv = (TextView) getTabWidget().getChildAt(i).findViewById(android.R.id.title);

        			// The title keeps its default font when the tab has no title view or the font
        			// failed to load.
        			if (tv != null && tf != null) {
        				tv.setTypeface(tf);
        			}
            	}
        		
        		// With no saved tag the first tab is selected; with a saved tag the selection was
        		// already made while adding tabs.
        		if (currentTabTag == null) {
        			tabHost.setCurrentTab(0);
        		}
        		
        		// load icons
        		
        	    if (!CategoryIconsDownloader.isRunning()) {
        			new CategoryIconsDownloader(iconsHandler, iconsToDownload).start();
        	    }
        	    
            } else {
            	success = true;
            }
    	} else {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		String language = prefs.getString("language", "ua");  
			// A missing or "ua" preference is sent to the refresh as "uk".
			if (language == null || language.equals("ua")) {
				language = "uk";
			}
			// loadCount defaults to "15" and is passed on to the refresh request as a string.
			String loadCount = prefs.getString("loadCount", "15");
            RefreshData rd = RefreshData.getInstance();
            rd.requestRefresh(loadEmptyHandler, this, null, RefreshData.RefreshDirection.NO, language, loadCount, null, null, true, false, true);   	
            // loadEmptyHandler was created on the thread that builds the activity, so its message
            // is handled only after this method returns, by which time dialog is assigned.
            dialog = ProgressDialog.show(MainActivity.this, "", MainActivity.this.getString(R.string.wait), true);
    	}
    	
    	return success;
	}	

	/**
	 * Holds the values of one selected category row while tabs are built; the shown code reads
	 * only cmsId, the name and the two icon byte arrays.
	 */
	private static final class CategoryBean {
		
		private Integer cmsId;
		private String name;
		private Integer selected;
		private Integer position;
		
		/**
		 * Raw image bytes from the iconActive and iconInactive columns; either one stays null when
		 * its column is null.
		 */
		private byte[] active;
		private byte[] inactive;
		
		public CategoryBean(Integer cmsId, String name, Integer selected,
				Integer position) {
			super();
			this.cmsId = cmsId;
			this.name = name;
			this.selected = selected;
			this.position = position;
		}
		
		public Integer getCmsId() {
			return cmsId;
		}
		
		public void setCmsId(Integer cmsId) {
			this.cmsId = cmsId;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public Integer getSelected() {
			return selected;
		}
		
		public void setSelected(Integer selected) {
			this.selected = selected;
		}
		
		public Integer getPosition() {
			return position;
		}
		
		public void setPosition(Integer position) {
			this.position = position;
		}

		public byte[] getActive() {
			return active;
		}

		public void setActive(byte[] active) {
			this.active = active;
		}

		public byte[] getInactive() {
			return inactive;
		}

		public void setInactive(byte[] inactive) {
			this.inactive = inactive;
		}
		
	}
	
}
