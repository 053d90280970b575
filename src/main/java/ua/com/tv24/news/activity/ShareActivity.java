/*
 * Lets the user share the article named by the launching intent's data URI by email or to
 * Facebook, Twitter or LinkedIn through the Gigya socialize API. A tab click stores the chosen
 * view id in currentShareTab and redraws the tabs, and the Share button routes through
 * decideSharing. Email goes out at once through a chooser intent. A social share first logs in,
 * and gigyaAuthHandler then calls shareSocial, whose publish result reaches gigyaShareHandler,
 * which sets that provider's done flag, posts statistics and redraws. The done flags block repeat
 * shares while this activity instance lives, and one dialog field carries the progress dialog
 * across these asynchronous steps.
 */
package ua.com.tv24.news.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gigya.socialize.GSArray;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedActivity;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.ga.GAStatsCreator;
import ua.com.tv24.news.util.gigya.GSAPIHolder;
import ua.com.tv24.news.util.gigya.LoginListener;
import ua.com.tv24.news.util.gigya.ShareListener;

/**
 * Activity for share operation
 *
 */
public class ShareActivity extends TrackedActivity {

	/**
	 * Currently selected tab
	 */
	private int currentShareTab = 0;
	/**
	 * Id of current shared article
	 */
	private int webId = 0;
	/**
	 * State of article sharing by FaceBook
	 */
	private boolean fbShareDone = false;
	/**
	 * State of article sharing by Twitter
	 */
	private boolean twShareDone = false;
	/**
	 * State of article sharing by LinkedIn
	 */
	private boolean liShareDone = false;
	/**
	 * State of article sharing by Email
	 */
	private boolean mShareDone = false;

	/**
	 * Progress dialog for async operations
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the prepare calls, since each of them looks up views with
		// findViewById.
		setContentView(R.layout.share);
		// init
		prepareEvents();
		// On first run currentShareTab is 0, so prepareTabs selects the Facebook tab.
		prepareTabs();
		prepareShareComment();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void prepareEvents() {
		// prepare change comment input field
		EditText editText = (EditText) findViewById(R.id.shareComment);
		// Each edit of the comment field rebuilds the bold preview below it.
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing to do
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do
			}

			public void afterTextChanged(Editable s) {
				prepareShareComment();
			}
		});

	}

	/**
	 * Click on Tab of the social network
	 * @param target View we refer to
	 */
	public void tabClick(View target) {
		// The tab's view id is the selection key, and prepareTabs and getSelectedProvider compare
		// it with the four tab ids. Any other view wired to this handler would make
		// getSelectedProvider return null.
		currentShareTab = target.getId();
		prepareTabs();
	}

	/**
	 * Click "Share" button
	 * @param target View we refer to
	 */
	public void shareButtonClick(View target) {
		decideSharing();
	}

