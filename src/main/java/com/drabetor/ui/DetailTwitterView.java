/*
 * Shows Twitter content for a tagged place inside a detail panel, and lets the user reply to,
 * retweet or follow what is shown. Loading runs as a chain of phases driven by mMainHandler: phase
 * 0 shows the tag's linked account profile and timeline, and phases 1 to 4 search by tag title, by
 * the "3" service name, by lname, and then within one mile of the tag's coordinates. Each HTTP
 * callback either posts a render code (90 list, 92 profile) or moves to the next phase, and phase
 * 4 falls back to an empty screen (91). The phases share mTweetListItems, currentTwitterUser and
 * currentTitle, which each callback fills before it posts its render code. Follow, reply and
 * retweet first need stored credentials via twitterCheck, then call the Twitter API on a new
 * thread and report through an alert message (95).
 */
package com.drabetor.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drabetor.tagwhat.ActivityConnectTwitter;
import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;
import com.drabetor.tagwhat.TagDetail;
import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.HttpRequester;
import com.drabetor.utils.HttpRequester.OnHTTPResultListener;
import com.drabetor.utils.MediaManager;

import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.QueryResult;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Panel controller that also acts as the click listener for every reply, retweet and follow button
 * it creates.
 */
public class DetailTwitterView extends DetailBaseView implements
		OnClickListener {

	/**
	 * One twitter4j client shared by the follow, reply and retweet threads; each sets the access
	 * token on it just before its call.
	 */
	private Twitter mTwitter = null;
	/**
	 * Source of every query: services JSON, title, lname and lat/lon.
	 */
	private TagDetail mTagDetail = null;
	/**
	 * Phase to run next; each phase that finds nothing advances it, and onResume resends it, so
	 * resuming reruns the last phase reached.
	 */
	private int mCurrentPhase = 0;
	/**
	 * Header text for displayTweets; every phase clears it first and sets it only when results
	 * arrive.
	 */
	private String currentTitle = "";
	private String currentUsername = "";
	private String currentName = "";
	QueryResult searchResult = null;
	ListView mTweetListView = null;
	/**
	 * One list instance filled by processTweets and read by both the list adapter and
	 * displayProfile, so a new search replaces what either screen shows.
	 */
	private ArrayList<TweetListObject> mTweetListItems = null;
	/**
	 * Built from a users/show response; displayProfile and doFollow read it, so it must be set
	 * before code 92 is posted or Follow is pressed.
	 */
	private TwitterUser currentTwitterUser = null;
	private MediaManager mMediaManager;

	/**
	 * Runs all layout changes, and the HTTP callbacks and worker threads post codes to it. Codes 0
	 * to 4 run phases, 80 and 81 hide the retweet and reply panels, 90, 91 and 92 render, 95 shows
	 * an alert, and 96 and 97 go to OnActionTrigger. Code 96 is sent when loading starts and 97
	 * when a result is drawn.
	 */
	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				doPhase0();
				break;
			case 1:
				doPhase1();
				break;
			case 2:
				doPhase2();
				break;
			case 3:
				doPhase3();
				break;
			case 4:
				doPhase4();
				break;
			// The panel may be closed while a retweet or reply is still being sent.
			case 80:
				if (mMainLayout != null)
					mMainLayout.findViewById(R.id.retweet_layout).setVisibility(
							View.GONE);
				break;
			case 81:
				if (mMainLayout != null)
					mMainLayout.findViewById(R.id.reply_layout).setVisibility(
							View.GONE);
				break;
			case 90:
				displayTweets();
				break;
			case 91:
				noTweets();
				break;
			case 92:
				displayProfile();
				break;
			case 95:
				// Code 95 requires msg.obj to be a messageDef holding the alert title and body.
				DetailBaseView.messageDef md = (DetailBaseView.messageDef) msg.obj;
				OnActionTrigger(95, md.value1, md.value2);
				break;
			case 96:
				OnActionTrigger(96, "", "");
				break;
			case 97:
				OnActionTrigger(97, "", "");
				break;
			}
		}
	};

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			TextView tv = (TextView) mMainLayout.findViewById(R.id.reply_count);
			CustomEditText e = (CustomEditText) mMainLayout
					.findViewById(R.id.reply_text);
			// Reads the field itself rather than s. Both hold the same text, because the watcher
			// is only registered on reply_text.
			tv.setText(String.valueOf(140 - e.getText().toString().length()));
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * One row of tweets. time is epoch milliseconds from created_at, and since is the short age
	 * label built in processTweets.
	 */
	private class TweetListObject {
		public String id = "";
		public String name = "";
		public String user = "";
		public String text = "";
		public long time = 0;
		public String since = "";
		public String pic = "";
	}

	/**
	 * Profile fields copied from a users/show response.
	 */
	private class TwitterUser {
		public String id = "";
		public String name = "";
		public String user = "";
		public String pic = "";
		public String desc = "";
		public String url = "";
		public int followers = 0;
		public int friends = 0;
		public int statuses = 0;
	}

	/**
	 * Binds mTweetListItems to list rows. It keeps its own reference to the list so getView can
	 * read items by position.
	 */
	private class TwitterAdapter extends ArrayAdapter<TweetListObject> {

		private ArrayList<TweetListObject> items;

		public TwitterAdapter(Context context, int textViewResourceId,
				ArrayList<TweetListObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled, so every field below is rewritten for the new position rather
			// than assumed empty.
			if (v == null) {
				v = mLayoutInflater.inflate(R.layout.activity_detail_twitter_01_row, null);
			}
			TweetListObject o = items.get(position);
			if (o != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.listrow_image);
				// Clears the recycled row's old picture and asks for a collection before the next
				// bitmap is loaded into the same view.
				iv.setImageBitmap(null);
				System.gc();
				iv.setImageBitmap(mMediaManager.loadImageURLNoID(o.pic, iv));

				TextView tv = (TextView) v.findViewById(R.id.listrow_name);
				tv.setText(o.name);

				TextView tv1 = (TextView) v.findViewById(R.id.listrow_user);
				tv1.setText("@" + o.user);

				TextView tv2 = (TextView) v.findViewById(R.id.listrow_time);
				tv2.setText(o.since);

				EllipsizingTextView ev = (EllipsizingTextView) v
						.findViewById(R.id.listrow_descr);
				ev.setText(o.text);
				ev.setEllipsize(TextUtils.TruncateAt.END);
				ev.setMaxLines(2);

				ImageView iv1 = (ImageView) v.findViewById(R.id.twitter_reply);
				// The row model is stored as the tag so that onClick, through doReply or
				// doRetweet, can tell which tweet was tapped.
				iv1.setTag(o);
				iv1.setOnClickListener(thisObject);

				ImageView iv2 = (ImageView) v.findViewById(R.id.twitter_retweet);
				iv2.setTag(o);
				iv2.setOnClickListener(thisObject);
				
				// Read back by the list's item click listener in displayTweets to get the author's
				// screen name.
				v.setTag(o);
			}
			return v;
		}
	}

	/**
	 * Outer instance, passed as the click listener from inner classes where a bare this would mean
	 * the inner object.
	 */
	private DetailTwitterView thisObject = this;

	/**
	 * Creates the Twitter client with the consumer key and secret, then calls onResume. Because
	 * mCurrentPhase is 0 at that point, building the view starts loading immediately with phase 0.
	 */
	public DetailTwitterView(Context context, LinearLayout mainlayout,
			LinearLayout notifyView, String tag_url, TagDetail tagDetail,
			double lat, double lon, Boolean fixed, Boolean featured) {
		super(context, mainlayout, notifyView);
		mTagDetail = tagDetail;
		mTweetListItems = new ArrayList<TweetListObject>();
		mCurrentPhase = 0;
		TwitterFactory factory = new TwitterFactory();
		mTwitter = factory.getInstance();
		mTwitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");
		mMediaManager = new MediaManager(context);
		onResume();
	}

	/**
	 * Map keys are the ids handleAction switches on. LinkedHashMap keeps the menu in insertion
	 * order: nearby, app, flag.
	 */
	public void openActions() {
		LinkedHashMap<Integer, actionDef> actions = new LinkedHashMap<Integer, actionDef>();
		actions.put(1, new actionDef(R.drawable.action_loc,
				"View Nearby Tweets"));
		actions.put(2, new actionDef(R.drawable.action_app,
				"Launch Twitter App"));
		actions.put(3, new actionDef(R.drawable.action_flag, "Flag"));
		super.buildActions("Twitter Actions", actions);
	}

	protected void handleAction(int action) {
		switch (action) {
		case 2:
			launchTwitterApp();
			break;
		case 3:
			// Flagging is forwarded to the base view as trigger 5.
			OnActionTrigger(5, "", "");
			break;
		case 1:
			// Skips the search chain and goes straight to the nearby search, sending the loading
			// code first.
			mCurrentPhase = 4;
			mMainHandler.sendEmptyMessage(96);
			mMainHandler.sendEmptyMessage(mCurrentPhase);
			break;
		}
	}

	/**
	 * Looks through the ACTION_SEND text/plain handlers for the activity named
	 * com.twitter.android.PostActivity and starts that component directly. If no handler matches,
	 * the loop ends and nothing is shown. The "App Not Found" alert appears only when something in
	 * the try block throws, for example when startActivity fails.
	 */
	private void launchTwitterApp() {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			final PackageManager pm = mContext.getPackageManager();
			final List<ResolveInfo> matches = pm
					.queryIntentActivities(intent, 0);
			final int len = matches.size();
			for (int i = 0; i < len; i++) {
				final ResolveInfo app = matches.get(i);
				if ("com.twitter.android.PostActivity"
						.equals(app.activityInfo.name)) {
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(
							activity.applicationInfo.packageName,
							activity.name);
					Intent i1 = new Intent(android.content.Intent.ACTION_SEND);
					i1.addCategory(Intent.CATEGORY_LAUNCHER);
					i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					i1.setComponent(name);
					mContext.startActivity(i1);
					break;
				}
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 95;
			DetailBaseView.messageDef md = new DetailBaseView.messageDef();
			md.value1 = "App Not Found";
			md.value2 = "The Twitter App does not appear to be installed.";
			msg.obj = md;
			mMainHandler.sendMessage(msg);
		}
	}

	// Phase 0: profile of the tag's linked Twitter account; falls back to
	// phase 1 (title search) when there is none or the lookup fails.
	private void doPhase0() {
		// Clears the fields left by an earlier run, so a profile from a previous tag never leaks
		// into the header.
		currentTitle = "";
		currentName = "";
		currentUsername = "";
		mMainHandler.sendEmptyMessage(96);
		try {
			// Service "2" holds the linked account: its "username" and "name" entries each keep
			// their text under "value_1".
			if (mTagDetail.services != null && mTagDetail.services.has("2")) {
				JSONObject service = mTagDetail.services.getJSONObject("2");
				if (service.has("username"))
					currentUsername = service.getJSONObject("username")
							.getString("value_1");
				if (service.has("name"))
					currentName = service.getJSONObject("name").getString(
							"value_1");
			}
		} catch (JSONException e1) {
		}
		// With no linked username, the chain moves straight on to the title search.
		if (currentUsername.length() > 0) {
			String q = "screen_name=" + URLEncoder.encode(currentUsername);
			HttpRequester h = new HttpRequester();
			// Two chained requests: users/show fills currentTwitterUser, and only then is that
			// user's timeline fetched. Any failure along the way falls back to phase 1.
			h.setHTTPResultListener(new OnHTTPResultListener() {
				public void OnHTTPResult(int resultCode, String resultString) {
					if (resultCode == 200) {
						try {
							JSONObject json = new JSONObject(resultString);
							System.out.println("Results: 1");
							currentTwitterUser = new TwitterUser();
							currentTwitterUser.id = json.getString("id_str");
							currentTwitterUser.name = json.getString("name");
							currentTwitterUser.user = json
									.getString("screen_name");
							currentTwitterUser.pic = json
									.getString("profile_image_url");
							currentTwitterUser.desc = json
									.getString("description");
							currentTwitterUser.url = json.getString("url");
							currentTwitterUser.followers = json
									.getInt("followers_count");
							currentTwitterUser.friends = json
									.getInt("friends_count");
							currentTwitterUser.statuses = json
									.getInt("statuses_count");
						} catch (JSONException e) {
							mCurrentPhase = 1;
							mMainHandler.sendEmptyMessage(mCurrentPhase);
							return;
						}
						String q = "screen_name="
								+ URLEncoder.encode(currentTwitterUser.user)
								+ "&&include_rts=1";
						HttpRequester hr2 = new HttpRequester();
						hr2.setHTTPResultListener(new OnHTTPResultListener() {
							public void OnHTTPResult(int resultCode,
									String resultString) {
								if (resultCode == 200) {
									try {
										currentTitle = currentTwitterUser.name;
										JSONArray tweets = new JSONArray(
												resultString);
										System.out.println("Results: "
												+ tweets.length());
										// An empty timeline still shows the profile, but the list
										// is cleared so displayProfile shows "No Tweets" instead
										// of an older search.
										if (tweets.length() > 0) {
											processTweets(tweets);
										} else {
											mTweetListItems.clear();
										}
										// Code 92 is posted even with zero tweets, since the
										// profile alone counts as a result.
										mMainHandler.sendEmptyMessage(92);
										return;
									} catch (JSONException e) {
									}
								}
								// Reached when the timeline request is not 200 or its body is not
								// a JSON array.
								mCurrentPhase = 1;
								mMainHandler.sendEmptyMessage(mCurrentPhase);
							}
						});
						hr2.tHttpGetRequestSSL(
								"https://api.twitter.com/1/statuses/user_timeline.json",
								q);
					} else {
						mCurrentPhase = 1;
						mMainHandler.sendEmptyMessage(mCurrentPhase);
					}
				}
			});
			h.tHttpGetRequestSSL("https://api.twitter.com/1/users/show.json", q);
		} else {
			mCurrentPhase = 1;
			mMainHandler.sendEmptyMessage(mCurrentPhase);
		}
	}

	/**
	 * Searches by the tag's title. Any result renders the list (90); otherwise, or on HTTP or JSON
	 * failure, phase 2 runs.
	 */
	private void doPhase1() {
		currentTitle = "";
		currentName = "";
		currentUsername = "";
		mMainHandler.sendEmptyMessage(96);
		System.out.println("Tag: " + mTagDetail.ID + " " + mTagDetail.title);
		System.out.println("Searching for: " + mTagDetail.title);
		String q = "q=" + URLEncoder.encode(mTagDetail.title);
		HttpRequester h = new HttpRequester();
		h.setHTTPResultListener(new OnHTTPResultListener() {
			public void OnHTTPResult(int resultCode, String resultString) {
				if (resultCode == 200) {
					try {
						JSONObject json = new JSONObject(resultString);
						JSONArray tweets = json.getJSONArray("results");
						System.out.println("Results: " + tweets.length());
						if (tweets.length() > 0) {
							// The header is set only on success, so a failed search leaves it
							// empty for the next phase.
							currentTitle = mTagDetail.title;
							processTweets(tweets);
							mMainHandler.sendEmptyMessage(90);
							return;
						}
					} catch (JSONException e) {
					}
				}
				mCurrentPhase = 2;
				mMainHandler.sendEmptyMessage(mCurrentPhase);
			}
		});
		h.tHttpGetRequest("http://search.twitter.com/search.json", q);
	}

	/**
	 * Service "3" name is both the query and, on success, the header. Without one it goes straight
	 * to phase 3. Unlike phases 0 and 1, it posts no loading code.
	 */
	private void doPhase2() {
		currentTitle = "";
		currentName = "";
		currentUsername = "";
		try {
			if (mTagDetail.services != null && mTagDetail.services.has("3")) {
				JSONObject service = mTagDetail.services.getJSONObject("3");
				if (service.has("name"))
					currentTitle = service.getJSONObject("name").getString(
							"value_1");
			}
		} catch (JSONException e1) {
		}
		if (currentTitle.length() > 0) {
			System.out.println("Searching for: " + currentTitle);
			String q = "q=" + URLEncoder.encode(currentTitle);
			HttpRequester h = new HttpRequester();
			h.setHTTPResultListener(new OnHTTPResultListener() {
				public void OnHTTPResult(int resultCode, String resultString) {
					if (resultCode == 200) {
						try {
							JSONObject json = new JSONObject(resultString);
							JSONArray tweets = json.getJSONArray("results");
							System.out.println("Results: " + tweets.length());
							if (tweets.length() > 0) {
								processTweets(tweets);
								mMainHandler.sendEmptyMessage(90);
								return;
							}
						} catch (JSONException e) {
						}
					}
					mCurrentPhase = 3;
					mMainHandler.sendEmptyMessage(mCurrentPhase);
				}
			});
			h.tHttpGetRequest("http://search.twitter.com/search.json", q);
		} else {
			mCurrentPhase = 3;
			mMainHandler.sendEmptyMessage(mCurrentPhase);
		}
	}

	/**
	 * Searches by lname. With no results it moves on to phase 4.
	 */
	private void doPhase3() {
		currentTitle = "";
		currentName = "";
		currentUsername = "";
		System.out.println("Searching for: " + mTagDetail.lname);
		String q = "q=" + URLEncoder.encode(mTagDetail.lname);
		HttpRequester h = new HttpRequester();
		h.setHTTPResultListener(new OnHTTPResultListener() {
			public void OnHTTPResult(int resultCode, String resultString) {
				if (resultCode == 200) {
					try {
						JSONObject json = new JSONObject(resultString);
						JSONArray tweets = json.getJSONArray("results");
						System.out.println("Results: " + tweets.length());
						if (tweets.length() > 0) {
							currentTitle = mTagDetail.lname;
							processTweets(tweets);
							mMainHandler.sendEmptyMessage(90);
							return;
						}
					} catch (JSONException e) {
					}
				}
				mCurrentPhase = 4;
				mMainHandler.sendEmptyMessage(mCurrentPhase);
			}
		});
		h.tHttpGetRequest("http://search.twitter.com/search.json", q);
	}

	// Last phase: tweets within one mile of the tag's location.
	private void doPhase4() {
		currentTitle = "";
		currentName = "";
		currentUsername = "";
		System.out.println("Searching for: " + mTagDetail.lat + ","
				+ mTagDetail.lon);
		// Radius search string, for example lat 40.7 and lon -74.0 give "geocode=40.7,-74.0,1mi";
		// the coordinates are not URL-encoded.
		String q = "geocode=" + mTagDetail.lat + "," + mTagDetail.lon + ","
				+ "1mi";
		HttpRequester h = new HttpRequester();
		h.setHTTPResultListener(new OnHTTPResultListener() {
			public void OnHTTPResult(int resultCode, String resultString) {
				if (resultCode == 200) {
					try {
						JSONObject json = new JSONObject(resultString);
						JSONArray tweets = json.getJSONArray("results");
						System.out.println("Results: " + tweets.length());
						if (tweets.length() > 0) {
							currentTitle = "Nearby Tweets";
							processTweets(tweets);
							mMainHandler.sendEmptyMessage(90);
							return;
						}
					} catch (JSONException e) {
					}
				}
				// End of the chain. mCurrentPhase stays 4, so a later onResume retries only the
				// nearby search.
				mMainHandler.sendEmptyMessage(91);
			}
		});
		h.tHttpGetRequest("http://search.twitter.com/search.json", q);
	}

	/**
	 * Shows the list layout with an empty title. Unlike displayTweets, it leaves default_panel and
	 * main_list at their layout visibility.
	 */
	private void noTweets() {
		mMainHandler.sendEmptyMessage(97);
		// mMainLayout may already be null when a late callback arrives, so every render is
		// guarded.
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_twitter_01, mMainLayout);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText("");
		}
	}

	/**
	 * Precondition: currentTwitterUser is set, since it is read without a null check. The
	 * account's tweets are added as fixed rows, not through an adapter.
	 */
	private void displayProfile() {

		mMainHandler.sendEmptyMessage(97);
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_twitter_02,
					mMainLayout);
			RoundedImageView dv = (RoundedImageView) mMainLayout
					.findViewById(R.id.profile_image);
			dv.setImageBitmap(null);
			System.gc();
			// Same bitmap swap as the list rows: clear, request collection, then load the profile
			// picture into the rounded view.
			dv.setImageBitmap(mMediaManager.loadImageURLNoID(
					currentTwitterUser.pic, dv));

			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText(currentTwitterUser.name);

			TextView tv1 = (TextView) mMainLayout.findViewById(R.id.profile_name);
			tv1.setText(currentTwitterUser.name);

			TextView tv2 = (TextView) mMainLayout.findViewById(R.id.profile_user);
			tv2.setText("@" + currentTwitterUser.user);

			TextView tv3 = (TextView) mMainLayout.findViewById(R.id.profile_desc);
			tv3.setText(currentTwitterUser.desc);

			TextView tv4 = (TextView) mMainLayout.findViewById(R.id.profile_url);
			tv4.setText(currentTwitterUser.url);

			TextView tv5 = (TextView) mMainLayout.findViewById(R.id.profile_numtweets);
			tv5.setText(String.valueOf(currentTwitterUser.statuses) + " Tweets");

			TextView tv6 = (TextView) mMainLayout.findViewById(R.id.profile_numfollowers);
			tv6.setText(String.valueOf(currentTwitterUser.followers)
					+ " Followers");

			TextView tv7 = (TextView) mMainLayout.findViewById(R.id.profile_numfollowing);
			tv7.setText(String.valueOf(currentTwitterUser.friends)
					+ " Following");

			TextView tv8 = (TextView) mMainLayout.findViewById(R.id.profile_numourtweets);
			// Zero tweets hides the tweet section and shows "No Tweets".
			if (mTweetListItems.size() == 0) {
				tv8.setText("No Tweets");
				mMainLayout.findViewById(R.id.profile_ourtweets).setVisibility(
						View.GONE);
			} else {
				tv8.setText(mTweetListItems.size() + " Tweets");
				LinearLayout tl = (LinearLayout) mMainLayout
						.findViewById(R.id.profile_ourtweets);
				tl.setVisibility(View.VISIBLE);
				for (TweetListObject o : mTweetListItems) {
					// processTweets reads search-style keys (from_user) through optString, which
					// gives "" when a key is missing. Copying the profile's screen name keeps the
					// reply prefix "@user" correct for these rows.
					o.user = currentTwitterUser.user;
					LinearLayout ll = (LinearLayout) mLayoutInflater.inflate(
							R.layout.activity_detail_twitter_02_row, null);
					TextView tv9 = (TextView) ll.findViewById(R.id.listrow_descr);
					tv9.setText(o.text);
					TextView tv10 = (TextView) ll.findViewById(R.id.listrow_time);
					tv10.setText(o.since);
					ImageView iv = (ImageView) ll
							.findViewById(R.id.twitter_reply);
					iv.setTag(o);
					iv.setOnClickListener(thisObject);
					ImageView iv1 = (ImageView) ll
							.findViewById(R.id.twitter_retweet);
					iv1.setTag(o);
					iv1.setOnClickListener(thisObject);
					tl.addView(ll);
				}
			}

			ImageView iv = (ImageView) mMainLayout
					.findViewById(R.id.btn_nearbytweets);
			// Same path as the nearby action: set phase 4, post the loading code, then run it.
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mCurrentPhase = 4;
					mMainHandler.sendEmptyMessage(96);
					mMainHandler.sendEmptyMessage(mCurrentPhase);
				}
			});

			// The follow button is handled by onClick, which calls doFollow with
			// currentTwitterUser.
			mMainLayout.findViewById(R.id.btn_follow).setOnClickListener(
					thisObject);

		}
	}

	/**
	 * Builds a new adapter over the shared list every time, so the list always reflects the latest
	 * processTweets call.
	 */
	private void displayTweets() {
		mMainHandler.sendEmptyMessage(97);
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_twitter_01, mMainLayout);
			mTweetListView = (ListView) mMainLayout
					.findViewById(R.id.main_list);
			mMainLayout.findViewById(R.id.default_panel).setVisibility(
					View.GONE);
			mMainLayout.findViewById(R.id.main_list).setVisibility(
					View.VISIBLE);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText(currentTitle);
			TwitterAdapter mTwitterAdapter = new TwitterAdapter(mContext,
					R.layout.activity_detail_twitter_01_row, mTweetListItems);
			mTweetListView.setAdapter(mTwitterAdapter);
			mTwitterAdapter.notifyDataSetChanged();
			mTweetListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,
						long arg3) {
					// Uses the row's tag set in getView rather than the position, then loads that
					// author's profile.
					TweetListObject o = (TweetListObject) v.getTag();
					currentUsername = o.user;
					loadProfile();
				}
			});
		}
	}

	/**
	 * Same two-step profile and timeline fetch as phase 0, but any failure shows the empty screen
	 * (91) instead of falling back to a search.
	 */
	private void loadProfile() {
		mMainHandler.sendEmptyMessage(96);
		String q = "screen_name=" + URLEncoder.encode(currentUsername);
		HttpRequester h = new HttpRequester();
		h.setHTTPResultListener(new OnHTTPResultListener() {
			public void OnHTTPResult(int resultCode, String resultString) {
				if (resultCode == 200) {
					try {
						JSONObject json = new JSONObject(resultString);
						System.out.println("Results: 1");
						currentTwitterUser = new TwitterUser();
						currentTwitterUser.id = json.getString("id_str");
						currentTwitterUser.name = json.getString("name");
						currentTwitterUser.user = json.getString("screen_name");
						currentTwitterUser.pic = json
								.getString("profile_image_url");
						// A JSON null read with getString comes back as the text "null", which is
						// blanked here for description and url.
						currentTwitterUser.desc = (!json.getString(
								"description").equals("null")) ? json
								.getString("description") : "";
						currentTwitterUser.url = (!json.getString("url").equals(
								"null")) ? json.getString("url") : "";
						currentTwitterUser.followers = json
								.getInt("followers_count");
						currentTwitterUser.friends = json
								.getInt("friends_count");
						currentTwitterUser.statuses = json
								.getInt("statuses_count");
					} catch (JSONException e) {
						mMainHandler.sendEmptyMessage(91);
						return;
					}
					String q = "screen_name="
							+ URLEncoder.encode(currentTwitterUser.user)
							+ "&&include_rts=1";
					HttpRequester hr2 = new HttpRequester();
					hr2.setHTTPResultListener(new OnHTTPResultListener() {
						public void OnHTTPResult(int resultCode,
								String resultString) {
							if (resultCode == 200) {
								try {
									currentTitle = currentTwitterUser.name;
									JSONArray tweets = new JSONArray(
											resultString);
									System.out.println("Results: "
											+ tweets.length());
									if (tweets.length() > 0) {
										processTweets(tweets);
									} else {
										// Clears the previous list so the profile does not show
										// tweets from an earlier search.
										mTweetListItems.clear();
									}
									mMainHandler.sendEmptyMessage(92);
									return;
								} catch (JSONException e) {
								}
							}
							mMainHandler.sendEmptyMessage(91);
						}
					});
					hr2.tHttpGetRequestSSL(
							"https://api.twitter.com/1/statuses/user_timeline.json",
							q);
				} else {
					mMainHandler.sendEmptyMessage(91);
				}
			}
		});
		h.tHttpGetRequestSSL("https://api.twitter.com/1/users/show.json", q);
	}

	/**
	 * Replaces mTweetListItems with one entry per array element. An element that is not a JSON
	 * object is skipped. Missing fields become empty strings through optString.
	 */
	private void processTweets(JSONArray tweets) {
		JSONObject response;
		int currentTime = GetUnixTime();
		mTweetListItems.clear();
		for (int x = 0; x < tweets.length(); x++) {
			try {
				response = tweets.getJSONObject(x);
				TweetListObject tweet = new TweetListObject();
				tweet.id = response.optString("id_str");
				tweet.user = response.optString("from_user");
				tweet.name = response.optString("from_user_name");
				tweet.text = response.optString("text");
				tweet.pic = response.optString("profile_image_url");
				// Date.parse, inherited by java.sql.Time, turns the created_at text into epoch
				// milliseconds.
				tweet.time = Time.parse(response.optString("created_at"));
				// Age in seconds: minutes under an hour, hours under a day, else the date.
				int t = (int) (currentTime - (tweet.time / 1000));
				// t/60 is integer division, so floor changes nothing. For example, t=150 gives
				// "2m", t=7200 gives 120 minutes and so "2h", and t=90000 gives 25 hours and so a
				// "d MMM" date.
				if (Math.floor(t / 60) < 60) {
					tweet.since = String.valueOf((int) Math.floor(t / 60)) + "m";
				} else if (Math.floor(t / 3600) < 24) {
					tweet.since = String.valueOf((int) Math.floor(t / 3600))
							+ "h";
				} else {
					SimpleDateFormat df = new SimpleDateFormat("d MMM");
					// java.sql.Date built from the same milliseconds, formatted as day and short
					// month.
					tweet.since = df.format(new Date(tweet.time));
				}
				mTweetListItems.add(tweet);
			} catch (JSONException e) {
				continue;
			}
		}
	}

	/**
	 * Shared handler: the reply and retweet icons carry their TweetListObject as a tag, and the
	 * follow button acts on currentTwitterUser.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.twitter_reply:
			doReply(v);
			break;
		case R.id.twitter_retweet:
			doRetweet(v);
			break;
		case R.id.btn_follow:
			doFollow();
			break;
		}
	}

	/**
	 * Runs only with stored credentials; otherwise twitterCheck has already replaced the layout.
	 * The network call runs off the UI thread, and the result reaches the UI only as handler
	 * messages.
	 */
	private void doFollow() {
		if (twitterCheck()) {
			mMainHandler.sendEmptyMessage(96);
			new Thread(new Runnable() {
				public void run() {
					CredentialsDataSource cds = new CredentialsDataSource(
							mContext);
					cds.open();
					HashMap<String, String> hm = cds.getService("twitter");
					cds.close();
					// The stored "field1" and "field2" values become the twitter4j access token
					// and token secret.
					AccessToken at = new AccessToken(hm.get("field1"),
							hm.get("field2"));
					mTwitter.setOAuthAccessToken(at);

					Message msg = new Message();
					msg.what = 95;
					DetailBaseView.messageDef md = new messageDef();

					try {
						// Follows by screen name, so currentTwitterUser must still be the profile
						// on screen when the thread runs.
						mTwitter.createFriendship(currentTwitterUser.user);
						md.value1 = "Follow Success";
						md.value2 = "You have successfully followed "
								+ currentTwitterUser.name + ".";
					} catch (Exception e) {
						e.printStackTrace();
						md.value1 = "Follow Error";
						md.value2 = "An unknown error occured. Please try again shortly.";
					}
					// The loading code 97 is posted before the alert, so the handler processes it
					// first.
					mMainHandler.sendEmptyMessage(97);
					msg.obj = md;
					mMainHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	private void doReply(View v) {
		if (twitterCheck()) {
			final TweetListObject o = (TweetListObject) v.getTag();

			CustomEditText et = (CustomEditText) mMainLayout
					.findViewById(R.id.reply_text);
			et.setText("@" + o.user + " ");
			// Registers the counter watcher on every reply, using the same watcher instance each
			// time.
			et.addTextChangedListener(mTextEditorWatcher);
			InputFilter[] FilterArray = new InputFilter[1];
			// setFilters replaces any earlier filters, so the 140-character cap is the only one on
			// this field.
			FilterArray[0] = new InputFilter.LengthFilter(140);
			et.setFilters(FilterArray);

			TextView tv = (TextView) mMainLayout.findViewById(R.id.reply_count);
			tv.setText(String.valueOf(140 - et.getText().toString().length()));

			// Close posts 81, which hides reply_layout through the same handler path as a finished
			// send.
			mMainLayout.findViewById(R.id.btn_reply_close).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							mMainHandler.sendEmptyMessage(81);
						}
					});

			// Only one of the reply and retweet panels is visible at a time.
			mMainLayout.findViewById(R.id.retweet_layout).setVisibility(
					View.GONE);
			mMainLayout.findViewById(R.id.reply_layout).setVisibility(
					View.VISIBLE);

			Button b = (Button) mMainLayout.findViewById(R.id.btn_reply);
			// The tweet travels on the button's tag. Each doReply call rebinds both the tag and
			// the listener to the newest tweet.
			b.setTag(o);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final TweetListObject o = (TweetListObject) v.getTag();

					CredentialsDataSource cds = new CredentialsDataSource(
							mContext);
					cds.open();
					// Credentials are read on the UI thread and captured as final for the worker
					// thread.
					final HashMap<String, String> hm = cds.getService("twitter");
					cds.close();
					
					CustomEditText et = (CustomEditText) mMainLayout
							.findViewById(R.id.reply_text);
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					// The text is read here; the reply itself is sent on a new thread.
					final String text = et.getText().toString();
					new Thread(new Runnable() {
						public void run() {
							Message msg = new Message();
							msg.what = 95;
							DetailBaseView.messageDef md = new messageDef();

							AccessToken at = new AccessToken(hm.get("field1"),
									hm.get("field2"));
							mTwitter.setOAuthAccessToken(at);
							try {
								// Replies to the tweet's id_str. A non-numeric id throws inside
								// the try and ends in the "Reply Error" alert.
								mTwitter.updateStatus(new StatusUpdate(text).inReplyToStatusId(Long
										.parseLong(o.id)));
								md.value1 = "Reply Success";
								md.value2 = "You have replied";
							} catch (Exception e) {
								e.printStackTrace();
								md.value1 = "Reply Error";
								md.value2 = "An unknown error occured. Please try again shortly.";
							}
							// Hides the panel and then shows the result alert, whether the send
							// succeeded or failed.
							mMainHandler.sendEmptyMessage(81);
							msg.obj = md;
							mMainHandler.sendMessage(msg);
						}
					}).start();
				}
			});
		}
	}

	/**
	 * Mirrors doReply: shows the tweet text in the retweet panel and sends the retweet from the
	 * panel's button.
	 */
	private void doRetweet(View v) {
		if (twitterCheck()) {
			final TweetListObject o = (TweetListObject) v.getTag();
			TextView tv = (TextView) mMainLayout
					.findViewById(R.id.retweet_tweet);
			tv.setText(o.text);

			mMainLayout.findViewById(R.id.btn_retweet_close)
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							mMainHandler.sendEmptyMessage(80);
						}
					});

			mMainLayout.findViewById(R.id.reply_layout)
					.setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.retweet_layout).setVisibility(
					View.VISIBLE);

			Button b = (Button) mMainLayout.findViewById(R.id.btn_retweet);
			b.setTag(o);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final TweetListObject o = (TweetListObject) v.getTag();

					CredentialsDataSource cds = new CredentialsDataSource(
							mContext);
					cds.open();
					final HashMap<String, String> hm = cds.getService("twitter");
					cds.close();
					// The retweet is sent on a new thread.
					new Thread(new Runnable() {
						public void run() {
							Message msg = new Message();
							msg.what = 95;
							DetailBaseView.messageDef md = new messageDef();

							AccessToken at = new AccessToken(hm.get("field1"),
									hm.get("field2"));
							mTwitter.setOAuthAccessToken(at);
							try {
								// Retweets by numeric id. A parse or API failure produces the
								// "Retweet Error" alert.
								mTwitter.retweetStatus(Long.parseLong(o.id));
								md.value1 = "Retweet Success";
								md.value2 = "You have retweeted";
							} catch (Exception e) {
								e.printStackTrace();
								md.value1 = "Retweet Error";
								md.value2 = "An unknown error occured. Please try again shortly.";
							}
							// Hides the retweet panel before showing the alert.
							mMainHandler.sendEmptyMessage(80);
							msg.obj = md;
							mMainHandler.sendMessage(msg);
						}
					}).start();
				}
			});
		}
	}

	// Without stored Twitter credentials, replaces the layout with a connect prompt.
	private Boolean twitterCheck() {
		// Credentials count as present only if the stored "twitter" service has a "field1" entry.
		CredentialsDataSource cds = new CredentialsDataSource(mContext);
		cds.open();
		HashMap<String, String> hm = cds.getService("twitter");
		cds.close();
		if (!hm.containsKey("field1")) {
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// One LayoutParams object with 20-pixel top and bottom margins is shared by all three
			// prompt children.
			lp.setMargins(0, 20, 0, 20);

			// Replaces whatever the panel showed, so after a false return the caller must not
			// touch views such as reply_text.
			mMainLayout.removeAllViews();
			LinearLayout ll = new LinearLayout(mContext);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setLayoutParams(new RadioGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			ll.setBackgroundColor(0xFF262626);
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(mContext);
			tv.setText("Connect to check out nearby Twitter content, ReTweet and reply to Tweets.");
			// Size scales with ConfigClass.screenScale; for example, a scale of 1.5 gives 24 from
			// 16, and the cast then drops any fraction.
			tv.setTextSize((int) (16 * ConfigClass.screenScale));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setLayoutParams(lp);
			ll.addView(tv);
			ImageView iv = new ImageView(mContext);
			iv.setLayoutParams(lp);
			iv.setImageResource(R.drawable.connect_twitter);
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent sendIntent = new Intent(mContext,
							ActivityConnectTwitter.class);
					// NEW_TASK lets startActivity work even when mContext is not an Activity.
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendIntent.putExtra("action", "connect");
					mContext.startActivity(sendIntent);
				}
			});
			ll.addView(iv);
			TextView tv1 = new TextView(mContext);
			tv1.setText("(We'll never post without your permission)");
			tv1.setTextSize((int) (12 * ConfigClass.screenScale));
			tv1.setTypeface(null, Typeface.NORMAL);
			tv1.setGravity(Gravity.CENTER_HORIZONTAL);
			tv1.setLayoutParams(lp);
			ll.addView(tv1);
			mMainLayout.addView(ll);
			return false;
		}
		return true;
	}

	/**
	 * Current epoch time in whole seconds. getTimeInMillis is already UTC, so the calendar's time
	 * zone does not change it.
	 */
	public int GetUnixTime() {
		Calendar mCal = Calendar.getInstance();
		int utc = (int) (mCal.getTimeInMillis() / 1000);
		return utc;
	}

	/**
	 * Resends the current phase, so resuming refetches from the last phase reached, not from phase
	 * 0.
	 */
	public void onResume() {
		mMainHandler.sendEmptyMessage(mCurrentPhase);
	}
}
