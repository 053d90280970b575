/*
 * Shows the comments of one news item and lets a signed-in user post a new one. onCreate reads the
 * news record behind the intent's data URI, shows its cached newest comment as a single row, and
 * starts a LoadComments thread whose reply arrives in loadHandler; loadMoreButtonClick fetches
 * further pages after lastCommentId. Adding a comment runs a chain of worker threads and handlers:
 * CheckLogin to checkLoginHandler, or authGigya to gigyaAuthHandler to SiteAuth to
 * siteAuthHandler, each opening the editor on success, then PostComment to postHandler, which
 * replaces the list with the comments the server returns. The handlers share one progress dialog
 * and the flags inTextMode, haveAtleastOneComment and firstBatchLoaded, and the two reply handlers
 * write the comment count and newest comment back to the news record through updateRecord.
 */
package ua.com.tv24.news.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedListActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.CheckLogin;
import ua.com.tv24.news.util.Const;
import ua.com.tv24.news.util.LoadComments;
import ua.com.tv24.news.util.PostComment;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.ga.GAStatsCreator;
import ua.com.tv24.news.util.gigya.GSAPIHolder;
import ua.com.tv24.news.util.gigya.LoginUIListener;
import ua.com.tv24.news.util.gigya.SiteAuth;

/**
 * Extends the Google Analytics tracked list activity, so the header, the comment rows and the
 * load-more footer all live in the one ListView returned by getListView.
 */
public class CommentsActivity extends TrackedListActivity {

	private CommentsAdapter adapter;
	/**
	 * Used for comments from before the start of today: time plus day, month and two-digit year.
	 */
	private DateFormat dateDF = new SimpleDateFormat("HH:mm, dd.MM.yy");
	/**
	 * Used for comments from today, where the day goes without saying.
	 */
	private DateFormat timeDF = new SimpleDateFormat("HH:mm");
	/**
	 * Backing list shared with the adapter: each row holds summary, author, formatted time, id,
	 * quoted author and quoted text at indices 0 to 5; the row built in onCreate fills only the
	 * first three.
	 */
	private List<String[]> items = null;
	/**
	 * Site id of the news item, read from the record in onCreate; it stays null if the record has
	 * no row and is then passed as is to LoadComments and PostComment.
	 */
	private Integer webId = null;
	/**
	 * The single progress dialog in use; each path that shows one first dismisses and nulls the
	 * previous one, so at most one is open.
	 */
	ProgressDialog dialog;
	private Typeface robotoRegular = null;
	private Typeface robotoItalic = null;
	/**
	 * True while the comment editor replaces the add button; the back key and back button close
	 * the editor instead of the screen only when this and haveAtleastOneComment are both set.
	 */
	boolean inTextMode = false;
	/**
	 * Set from the cached record in onCreate and then from each reply; an empty batch clears it,
	 * even when it comes from a later page.
	 */
	boolean haveAtleastOneComment = false;
	/**
	 * Gates writes to the news record in loadHandler; postCommentClick and loadMoreButtonClick
	 * clear it, and both reply handlers set it again.
	 */
	boolean firstBatchLoaded = false;
	/**
	 * Start of the current day, fixed when the activity is created; a comment newer than this
	 * shows only its time.
	 */
	private Date today;
	private View footer;
	/**
	 * Id of the last comment in the most recently loaded batch, sent as the starting point for the
	 * next page.
	 */
	private Integer lastCommentId;
	private Button loadMoreButton;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Loads the font once and caches it; if loading fails, the error goes to analytics, null is
	 * returned and the next call tries again.
	 */
	public Typeface getRobotoRegular() {
		if (robotoRegular == null) {
			try {
				robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
			} catch (Exception ex) {
				EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
			}
		}
		return robotoRegular;
	}

	/**
	 * Same lazy load as getRobotoRegular, for the italic face used by quoted text.
	 */
	public Typeface getRobotoItalic() {
		if (robotoItalic == null) {
			try {
				robotoItalic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
			} catch (Exception ex) {
				EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
			}
		}
		return robotoItalic;
	}