	/**
	 * Share article by email
	 */
	private void shareEmail() {
		// retreive article header
		String header = null;
		// Only the first row of the article query is read, and an empty name is turned into a null
		// subject.
		Cursor cursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
		if (cursor.moveToFirst()) {
			int iName = cursor.getColumnIndex("name");
			if (iName != -1) {
				header = cursor.getString(iName);
				if (header != null && header.length() == 0) {
					header = null;
				}
			}
		}
		cursor.close();
		// retreive user message
		TextView tv = (TextView) findViewById(R.id.shareCommentPreview);
		// The mail body is the preview text, with the brackets stripped and the article link
		// appended, not the raw comment.
		String userMessage = tv.getText().toString();
		// share
		Intent htmlIntent = new Intent(Intent.ACTION_SEND);
		htmlIntent.setType("text/plain");
		htmlIntent.putExtra(Intent.EXTRA_SUBJECT, header);
		htmlIntent.putExtra(Intent.EXTRA_TEXT, userMessage);
		// Statistics and the done flag are recorded before the chooser opens, so email counts as
		// shared even if the user then cancels or no mail client exists.
		postSharingStats("EMAIL");
		mShareDone = true;
		prepareTabs();
		try {
			startActivity(Intent.createChooser(htmlIntent, getString(R.string.sendMail)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.noMailClients), Toast.LENGTH_LONG).show();
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
	}

	/**
	 * Share article via selected social network
	 *
	 * @param shareProvider Selected social network
	 */
	private void shareSocial(String shareProvider) {
		// retreive article header and id
		String header = null;
		int siteId = 0;
		String imgLinkForSharing = null;
		try {
			Cursor cursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
			if (cursor.moveToFirst()) {
				int iName = cursor.getColumnIndex("name");
				if (iName != -1) {
					header = cursor.getString(iName);
					if (header != null && header.length() == 0) {
						header = null;
					}
				}
				int iWId = cursor.getColumnIndex("webId");
				// siteId becomes the objectId in the link back to the article on the portal.
				siteId = cursor.getInt(iWId);

				int iImg = cursor.getColumnIndex("bigImage");
				if (iImg != -1) {
					imgLinkForSharing = cursor.getString(iImg);
					if (imgLinkForSharing != null && imgLinkForSharing.length() == 0) {
						imgLinkForSharing = null;
					}
				}
			}
			cursor.close();
			// retreive user Comment
			EditText et = (EditText) findViewById(R.id.shareComment);
			String userComment = et.getText().toString();
			// An empty comment is replaced by a default message. This reads the raw EditText text,
			// not the preview.
			if (userComment == null || userComment.equals("")) {
				userComment = getString(R.string.defaultSharingCommentClear);
			}
			// share
			GSAPI gsapi = GSAPIHolder.getGsapi();
			GSSession gsSes = gsapi.getSession();
			if (gsSes != null && gsSes.isValid()) {
				GSObject socialOP = new GSObject();
				socialOP.put("title", header);
				socialOP.put("userMessage", userComment);
				socialOP.put("linkBack", "http://newsportal.example/home/showSingleNews.do?objectId=" + siteId);

				// fill image to action object for not Twitter
				if (!shareProvider.equals("twitter") && imgLinkForSharing != null) {
					// Twitter shares get no media item, and the other providers get one only when
					// the article has a non-empty big image.
					GSArray mediaItems = new GSArray();
					GSObject imageMedia = new GSObject();
					mediaItems.add(imageMedia);
					imageMedia.put("type", "image");
					imageMedia.put("src", imgLinkForSharing);
					imageMedia.put("href", "http://newsportal.example/home/showSingleNews.do?objectId=" + siteId);
					socialOP.put("mediaItems", mediaItems);
				}

				GSObject params = new GSObject();
				params.put("userAction", socialOP);
				params.put("enabledProviders", shareProvider);

				// ShareListener is built around gigyaShareHandler, whose handleMessage reads the
				// result, and the provider name is passed along with the request.
				gsapi.sendRequest("socialize.publishUserAction", params, new ShareListener(gigyaShareHandler), shareProvider);
				// replace any previous progress dialog
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// This dialog replaces the one opened in decideSharing and stays up until
				// gigyaShareHandler dismisses it.
				dialog = ProgressDialog.show(this, "", getString(R.string.wait), true);
			}
		} catch (Exception e) {
			// Any failure while building or sending the request closes the dialog, tells the user
			// and reports the exception.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			Toast.makeText(this, getString(R.string.shareFail), Toast.LENGTH_LONG).show();
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
	}

	/**
	 * Decide what sharing tab was chosen
	 */
	private void decideSharing() {
		// Email is shared directly. The social tabs must log in first, and the share continues in
		// gigyaAuthHandler.
		if (currentShareTab == R.id.shareM) {
			// Email is sent at most once per activity instance, guarded by mShareDone.
			if (!mShareDone) {
				shareEmail();
			} else {
				Toast.makeText(this, getString(R.string.alreadyShared), Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				// check flag for share to selected social
				if ((currentShareTab == R.id.shareFb && fbShareDone)
						|| (currentShareTab == R.id.shareTw && twShareDone)
						|| (currentShareTab == R.id.shareLi && liShareDone)) {
					Toast.makeText(this, getString(R.string.alreadyShared), Toast.LENGTH_LONG).show();
				} else {
					// The dialog opened here spans the login. It is dismissed by gigyaAuthHandler
					// on failure or replaced in shareSocial on success.
					dialog = ProgressDialog.show(this, "", getString(R.string.wait), true);
					authGigya();
				}
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.shareFail), Toast.LENGTH_LONG).show();
				EasyTracker.getTracker().trackException(e.getMessage(), e, false);
			}
		}
	}

	/**
	 * @return selected social network
	 */
	private String getSelectedProvider() {
		// Maps the selected tab id to a Gigya provider name. The email tab or any other id yields
		// null.
		return currentShareTab == R.id.shareFb ? "facebook" : currentShareTab == R.id.shareTw ? "twitter"
				: currentShareTab == R.id.shareLi ? "linkedin" : null;
	}

	/**
	 * Log in to the selected social network
	 * @throws Exception probably means that selected unsupported social
	 */
	private void authGigya() throws Exception {
		GSAPI gigya = GSAPIHolder.getGsapi();
		GSObject params = new GSObject();
		String p = getSelectedProvider();
		// A null provider raises an exception, which decideSharing catches and shows as a share
		// failure.
		if (p == null) {
			throw new Exception("Something wrong with selected provider");
		}
		params.put("provider", p);
		// The login result is delivered to gigyaAuthHandler. The listener is given the application
		// context, not this activity.
		gigya.login(params, new LoginListener(gigyaAuthHandler) {
			@Override
			protected Context retreiveApplicationContex() {
				return ShareActivity.this.getApplicationContext();
			}
		}, p);
	}
	
	/**
	 * Refresh tab UI
	 */
	private void prepareTabs() {
		// get items
		TextView header = (TextView) findViewById(R.id.shareHeader);
		ImageView shareFb = (ImageView) findViewById(R.id.shareFb);
		ImageView shareTw = (ImageView) findViewById(R.id.shareTw);
		ImageView shareLi = (ImageView) findViewById(R.id.shareLi);
		ImageView shareM = (ImageView) findViewById(R.id.shareM);
		ImageView shareFbCb = (ImageView) findViewById(R.id.shareFbCb);
		ImageView shareTwCb = (ImageView) findViewById(R.id.shareTwCb);
		ImageView shareLiCb = (ImageView) findViewById(R.id.shareLiCb);
		ImageView shareMCb = (ImageView) findViewById(R.id.shareMCb);

		// 0 means no tab has been chosen yet.
		if (currentShareTab == 0 ) {
			currentShareTab = R.id.shareFb;
		}
		
		// prepare tabs
		if (shareFb.getId() == currentShareTab
				) {
			// Tab ids are distinct, so only one branch sets the selected image and the header
			// text.
			shareFb.setImageResource(R.drawable.share_facebook_selected);
			header.setText(R.string.shareFb);
		} else {
			shareFb.setImageResource(R.drawable.share_facebook);
		}

		if (shareTw.getId() == currentShareTab) {
			shareTw.setImageResource(R.drawable.share_twitter_selected);
			header.setText(R.string.shareTw);
		} else {
			shareTw.setImageResource(R.drawable.share_twitter);
		}

		if (shareLi.getId() == currentShareTab) {
			shareLi.setImageResource(R.drawable.share_linckedin_selected);
			header.setText(R.string.shareLi);
		} else {
			shareLi.setImageResource(R.drawable.share_linckedin);
		}

		if (shareM.getId() == currentShareTab) {
			shareM.setImageResource(R.drawable.share_mail_selected);
			header.setText(R.string.shareM);
		} else {
			shareM.setImageResource(R.drawable.share_mail);
		}
		
		// prepare Done icons
		if (fbShareDone) {
			// The checkmark stays INVISIBLE rather than GONE, so it keeps its space in the layout
			// whether shown or not.
			shareFbCb.setVisibility(View.VISIBLE);
		} else {
			shareFbCb.setVisibility(View.INVISIBLE);
		}
		if (twShareDone) {
			shareTwCb.setVisibility(View.VISIBLE);
		} else {
			shareTwCb.setVisibility(View.INVISIBLE);
		}
		if (liShareDone) {
			shareLiCb.setVisibility(View.VISIBLE);
		} else {
			shareLiCb.setVisibility(View.INVISIBLE);
		}
		if (mShareDone) {
			shareMCb.setVisibility(View.VISIBLE);
		} else {
			shareMCb.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Add into share view user comment
	 */
	private void prepareShareComment() {
		EditText et = (EditText) findViewById(R.id.shareComment);
		TextView tv = (TextView) findViewById(R.id.shareCommentPreview);

		StringBuilder sb = new StringBuilder();
		// Typed text is wrapped in angle brackets so spanComment can bold it, e.g. "Nice" becomes
		// "<Nice>". An empty field falls back to the default comment without brackets.
		if (et.getText().toString() != null && et.length() > 0) {
			sb.append("<").append(et.getText().toString()).append(">");
		} else {
			sb.append(getString(R.string.defaultSharingComment));
		}
		sb.append("\n");
		sb.append("http://newsportal.example/home/showSingleNews.do?objectId=");

		// 0 means the id has not been looked up yet. An article whose id really is 0 is queried
		// again on every edit.
		if (webId == 0) {
			webId = retreiveWebId();
		}

		sb.append(webId);
		tv.setText(spanComment(sb.toString()));
	}

	/**
	 * Bold text that enclosed into angle brackets
	 *
	 * @param toSpan target string to process
	 * @return processed SpannableString
	 */
	private SpannableString spanComment(String toSpan) {
		// The brackets are removed first, so span offsets must be shifted left. For example,
		// "<ab>\nlink" becomes "ab\nlink": the first pair has i=0 and i2=3, giving a span from 0
		// to 2, which is "ab".
		SpannableString sToSpan = new SpannableString(toSpan.replace(">", "").replace("<", ""));

		int iStart = 0;
		int iDelta = 0;
		while (true) {
			int i = toSpan.indexOf("<", iStart);
			if (i == -1) {
				break;
			} else {
				int i2 = toSpan.indexOf(">", i);
				if (i2 == -1) {
					break;
				} else {
					sToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), i - iDelta,
							i2 - 1 - iDelta, 0);

					// Each matched pair removes two characters, so later offsets move two further
					// left.
					iDelta += 2;
					// The search resumes at the closing bracket, so the next opening bracket is
					// found after it.
					iStart = i2;
				}
			}
		}
		return sToSpan;
	}
	
	
	/**
	 * Retreive web id
	 *
	 * @return current article id
	 */
	private int retreiveWebId() {
		int wId = 0;
		Cursor cursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
		if (cursor.moveToFirst()) {
			int iWId = cursor.getColumnIndex("webId");
			// Only the first row's webId is read, and 0 is kept when the query returns no rows.
			wId = cursor.getInt(iWId);
		}
		cursor.close();
		return wId;
	}

	/**
	 * Receives the login result. Built in a field initializer, it is tied to the main thread's
	 * looper, so it may touch views and the dialog.
	 */
	private Handler gigyaAuthHandler = new Handler() {
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			if (b == null) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				Toast.makeText(ShareActivity.this, getString(R.string.authFailed), Toast.LENGTH_LONG)
						.show();
			} else {
				// check result, error...
				Integer errCode = b.getInt("errorCode", 1);
				String provider = null;
				if (b.containsKey("shareProvider")) {
					provider = b.getString("shareProvider");
				}
				if (errCode == 0) {
					// After a successful login the dialog is left open for shareSocial to replace,
					// and the provider from the message decides where to publish.
					shareSocial(provider);
				} else {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					Toast.makeText(ShareActivity.this, getString(R.string.shareFail),
							Toast.LENGTH_LONG).show();
				}
			}
		}

	};

	/**
	 * Receives the publish result. It always closes the progress dialog first, then updates the
	 * flags and the UI.
	 */
	private Handler gigyaShareHandler = new Handler() {
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// close progress dialog
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// processing
			Bundle b = msg.getData();
			if (b != null) {
				// With no errorCode key, getInt yields 0 and the result is read as success, unlike
				// the default of 1 used in gigyaAuthHandler.
				Integer errCode = b.getInt("errorCode");
				if (errCode == 0) {
					String provider = "";
					if (b.containsKey("shareProvider")) {
						provider = b.getString("shareProvider");
					}
					if (provider != null && provider.length() > 0) {
						Toast.makeText(ShareActivity.this,
								getString(R.string.shareDone) + " " + provider, Toast.LENGTH_LONG)
								.show();
					}

					// set shared flag
					if (provider.equals("facebook")) {
						// Each provider name sets only its own flag and posts statistics under its
						// upper-case label.
						fbShareDone = true;
						postSharingStats("FACEBOOK");
					}
					if (provider.equals("twitter")) {
						twShareDone = true;
						postSharingStats("TWITTER");
					}
					if (provider.equals("linkedin")) {
						liShareDone = true;
						postSharingStats("LINKEDIN");
					}
					// Redraws the tabs so the new checkmark appears.
					prepareTabs();
				} else {
					Toast.makeText(ShareActivity.this, getString(R.string.shareFail),
							Toast.LENGTH_LONG).show();
				}
			}

		}

	};
	
	/**
	 * Post statistics about sharing
	 *
	 * @param provider Social network
	 */
	private void postSharingStats(String provider) {
		// categoryId stays null when the article query returns no rows, and then the category
		// lookup is skipped.
		Integer categoryId = null;
		String articleName = null;

		try {
			Cursor cursor = getContentResolver().query(getIntent().getData(), null, null, null, null);
			if (cursor.moveToFirst()) {
				articleName = cursor.getString(cursor.getColumnIndex("name"));
				categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
			}
			cursor.close();

			if (categoryId != null) {
				cursor = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, "cmsId=?",
						new String[] { categoryId.toString() }, null);
				if (cursor.moveToFirst()) {
					String categoryName = cursor.getString(cursor.getColumnIndex("name"));
					// The category name is prefixed to the title, e.g. category "Sport" and title
					// "Match" give "Sport - Match".
					articleName = categoryName + " - " + articleName;
				}
				cursor.close();
			}

			// The record carries only the share target and the article name, and start() launches
			// it.
			PostStats ps = new PostStats(null, null, null, null, null, PostStats.TARGET_SHARE, null, null, articleName);
			ps.start();

			GAStatsCreator.postShare(ShareActivity.this, articleName, provider);
		} catch (Exception e) {
			// A failure to post statistics is reported to analytics and does not interrupt the
			// share.
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}

	}
}