	/**
	 * Click handler for the back button: closes the editor and brings back the add button when
	 * there are comments to return to; otherwise, including when the list is empty, the activity
	 * finishes.
	 */
	public void backClick(View target) {
		if (inTextMode && haveAtleastOneComment) {
			RelativeLayout add_comment_layout_new = (RelativeLayout) findViewById(R.id.add_comment_layout_new);
			add_comment_layout_new.setVisibility(View.GONE);
			ImageButton add_comment_button_new = (ImageButton) findViewById(R.id.add_comment_button_new);
			add_comment_button_new.setEnabled(true);
			add_comment_button_new.setVisibility(View.VISIBLE);
			inTextMode = false;
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same rule as backClick for the hardware back key; returning true consumes the key so the
		// activity stays open.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && inTextMode && haveAtleastOneComment) {
			inTextMode = false;
			RelativeLayout add_comment_layout_new = (RelativeLayout) findViewById(R.id.add_comment_layout_new);
			add_comment_layout_new.setVisibility(View.GONE);
			ImageButton add_comment_button_new = (ImageButton) findViewById(R.id.add_comment_button_new);
			add_comment_button_new.setEnabled(true);
			add_comment_button_new.setVisibility(View.VISIBLE);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return (true);
	}

	/**
	 * Runs on the main thread, because the Handler is created there along with the activity. A
	 * null or "null" reply only re-enables the add button, status OK opens the editor, and any
	 * other status starts the social login.
	 */
	private Handler checkLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			ImageButton add_comment_button_new = (ImageButton) findViewById(R.id.add_comment_button_new);
			add_comment_button_new.setEnabled(true);
			String jsonString = msg.getData().getString("jsonString");
			if ((jsonString != null) && !jsonString.equals("null")) {
				try {
					JSONObject json = new JSONObject(jsonString);
					Integer status = json.getInt("status");
					if (status.equals(Const.LoggedStatus.OK.ordinal())) {
						add_comment_button_new.setVisibility(View.GONE);
						RelativeLayout add_comment_layout_new = (RelativeLayout) findViewById(R.id.add_comment_layout_new);
						add_comment_layout_new.setVisibility(View.VISIBLE);
						inTextMode = true;
					} else {
						// A new dialog covers the login flow; gigyaAuthHandler dismisses it when
						// the login UI returns.
						dialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.wait), true);
						authGigya();
					}
				} catch (Exception ex) {
					Toast.makeText(CommentsActivity.this, getString(R.string.failedLoadComments), Toast.LENGTH_LONG).show();
					EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
				}
			}
		}
	};

	/**
	 * Receives the PostComment reply. The status only decides the toast and whether the editor
	 * closes. A null reply means the send failed, while the text "null" skips parsing, leaves the
	 * list as it is and clears haveAtleastOneComment.
	 */
	private Handler postHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			ImageButton comment_button_new = (ImageButton) findViewById(R.id.comment_button_new);
			comment_button_new.setEnabled(true);
			EditText edit_comment_text_new = (EditText) findViewById(R.id.edit_comment_text_new);
			String jsonString = msg.getData().getString("jsonString");
			String[] item;
			if (jsonString != null) {
				ArrayList<String[]> comments = new ArrayList<String[]>();
				if ((jsonString != null) && !jsonString.equals("null")) {
					try {
						JSONObject json = new JSONObject(jsonString);
						Integer status = json.getInt("status");
						if (status.equals(Const.CommentStatus.OK.ordinal())) {
							Toast.makeText(CommentsActivity.this, getString(R.string.commentSent), Toast.LENGTH_LONG).show();
							edit_comment_text_new.setText("");
							RelativeLayout add_comment_layout_new = (RelativeLayout) findViewById(R.id.add_comment_layout_new);
							add_comment_layout_new.setVisibility(View.GONE);
							ImageButton add_comment_button_new = (ImageButton) findViewById(R.id.add_comment_button_new);
							add_comment_button_new.setEnabled(true);
							add_comment_button_new.setVisibility(View.VISIBLE);
							inTextMode = false;
						} else if (status.equals(Const.CommentStatus.EMPTY_SUMMARY.ordinal())) {
							Toast.makeText(CommentsActivity.this, getString(R.string.emptyComment), Toast.LENGTH_LONG).show();
						} else if (status.equals(Const.CommentStatus.COARSE_LANGUAGE.ordinal())) {
							Toast.makeText(CommentsActivity.this, getString(R.string.coarseLang), Toast.LENGTH_LONG).show();
						} else if (status.equals(Const.CommentStatus.NOT_LOGGED.ordinal())) {
							// The server reports no session, so the user goes through the social
							// login again; the typed text stays in the editor.
							authGigya();
						}
						// Read after the status branch, so even a rejected comment refreshes the
						// list when the reply carries comments; a missing array throws and lands
						// in the catch.
						JSONArray jsonComments = json.getJSONArray("comments");
						int cCount = jsonComments.length();
						// An empty reply writes a zero count and clears the cached newest comment
						// on the news record.
						if (cCount == 0) {
							updateRecord(0, null, null, null);
						}
						for (int i = 0; i < cCount; i++) {
							item = new String[6];
							comments.add(item);
							JSONObject comment = jsonComments.getJSONObject(i);
							String commentSummary = comment.getString("summary");
							String commentAuthor = comment.getString("author");
							Long commentUnixtime = comment.getLong("time");
							Integer id = comment.getInt("id");
							String parentAuthor = null;
							if (comment.has("parentAuthor")) {
								parentAuthor = comment.getString("parentAuthor");
							}
							String parentCommentSummary = null;
							if (commentSummary != null) {
								// Only the first [quote]...[/quote] pair is handled. For
								// "[quote]hi<br>there[/quote]ok", quoteStart is 0 and quoteEnd is
								// 18, so the quoted text, substring 7 to 18, becomes "hithere" and
								// the summary becomes "ok"; 7 and 8 are the lengths of the two
								// tags.
								int quoteStart = commentSummary.indexOf("[quote]");
								int quoteEnd = commentSummary.indexOf("[/quote]");
								if ((quoteStart >= 0) && (quoteEnd > 0) && (quoteEnd > quoteStart)) {
									// Quoted text is kept only when the server names the parent
									// author; the quote is stripped from the summary either way.
									if (parentAuthor != null) {
										parentCommentSummary = commentSummary.substring(quoteStart + 7, quoteEnd).replaceAll("<br>", "");
									}
									commentSummary = commentSummary.substring(0, quoteStart) + commentSummary.substring(quoteEnd + 8);
								}
								// Remaining <br> tags become real newlines for the TextView.
								commentSummary = commentSummary.replaceAll("<br>", "\n");
							}
							// The first comment of the reply is stored as the newest, with the
							// reply's length as the count.
							if (i == 0) {
								updateRecord(cCount, commentSummary, commentAuthor, commentUnixtime);
							}
							item[0] = commentSummary;
							item[1] = commentAuthor;
							if (commentUnixtime != null) {
								Date d = new Date(commentUnixtime.longValue());
								// Comments from today show only the time; older ones add the date.
								if (today.before(d)) {
									item[2] = timeDF.format(d);
								} else {
									item[2] = dateDF.format(d);
								}
							}
							if (id != null) {
								item[3] = id.toString();
							}
							if (parentAuthor != null && parentCommentSummary != null) {
								item[4] = parentAuthor;
								item[5] = parentCommentSummary;
							}
						}
					} catch (Exception ex) {
						Toast.makeText(CommentsActivity.this, getString(R.string.failedLoadComments), Toast.LENGTH_LONG).show();
						EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
					}
				}
				firstBatchLoaded = true;
				// The reply becomes the whole list; items is changed in place, so the adapter,
				// which holds the same list, sees the change after notifyDataSetChanged.
				if (comments.size() > 0) {
					haveAtleastOneComment = true;
					items.clear();
					items.addAll(comments);
					adapter.notifyDataSetChanged();
				} else {
					haveAtleastOneComment = false;
				}
			} else {
				Toast.makeText(CommentsActivity.this, getString(R.string.failedSendComment), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Receives a page from LoadComments as a bare JSON array. Parsing matches postHandler, but
	 * each row also advances lastCommentId, and rows are appended instead of replacing the list.
	 */
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonString = msg.getData().getString("jsonString");
			String[] item;
			if (jsonString != null) {
				ArrayList<String[]> comments = new ArrayList<String[]>();
				if ((jsonString != null) && !jsonString.equals("null")) {
					try {
						JSONArray jsonComments = new JSONArray(jsonString);
						int cCount = jsonComments.length();
						// The news record is written only once firstBatchLoaded is already true.
						// The initial load started in onCreate and the load-more pages therefore
						// never touch the record.
						if (cCount == 0 && firstBatchLoaded) {
							updateRecord(0, null, null, null);
						}
						for (int i = 0; i < cCount; i++) {
							item = new String[6];
							comments.add(item);
							JSONObject comment = jsonComments.getJSONObject(i);
							String commentSummary = comment.getString("summary");
							String commentAuthor = comment.getString("author");
							Long commentUnixtime = comment.getLong("time");
							Integer id = comment.getInt("id");
							// Overwritten for every row, so after the loop it holds the id of the
							// batch's last comment, which loadMoreButtonClick sends to fetch the
							// next page.
							lastCommentId = id;
							String parentAuthor = null;
							if (comment.has("parentAuthor")) {
								parentAuthor = comment.getString("parentAuthor");
							}
							String parentCommentSummary = null;
							if (commentSummary != null) {
								int quoteStart = commentSummary.indexOf("[quote]");
								int quoteEnd = commentSummary.indexOf("[/quote]");
								if ((quoteStart >= 0) && (quoteEnd > 0) && (quoteEnd > quoteStart)) {
									if (parentAuthor != null) {
										parentCommentSummary = commentSummary.substring(quoteStart + 7, quoteEnd).replaceAll("<br>", "");
									}
									commentSummary = commentSummary.substring(0, quoteStart) + commentSummary.substring(quoteEnd + 8);
								}
								commentSummary = commentSummary.replaceAll("<br>", "\n");
							}
							if (i == 0 && firstBatchLoaded) {
								updateRecord(cCount, commentSummary, commentAuthor, commentUnixtime);
							}
							item[0] = commentSummary;
							item[1] = commentAuthor;
							if (commentUnixtime != null) {
								Date d = new Date(commentUnixtime.longValue());
								if (today.before(d)) {
									item[2] = timeDF.format(d);
								} else {
									item[2] = dateDF.format(d);
								}
							}
							if (id != null) {
								item[3] = id.toString();
							}
							if (parentAuthor != null && parentCommentSummary != null) {
								item[4] = parentAuthor;
								item[5] = parentCommentSummary;
							}
						}
						// Exactly 50 rows shows the load-more button and any other count hides it;
						// a parse error skips this step and leaves the button as it was.
						if (cCount == 50) {
							loadMoreButton.setVisibility(View.VISIBLE);
						} else {
							loadMoreButton.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						Toast.makeText(CommentsActivity.this, getString(R.string.failedLoadComments), Toast.LENGTH_LONG).show();
						EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
					}
				}
				firstBatchLoaded = true;
				if (comments.size() > 0) {
					haveAtleastOneComment = true;
					// A list of zero or one rows holds at most the cached row from onCreate, which
					// is dropped so the first real page replaces it; longer lists get the new page
					// appended.
					if (items.size() <= 1) {
						items.clear();
					}
					items.addAll(comments);
					adapter.notifyDataSetChanged();
				} else {
					haveAtleastOneComment = false;
				}
			} else {
				Toast.makeText(CommentsActivity.this, getString(R.string.failedLoadComments), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Starts the add-comment flow and is also called with null from onCreate. During a social
	 * login it only shows a wait toast; with no stored uuid it goes straight to the login UI;
	 * otherwise it disables the button and asks the server whether the session is still valid.
	 */
	public void addCommentClick(View target) {
		if (GSAPIHolder.inProcess) {
			Toast.makeText(this, getString(R.string.wait), Toast.LENGTH_LONG).show();
		} else {
			if (GSAPIHolder.getUuid() == null) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				dialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.wait), true);
				authGigya();
			} else {
				ImageButton add_comment_button_new = (ImageButton) findViewById(R.id.add_comment_button_new);
				add_comment_button_new.setEnabled(false);
				CheckLogin checkLogin = new CheckLogin(checkLoginHandler);
				checkLogin.start();
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// Shown after the thread starts; the reply handler runs on the main thread, so it
				// cannot dismiss the dialog before this method returns.
				dialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.wait), true);
			}
		}
	}

	/**
	 * Hides the keyboard first, then sends non-blank text through PostComment and disables the
	 * send button until postHandler re-enables it; blank text only shows a prompt.
	 */
	public void postCommentClick(View target) {
		EditText edit_comment_text_new = (EditText) findViewById(R.id.edit_comment_text_new);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_comment_text_new.getWindowToken(), 0);
		if (GSAPIHolder.inProcess) {
			Toast.makeText(this, getString(R.string.wait), Toast.LENGTH_LONG).show();
		} else {
			String commentSummary = edit_comment_text_new.getText().toString();
			if (commentSummary != null && commentSummary.trim().length() != 0) {
				// Stops a load reply that arrives while the post is pending from writing the news
				// record; postHandler sets the flag again.
				firstBatchLoaded = false;
				PostComment postComment = new PostComment(webId, commentSummary, postHandler);
				postComment.start();
				target.setEnabled(false);
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				dialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.wait), true);
				// Stats are sent as soon as the post starts, before its outcome is known.
				postAddCommentStats();
			} else {
				Toast.makeText(this, getString(R.string.enterComment), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the label "category - news name" from the news record and its category record and
	 * sends it to the stats thread and Google Analytics. Without a category row the label is just
	 * the news name, and without a news row it is null. Any failure, such as a null webId, is only
	 * logged.
	 */
	private void postAddCommentStats() {
		try {
			Cursor c = getContentResolver().query(NewsItemMetadata.CONTENT_URI, null, "webId=?", new String[] { webId.toString() }, null);
			String cat = null;
			Integer catId = null;
			if (c.moveToFirst()) {
				cat = c.getString(c.getColumnIndex("name"));
				catId = c.getInt(c.getColumnIndex("categoryId"));
			}
			c.close();
			if (catId != null) {
				c = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, "cmsId=?", new String[] { catId.toString() }, null);
				if (c.moveToFirst()) {
					cat = c.getString(c.getColumnIndex("name")) + " - " + cat;
				}
				c.close();
			}
			PostStats ps = new PostStats(null, null, null, null, null, PostStats.TARGET_COMMENT, null, null, cat);
			ps.start();
			GAStatsCreator.postAddComment(this, cat);
		} catch (Exception ex) {
			EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
		}
	}

	/**
	 * Writes the count and newest comment onto the news row with this webId. The count is stored
	 * as a string and the time as its millisecond string or null; haveComments is set only for a
	 * positive count, so a zero count leaves that column unchanged.
	 */
	private void updateRecord(Integer count, String summary, String author, Long time) {
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("commentsCount", count.toString());
		updatedValues.put("lastComment", summary);
		updatedValues.put("commentUser", author);
		if (count > 0) {
			updatedValues.put("haveComments", true);
		}
		updatedValues.put("commentTime", time != null ? time.toString() : null);
		ContentResolver cr = getContentResolver();
		cr.update(NewsItemMetadata.CONTENT_URI, updatedValues, "webId=?", new String[] { webId.toString() });
	}

	/**
	 * Marks the login as in progress, which makes both click handlers refuse new work, and opens
	 * the Gigya login UI for the listed providers; the outcome reaches gigyaAuthHandler through
	 * LoginUIListener.
	 */
	private void authGigya() {
		GSAPIHolder.inProcess = true;
		GSObject params = new GSObject();
		params.put("enabledProviders", "vkontakte,facebook,twitter,google,linkedin,foursquare");
		GSAPI gsapi = GSAPIHolder.getGsapi();
		gsapi.showLoginUI(params, new LoginUIListener(gigyaAuthHandler), null);
	}

	/**
	 * Gets the login UI result. A missing or empty bundle counts as failure; otherwise the signed
	 * user data goes to SiteAuth, whose reply reaches siteAuthHandler. A missing errorCode reads
	 * as 0.
	 */
	private Handler gigyaAuthHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			Bundle bundle = msg.getData();
			if ((bundle == null) || bundle.isEmpty()) {
				Toast.makeText(CommentsActivity.this, getString(R.string.authFailed), Toast.LENGTH_LONG).show();
			} else {
				String UID = bundle.getString("UID");
				String UIDSig = bundle.getString("UIDSig");
				String signatureTimestamp = bundle.getString("signatureTimestamp");
				String loginProviderUID = bundle.getString("loginProviderUID");
				Integer errorCode = bundle.getInt("errorCode");
				SiteAuth siteAuth = new SiteAuth(siteAuthHandler, UID, UIDSig, signatureTimestamp, loginProviderUID, errorCode);
				siteAuth.start();
				dialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.wait), true);
			}
		}
	};

	/**
	 * Handles the site's reply to the social login: status 0 stores the new uuid and opens the
	 * editor, status 1 shows a deleted-user message and forgets the uuid, and any other status
	 * only closes the dialog.
	 */
	private Handler siteAuthHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			String jsonString = msg.getData().getString("jsonString");
			if (jsonString != null) {
				if ((jsonString != null) && !jsonString.equals("null")) {
					try {
						JSONObject json = new JSONObject(jsonString);
						Integer status = json.getInt("status");
						if (status.equals(0)) {
							String uuid = json.getString("uuid");
							GSAPIHolder.setUuid(uuid);
							ImageButton add_comment_button_new = (ImageButton) findViewById(R.id.add_comment_button_new);
							add_comment_button_new.setEnabled(true);
							add_comment_button_new.setVisibility(View.GONE);
							RelativeLayout add_comment_layout_new = (RelativeLayout) findViewById(R.id.add_comment_layout_new);
							add_comment_layout_new.setVisibility(View.VISIBLE);
							inTextMode = true;
						} else if (status.equals(1)) {
							Toast.makeText(CommentsActivity.this, getString(R.string.userDeleted), Toast.LENGTH_LONG).show();
							GSAPIHolder.setUuid(null);
						}
					} catch (Exception ex) {
						Toast.makeText(CommentsActivity.this, getString(R.string.authFailed), Toast.LENGTH_LONG).show();
						EasyTracker.getTracker().trackException(ex.getMessage(), ex, false);
					}
				}
			} else {
				Toast.makeText(CommentsActivity.this, getString(R.string.authFailed), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Builds the list with its header and footer, seeds it from the cached news record, then
	 * starts the first load; the "add" extra opens the add-comment flow right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hour, minute and second are zeroed so today marks the start of the day; milliseconds
		// keep their current value.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		today = c.getTime();
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inTextMode = false;
		haveAtleastOneComment = false;
		boolean doAdd = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			doAdd = bundle.getBoolean("add", false);
		}
		setContentView(R.layout.comments_layout);
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		footer = inflater.inflate(R.layout.load_more_comments_footer, lv, false);
		loadMoreButton = (Button) footer.findViewById(R.id.loadMoreButton);
		Typeface tf = getRobotoRegular();
		if (tf != null && loadMoreButton != null) {
			loadMoreButton.setTypeface(tf);
		}
		View header = inflater.inflate(R.layout.comments_header, lv, false);
		TextView commentsHeader = (TextView) header.findViewById(R.id.commentsHeader);
		if (tf != null && commentsHeader != null) commentsHeader.setTypeface(tf);
		// Header and footer are added before setListAdapter, which older Android versions require.
		lv.addHeaderView(header, null, true);
		lv.addFooterView(footer, null, true);
		Button backButton = (Button) findViewById(R.id.backButton);
		EditText edit_comment_text_new = (EditText) findViewById(R.id.edit_comment_text_new);
		if (tf != null && backButton != null) backButton.setTypeface(tf);
		if (tf != null && edit_comment_text_new != null) edit_comment_text_new.setTypeface(tf);
		items = new ArrayList<String[]>();
		// The intent's data URI points at the news record; its cached newest comment is shown as
		// one placeholder row until the first page arrives.
		Cursor cur = getContentResolver().query(getIntent().getData(), null, null, null, null);
		int ind;
		String val;
		Long longVal;
		Integer intVal;
		if (cur.moveToFirst()) {
			// Having a record counts as having comments here, even when its count is zero.
			haveAtleastOneComment = true;
			ind = cur.getColumnIndex("commentsCount");
			if (ind != -1) {
				intVal = cur.getInt(ind);
				if (intVal != null && intVal > 0) {
					String[] item = new String[6];
					items.add(item);
					ind = cur.getColumnIndex("lastComment");
					if (ind != -1) {
						val = cur.getString(ind);
						if (val != null) {
							// Greedy match without DOTALL: removes from the first [quote] to the
							// last [/quote] within one line.
							val = val.replaceAll("\\[quote\\].*\\[/quote\\]", "");
						}
						item[0] = val;
					}
					ind = cur.getColumnIndex("commentUser");
					if (ind != -1) {
						val = cur.getString(ind);
						item[1] = val;
					}
					ind = cur.getColumnIndex("commentTime");
					if (ind != -1) {
						longVal = cur.getLong(ind);
						if (longVal != null) {
							Date d = new Date(longVal.longValue());
							if (today.before(d)) {
								item[2] = timeDF.format(d);
							} else {
								item[2] = dateDF.format(d);
							}
						}
					}
				}
			}
			ind = cur.getColumnIndex("webId");
			if (ind != -1) {
				webId = cur.getInt(ind);
			}
		} else {
			haveAtleastOneComment = false;
		}
		cur.close();
		adapter = new CommentsAdapter(this, R.layout.comment_layout_new, items);
		setListAdapter(adapter);
		LoadComments loadComments = new LoadComments(webId, loadHandler, null);
		loadComments.start();
		// Runs after the load has started, so the login check and the first page proceed side by
		// side.
		if (doAdd) {
			addCommentClick(null);
		}

	}
	
	/**
	 * Hides the button so it cannot be pressed again while a page loads; loadHandler shows it
	 * again only for a full page.
	 */
	public void loadMoreButtonClick(View target) {
		loadMoreButton.setVisibility(View.GONE);
		// An older page must not replace the newest comment and the count on the news record.
		firstBatchLoaded = false;
		LoadComments loadComments = new LoadComments(webId, loadHandler, lastCommentId);
		loadComments.start();
	}

	/**
	 * Renders one comment row from a String[6]; it holds the activity's items list, so changes
	 * made there show after notifyDataSetChanged.
	 */
	public class CommentsAdapter extends ArrayAdapter<String[]> {

		List<String[]> items;

		public CommentsAdapter(Context context, int textViewResourceId, List<String[]> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given; because of that, each quote view is explicitly made
			// visible or gone, or a reused row would keep the quote of an earlier comment.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.comment_layout_new, null);
			}
			Typeface tf = getRobotoRegular();
			Typeface tfItalic = getRobotoItalic();
			String[] o = items.get(position);
			if ((o != null) && (o.length == 6)) {
				TextView commentText = (TextView) v.findViewById(R.id.comment_text);
				TextView commentAuthor = (TextView) v.findViewById(R.id.comment_author);
				TextView commentTime = (TextView) v.findViewById(R.id.comment_time);
				TextView quoteAuthor = (TextView) v.findViewById(R.id.quote_author);
				TextView quoteText = (TextView) v.findViewById(R.id.quote_text);
				TextView commentAnswered = (TextView) v.findViewById(R.id.comment_answered);
				TextView colon = (TextView) v.findViewById(R.id.colon);
				colon.setTypeface(tf);
				if (commentText != null) {
					commentText.setText(o[0]);
					commentText.setTypeface(tf);
				}
				if (commentAuthor != null) {
					commentAuthor.setText(o[1]);
					commentAuthor.setTypeface(tf);
				}
				if (commentTime != null) {
					commentTime.setText(o[2]);
					commentTime.setTypeface(tf);
				}
				// The quote block shows only when both quoted author and quoted text are present,
				// and the reply handlers always set the two together.
				if (o[4] != null && o[5] != null) {
					quoteAuthor.setText(o[4]);
					quoteText.setText(o[5]);
					quoteAuthor.setVisibility(View.VISIBLE);
					quoteText.setVisibility(View.VISIBLE);
					commentAnswered.setVisibility(View.VISIBLE);
					quoteAuthor.setTypeface(tf);
					quoteText.setTypeface(tfItalic);
					commentAnswered.setTypeface(tf);
				} else {
					quoteAuthor.setVisibility(View.GONE);
					quoteText.setVisibility(View.GONE);
					commentAnswered.setVisibility(View.GONE);
				}
			}
			return v;
		}

	}

}
