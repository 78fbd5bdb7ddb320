/*
 * Shows tags near the device's location, or near a chosen fixed location, as a list with three
 * tags per row, plus a top bar that estimates distance from the scroll position. A resume or
 * refresh asks LocationMan for a fix, and its listener either shows a retry panel or calls
 * loadChannels. The channels callback merges the saved on/off settings into
 * ConfigClass.app.mChannels and then calls loadTags. The tags callback hands TagManager's map to
 * updateListView, which groups the tags into rows for TagAdapter. mCurrentPage, mTags,
 * mTagListItems and the closest and furthest distances are shared by these steps. A separate
 * orientation sensor feeds HeadingFilterClass, which publishes a smoothed heading in
 * ConfigClass.mHeading.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.ui.DirectionView;
import com.drabetor.utils.ListViewMediaManager;
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityMainView extends Activity implements View.OnClickListener {

	/**
	 * Delay in milliseconds used by handler message 11, which reposts itself with this delay each
	 * time it runs and then requests one location fix.
	 */
	private static final int _DEFAULT_POLL_TIME = 240000; // 4 Minutes

	private LocationMan mLocationMan;

	private LayoutInflater mLayoutInflater;
	private SensorManager mSensorManager;

	private HeadingFilterClass mFilter;

	private LinearLayout mInflaterView;
	private LinearLayout mNotifyView;

	/**
	 * Tags from the latest response, in insertion order; updateListView takes the last one it
	 * reads as the furthest, and clears the map once it has made rows from it.
	 */
	private LinkedHashMap<Integer, Tag> mTags = new LinkedHashMap<Integer, Tag>();

	private LinearLayout mTopBarOverlay = null;

	/**
	 * Estimated scrollable height of the list in pixels, recomputed after each list update, and
	 * used as the divisor that turns the scroll offset into a fraction.
	 */
	private int mListViewMaxScroll;
	/**
	 * Distances of the first and last tags loaded since page 0, used to interpolate the range text
	 * while scrolling. A first tag at distance 0 leaves the closest value at 0, so the next tag
	 * sets it.
	 */
	private int mTagClosest;
	private int mTagFurthest;
	private TextView mRangeText;
	private TextView mRangeTextType;

	private TagAdapter mTagAdapter;
	private ListView mTagListView;
	/**
	 * Backing list for the adapter: a blank header at index 0, then rows of up to three tags, then
	 * a footer with every slot null that acts as the load more item.
	 */
	private ArrayList<TagListObject> mTagListItems = null;
	/**
	 * Page to request next, from 0 to 4; page 0 rebuilds the list, and higher pages append to it.
	 */
	private int mCurrentPage = 0;

	/**
	 * Height of each tag image, computed once from the screen width when the first tag row is
	 * built.
	 */
	private int mArImageSize = 0;

	Paint mChannelTextNormalPaint;

	private ListViewMediaManager mListViewMediaManager;

	private TagManager mTagManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationMan = new LocationMan(this);

		// Check App and launch splash screen
		if (!ConfigClass.isLoaded()) {
			ConfigClass.initSystem(this);
			TagwhatAuth ta = new TagwhatAuth();
			// When the auth result is positive, the splash activity opens and the return skips all
			// view and listener setup below, so no field set later in this method is initialised
			// on that path.
			int authResult = ta.authApp();
			if (authResult > 0) {
				Intent appIntent = new Intent(this, ActivitySplashView.class);
				startActivity(appIntent);
				finish();
				return;
			}
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		mTags.clear();

		setupMainManu();

		// A window of 10 means the published heading changes only after a net 10 readings that are
		// far from the current average.
		mFilter = new HeadingFilterClass(10);

		mTopBarOverlay = (LinearLayout) this.findViewById(R.id.visit_layout);

		mChannelTextNormalPaint = new Paint();
		mChannelTextNormalPaint.setTextSize((int) (16 * ConfigClass.screenScale));
		mChannelTextNormalPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mChannelTextNormalPaint.setColor(0xFF373737);
		mChannelTextNormalPaint.setTextAlign(Paint.Align.CENTER);
		mChannelTextNormalPaint.setAntiAlias(true);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		mListViewMediaManager = new ListViewMediaManager(this);

		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTagManager = new TagManager();

		mInflaterView = (LinearLayout) findViewById(R.id.ARInflaterView);
		mNotifyView = (LinearLayout) findViewById(R.id.ARNotifyerView);

		mTagListView = (ListView) this.findViewById(R.id.main_list);

		mTagListItems = new ArrayList<TagListObject>();
		mTagAdapter = new TagAdapter(this, R.layout.activity_main_row, mTagListItems);
		mTagListView.setAdapter(mTagAdapter);

		mRangeText = (TextView) this.findViewById(R.id.range_text);
		mRangeTextType = (TextView) this.findViewById(R.id.range_text_type);

		mListViewMaxScroll = 0;
		mTagListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount != 0) {
					int scroll_est = 0;
					if (firstVisibleItem == 0) {
						scroll_est = Math.abs(mTagListView.getChildAt(0).getTop());
					} else {
						scroll_est = (int) ((40 * ConfigClass.screenScale) + Math.abs(mTagListView.getChildAt(0).getTop()) + ((firstVisibleItem - 1) * (128 * ConfigClass.screenScale)));
					}

					// The fraction maps linearly between the closest and furthest distances. With
					// closest 100, furthest 900 and a fraction of 0.5, the value passed for
					// conversion is 100 + 800*0.5 = 500.
					float perc = (float) scroll_est / mListViewMaxScroll;

					mRangeText.setText(CommonRoutines.getDistanceConverted((int) (((mTagFurthest - mTagClosest) * (perc)) + (mTagClosest)), false, false));
					if (ConfigClass.app.use_metrics) {
						mRangeTextType.setText("kilometers away");
					} else {
						mRangeTextType.setText("miles away");
					}

					mTopBarOverlay.requestLayout();
				}
			}
		});

		mLocationMan.setLocationResultListener(new LocationMan.OnLocationResultListener() {
			@Override
			public void OnLocationResult(int source, double lat, double lon) {
				hideProgressDialog();
				if (source == 0) {
					hideProgressDialog();
					// The failure panel is inflated into the same container as the progress panel,
					// so the next showProgressDialog or hideProgressDialog removes it.
					LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_gen, mNotifyView);

					TextView eText = (TextView) thisSwitchViewLayout.findViewById(R.id.dialog_title);
					eText.setText("Unable to determine your location");

					eText = (TextView) thisSwitchViewLayout.findViewById(R.id.dialog_text);
					eText.setText("We were unable to determine your location. Please try again.");

					Button bv = (Button) thisSwitchViewLayout.findViewById(R.id.dialog_button1);
					bv.setText("Try Again");
					bv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideProgressDialog();
							showProgressDialog("Finding your location...");
							mLocationMan.clearFixedLocation();
							mLocationMan.getLocationOnce();
						}
					});

					bv = (Button) thisSwitchViewLayout.findViewById(R.id.dialog_button2);
					// Hides the second button so the panel offers the single retry action.
					bv.setVisibility(View.GONE);

				} else {
					loadChannels();
				}
			}
		});

		View iv = this.findViewById(R.id.btn_refresh);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPage = 0;
				mListViewMediaManager.clearQueue();
				findViewById(R.id.menu_btn_nearby).setSelected(true);
				findViewById(R.id.menu_btn_featured).setSelected(false);

				showProgressDialog("Updating your location...");
				mLocationMan.clearFixedLocation();
				mLocationMan.getLocationOnce();
			}
		});

		iv = this.findViewById(R.id.btn_channels);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent appIntent = new Intent(getApplicationContext(), ActivityChannelsView.class);
				startActivity(appIntent);
			}
		});

		iv = this.findViewById(R.id.btn_location);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent appIntent = new Intent(getApplicationContext(), ActivityLocation.class);
				startActivity(appIntent);
			}
		});
	}

	/**
	 * Resets to page 0 and requests channels for the current location. The callback stamps the
	 * time, merges the saved settings and only then requests tags, so each tag request starts
	 * after the channel flags are settled.
	 */
	private void loadChannels() {
		mCurrentPage = 0;
		showProgressDialog("Loading channels...");
		mTagManager.setChannelsResultListener(new TagManager.OnChannelsResultListener() {
			@Override
			public void OnChannelsResult() {
				hideProgressDialog();
				ConfigClass.app.mChannelsTime = System.currentTimeMillis();
				processChannels();
				loadTags();
			}
		});
		mTagManager.requetChannelsThreaded(mLocationMan.getLocation(false));
	}

	/**
	 * Settings are stored as "id~flag" pairs joined by "|", with flag 1 meaning active, for
	 * example "3~1|7~0". Saved flags override the active flag of matching channels. Then every
	 * current channel's flag is written into the map, so new channels keep their server flag and
	 * ids that no longer appear are still saved. The map is then written back in HashMap order.
	 */
	private void processChannels() {
		HashMap<Integer, Boolean> channelSettings = new HashMap<Integer, Boolean>();

		SettingsDataSource ds = new SettingsDataSource(this);
		ds.open();
		String csettings = ds.getS("channels");

		// An empty stored string skips parsing. A pair whose parts are not integers makes parseInt
		// throw NumberFormatException, which is not caught here.
		if (csettings.length() > 0) {
			String[] settings = csettings.split("\\|");
			for (String setting : settings) {
				String[] set = setting.split("~");
				int channel_id = Integer.parseInt(set[0]);
				Boolean channel_set = Integer.parseInt(set[1]) == 1;

				channelSettings.put(channel_id, channel_set);

				if (ConfigClass.app.mChannels.containsKey(channel_id)) {
					ConfigClass.app.mChannels.get(channel_id).active = channel_set;
				}
			}
		}

		// It is possible for new channels to come up after we get the settings
		Collection<Channel> c = ConfigClass.app.mChannels.values();
		Iterator<Channel> itr = c.iterator();
		while (itr.hasNext()) {
			Channel chan = itr.next();
			// For channels that were in the saved settings, this writes back the value just
			// applied above, so only new channels change the map.
			channelSettings.put(chan.ID, chan.active);
		}

		// Save Settings
		csettings = "";
		Iterator<Map.Entry<Integer, Boolean>> it = channelSettings.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Boolean> pairs = it.next();
			if (csettings.length() == 0) {
				csettings = pairs.getKey() + "~" + ((pairs.getValue()) ? 1 : 0);
			} else {
				csettings = csettings + "|" + pairs.getKey() + "~" + ((pairs.getValue()) ? 1 : 0);
			}
		}

		ds.saveS("channels", csettings);
		ds.close();
	}

	private void clearListViews() {
		// Clear The List View settings
		for (int x = 0; x < mTagListView.getChildCount(); x++) {
			LinearLayout ll = (LinearLayout) mTagListView.getChildAt(x);
			ImageView iv = (ImageView) ll.findViewById(R.id.list_tag_01);
			if (iv != null) {
				iv.setImageBitmap(null);
			}
			iv = (ImageView) ll.findViewById(R.id.list_tag_02);
			if (iv != null) {
				iv.setImageBitmap(null);
			}
			iv = (ImageView) ll.findViewById(R.id.list_tag_03);
			if (iv != null) {
				iv.setImageBitmap(null);
			}
		}

		// Emptying the backing list drops every row, header and footer included; callers add the
		// items they need afterwards.
		mTagListItems.clear();
		System.gc();
	}

	private void updateListView() {

		// Page 0 starts a new list with a header item and resets both distance bounds; later pages
		// append after the rows already there, because loadMoreTags has already removed the
		// footer.
		if (mCurrentPage == 0) {
			clearListViews();
			// Always add a blank item to start the page rendering
			mTagListItems.add(new TagListObject());
			mTagClosest = 0;
			mTagFurthest = 0;
		}

		Tag currentTag;
		// Check if we got any tags back
		if (mTags.size() > 0) {
			try {
				Collection<Tag> t = mTags.values();
				Iterator<Tag> itr = t.iterator();

				int cur_pos = 0;

				TagListObject tlo = null;

				// Create our list of items
				while (itr.hasNext()) {
					// A full row is added only when another tag is about to be read, and the
					// leftover check after the loop adds the last row. Seven tags give rows
					// [1,2,3], [4,5,6] and [7]; six tags give two full rows, the second one added
					// by that check.
					if (cur_pos == 3) {
						mTagListItems.add(tlo);
						tlo = null;
						cur_pos = 0;
					}

					if (tlo == null) {
						tlo = new TagListObject();
						cur_pos = 0;
					}

					currentTag = itr.next();
					// A null tag is skipped without using a slot, so it leaves no gap in the row.
					if (currentTag != null) {
						// The last tag is the furthest away
						mTagFurthest = currentTag.distance;
						if (mTagClosest == 0) {
							mTagClosest = mTagFurthest;
						}

						if (cur_pos == 0) {
							tlo.TAG_01 = currentTag;
						} else if (cur_pos == 1) {
							tlo.TAG_02 = currentTag;
						} else if (cur_pos == 2) {
							tlo.TAG_03 = currentTag;
						}

						cur_pos++;
					}
				}

				// Check if we have leftovers
				if (cur_pos > 0) {
					mTagListItems.add(tlo);
				}

			} catch (ConcurrentModificationException c) {
				// When the map changes during iteration, the method returns here without clearing
				// mTags, adding a footer or notifying the adapter.
				return;
			}
		}

		// mTags holds the same map object TagManager filled, so this clear empties TagManager's
		// map as well.
		mTags.clear();

		// Add the load more item at the end
		mTagListItems.add(new TagListObject());

		mTagAdapter.notifyDataSetChanged();
		// The estimate counts every item after the header as a full 128-unit row, the footer
		// included, and subtracts the visible height. At scale 1, with 5 items and a list 400 px
		// tall, it is 4*128 + 40 - 400 = 152.
		mListViewMaxScroll = (int) ((mTagListView.getCount() - 1) * (128 * ConfigClass.screenScale) + (40 * ConfigClass.screenScale) - mTagListView.getHeight());
		if (mCurrentPage == 0) {
			// Only a fresh list jumps back to the top; appended pages keep the current scroll
			// position.
			mTagListView.setSelection(0);
		}
		mTopBarOverlay.requestLayout();
	}

	public void doTagDetailView(View v) {
		// The view's tag holds the tag ID set in getView. The detail screen also gets the
		// fixed-location flag and the current coordinates.
		int tag_id = new Integer(v.getTag().toString());
		Intent sendIntent = new Intent(getApplicationContext(), ActivityDetailView.class);
		sendIntent.putExtra("tagid", tag_id);
		sendIntent.putExtra("isfixed", mLocationMan.isFixedLocation());
		sendIntent.putExtra("lat", mLocationMan.getLatitude(false));
		sendIntent.putExtra("lon", mLocationMan.getLongitude(false));
		startActivity(sendIntent);
	}

	/**
	 * Pages run from 0 to 4; further requests are ignored. The trailing "load more" item is
	 * removed first so the new rows are appended before a fresh footer; while that page loads
	 * the list ends in a row instead, and a second tap does nothing.
	 */
	public void loadMoreTags() {
		// size() > 1 needs more than the header alone, and the check on the first slot of the last
		// item identifies the footer.
		if (mCurrentPage != 4 && mTagListItems.size() > 1 && mTagListItems.get(mTagListItems.size() - 1).TAG_01 == null) {
			mCurrentPage++;
			mTagListItems.remove(mTagListItems.size() - 1);
			loadTags();
		}
	}

	public void loadTags() {
		showProgressDialog("Loading tags....");
		// Each call replaces the listener, so only the latest one handles a tags result.
		mTagManager.setTagsResultListener(new TagManager.OnTagsResultListener() {
			@Override
			public void OnTagsResult() {
				hideProgressDialog();
				// This takes a reference to TagManager's map, not a copy.
				mTags = mTagManager.mTags;
				// An empty first page shows the dialog, and the list is still rebuilt, with just a
				// header and a footer.
				if (mCurrentPage == 0 && mTags.size() == 0) {
					doVisitDialog();
				}
				updateListView();
			}
		});

		if (mLocationMan.isFixedLocation()) {
			// The current page is sent with the request, so later pages return the next set of
			// tags; the second argument differs between a fixed and a device location.
			mTagManager.requestTagsThreaded(mLocationMan.getLocation(false), 2, mCurrentPage);
		} else {
			mTagManager.requestTagsThreaded(mLocationMan.getLocation(false), 0, mCurrentPage);
		}

	}

	private void doVisitDialog() {
		// Channels opens the channel screen on top of this one; Featured clears the activities
		// above it and finishes this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("No Tags were found.  Turn on more channels or check out our featured Tags and cities.").setCancelable(true).setPositiveButton("Channels", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent appIntent = new Intent(getApplicationContext(), ActivityChannelsView.class);
				startActivity(appIntent);
			}
		}).setNegativeButton("Featured", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent appIntent = new Intent(getApplicationContext(), ActivityFeaturedView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private Handler mMainHandler = new Handler() {
		// what 1 reloads the current page, 2 loads the next page and is posted by the footer tap,
		// and 11 polls the location. onPause removes pending messages 1 and 11.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadTags();
				break;
			case 2:
				loadMoreTags();
				break;
			case 11:
				mMainHandler.sendEmptyMessageDelayed(11, _DEFAULT_POLL_TIME);
				mLocationMan.getLocationOnce();
				break;
			}
		}
	};

	private void setupMainManu() {
		((ImageView) findViewById(R.id.menu_btn_nearby)).setSelected(true);

		ImageView iv = (ImageView) findViewById(R.id.menu_btn_featured);
		iv.setSelected(false);
		FrameLayout fl = (FrameLayout) findViewById(R.id.menu_btn_2);
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent appIntent = new Intent(getApplicationContext(), ActivityFeaturedView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
			}
		});

		iv = (ImageView) findViewById(R.id.menu_btn_travellog);
		iv.setSelected(false);
		fl = (FrameLayout) findViewById(R.id.menu_btn_3);
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent appIntent = new Intent(getApplicationContext(), ActivityTravelLogView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
			}
		});

		iv = (ImageView) findViewById(R.id.menu_btn_settings);
		iv.setSelected(false);
		fl = (FrameLayout) findViewById(R.id.menu_btn_4);
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent appIntent = new Intent(getApplicationContext(), ActivitySettingsView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(appIntent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes any panel in the inflater container and clears the notify area; with no
		// panel it finishes the activity. Other keys get the default handling.
		boolean ret_val = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mInflaterView.getChildCount() > 0) {
				hideInflatorView();
				hideProgressDialog();
			} else {
				finish();
			}
		} else {
			ret_val = super.onKeyDown(keyCode, event);
		}
		return ret_val;
	}

	public void showProgressDialog(String text) {
		// Clearing first keeps at most one panel in the notify container, which the progress panel
		// shares with the location failure panel.
		hideProgressDialog();
		LinearLayout pv = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_progress, mNotifyView);
		TextView progress_text = (TextView) pv.findViewById(R.id.progress_text);
		progress_text.setText(text);
	}

	public void hideProgressDialog() {
		mNotifyView.removeAllViews();
	}

	private void hideInflatorView() {
		mInflaterView.removeAllViews();
	}

	@Override
	protected void onPause() {
		// Stops orientation updates and pending reload and poll messages while the screen is not
		// in the foreground.
		super.onPause();
		mSensorManager.unregisterListener(mListener);
		mMainHandler.removeMessages(1);
		mMainHandler.removeMessages(11);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Orientation readings arrive at UI rate and keep the heading current for the direction
		// views.
		mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

		// A fixed location hides refresh and the range bar and shows the name bar. The reload
		// comes from a new fix, whose listener then calls loadChannels.
		if (mLocationMan.isFixedLocation()) {
			// Set Visibilities
			findViewById(R.id.btn_refresh).setVisibility(View.GONE);
			findViewById(R.id.range_layout).setVisibility(View.GONE);
			findViewById(R.id.visit_layout).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.name_text);
			tv.setText(mLocationMan.getLocationName());

			// Reloads when the list is empty, a reload is forced, or isLocationTimed(300) reports
			// true; the timed flag is then reset so the next resume does not reload again.
			if (mTagListItems.size() == 0 || ConfigClass.forceTagReload || mLocationMan.isLocationTimed(300)) {
				mCurrentPage = 0;
				mListViewMediaManager.clearBitmapCache();
				ConfigClass.forceTagReload = false;
				mLocationMan.getLocationOnce();
				mLocationMan.setLocationTimed(false);
			}
		} else {
			findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
			findViewById(R.id.range_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.visit_layout).setVisibility(View.GONE);
			// With a device location, a timed-out fix triggers a location update; otherwise
			// channels reload only when the list is empty or a reload is forced. With no location
			// yet, a first fix is requested.
			if (mLocationMan.hasLocation()) {
				if (mLocationMan.isLocationTimed(300)) {
					mListViewMediaManager.clearBitmapCache();
					showProgressDialog("Updating your location...");
					mLocationMan.getLocationOnce();
					mLocationMan.setLocationTimed(false);
				} else {
					if (mTagListItems.size() == 0 || ConfigClass.forceTagReload) {
						mCurrentPage = 0;
						mListViewMediaManager.clearBitmapCache();
						ConfigClass.forceTagReload = false;
						loadChannels();
					}
				}
			} else {
				mListViewMediaManager.clearBitmapCache();
				ConfigClass.forceTagReload = false;
				showProgressDialog("Finding your location...");
				mLocationMan.getLocationOnce();
			}
		}
	}

	private SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent evt) {

			// Feeds the azimuth in values[0] through the filter and stores the result in
			// ConfigClass.mHeading. Any exception is printed and ignored, so a bad event does not
			// stop later updates.
			try {
				switch (evt.sensor.getType()) {
				case Sensor.TYPE_ORIENTATION:
					mFilter.add(evt.values[0]);
					ConfigClass.mHeading = mFilter.get();
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Smooths the compass heading with a ring buffer of far readings. The average is recomputed
	 * only when the trigger count reaches the buffer length: with size 10, ten far readings in a
	 * row produce a new circular mean.
	 */
	public class HeadingFilterClass {
		private static final double FILTERING_FACTOR_HEADING = 0.25;

		private int[] _values;
		private int _pos = 0;
		private int _avg;
		private int _trigger_count;

		/**
		 * size must be at least 1. The trigger count rises only on far readings, each of which
		 * writes a slot, so reaching the length means every slot has been written since the start.
		 */
		public HeadingFilterClass(int size) {
			_values = new int[size];
			_avg = 0;
			_trigger_count = 0;
			for (int x = 0; x < size; x++) {
				_values[x] = 0;
			}
		}

		public void add(float heading) {
			// Convert to a -180 to 180 system
			if (heading > 180) {
				heading -= 360;
			}

			// Blend with the filtering factor
			if (Math.abs(heading) < 90) {
				heading = (float) ((FILTERING_FACTOR_HEADING * heading) + ((1.0 - FILTERING_FACTOR_HEADING) * heading));
				if (heading < 0) {
					heading += 360;
				}
			} else {
				if (heading < 0) {
					heading += 360;
				}
				heading = (float) ((FILTERING_FACTOR_HEADING * heading) + ((1.0 - FILTERING_FACTOR_HEADING) * heading));
			}

			// Floors to a whole degree, so 359.7 becomes 359.
			heading = (int) Math.floor(heading);

			// Only readings more than 5 degrees from the current average enter the ring buffer,
			// measured the short way round, so 358 and 2 are 4 degrees apart. Each close
			// reading lowers the trigger count by one, down to a minimum of zero.
			if (Math.abs((heading - _avg + 540) % 360 - 180) > 5) {
				_trigger_count++;
				_values[_pos] = (int) heading;
				_pos++;
				if (_pos == _values.length) {
					_pos = 0;
				}
			} else {
				_trigger_count--;
				if (_trigger_count < 0) {
					_trigger_count = 0;
				}
			}

			if (_trigger_count == _values.length) {
				// Resetting the count means the next average needs another net run of far readings
				// equal to the buffer length.
				_trigger_count = 0;
				// Calc average and reset
				double sin = 0, cos = 0;
				for (int x = 0; x < _values.length; x++) {
					sin += Math.sin(Math.toRadians(_values[x]));
					cos += Math.cos(Math.toRadians(_values[x]));
				}
				// Mean direction of the buffer, rounded to a whole degree from -180 to 180, so
				// readings of 350 and 10 average to 0, not 180.
				_avg = (int) Math.round(Math.toDegrees(Math.atan2(sin, cos)));
			}
		}

		public int get() {
			// Maps the -180 to 180 average onto 0 to 359; for example -90 returns 270.
			if (_avg < 0) {
				return (_avg + 360);
			} else {
				return _avg;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops row bitmaps and list items when the activity is destroyed.
		super.onDestroy();
		clearListViews();
		mCurrentPage = 0;
	}

	/**
	 * One list row with up to three tags. The header and footer are rows with every slot null, and
	 * loadMoreTags finds the footer by its empty first slot.
	 */
	private class TagListObject {
		public Tag TAG_01 = null;
		public Tag TAG_02 = null;
		public Tag TAG_03 = null;

		public TagListObject() {
		}
	}

	/**
	 * Caches the child views of a three-tag row; header and footer rows store a holder with every
	 * field null.
	 */
	private static class ViewHolder {
		FrameLayout list_click_01;
		TextView list_title_01;
		ImageView list_tag_01;
		LinearLayout list_channel_bar_01;
		TextView list_channel_text_01;
		DirectionView list_dir_01;
		FrameLayout list_click_02;
		TextView list_title_02;
		ImageView list_tag_02;
		LinearLayout list_channel_bar_02;
		TextView list_channel_text_02;
		DirectionView list_dir_02;
		FrameLayout list_click_03;
		TextView list_title_03;
		ImageView list_tag_03;
		LinearLayout list_channel_bar_03;
		TextView list_channel_text_03;
		DirectionView list_dir_03;
	}

	private class TagAdapter extends ArrayAdapter<TagListObject> {

		private ArrayList<TagListObject> items;

		public TagAdapter(Context context, int textViewResourceId, ArrayList<TagListObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is the header type 0, the last position is the footer type 2, and the
			// rest are tag rows of type 1. With 5 items, position 4 is 2 and positions 1 to 3 are
			// 1. With one item, position 0 stays 0 because it is checked first.
			return position == 0 ? 0 : ((position + 1) == items.size()) ? 2 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder h;
			int type = getItemViewType(position);

			// Declaring three view types makes the list pass in recycled views of the matching
			// type only, so a recycled holder always fits its row.
			if (v == null) {
				h = new ViewHolder();
				if (type == 0) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.activity_main_row_blank, null);
				} else if (type == 2) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.activity_main_row_more, null);
					v.findViewById(R.id.tap_to_load).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The footer tap posts message 2, so loadMoreTags runs from the
							// handler instead of inside this click callback.
							mMainHandler.sendEmptyMessage(2);
						}
					});
				} else {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.activity_main_row, null);
					h.list_click_01 = (FrameLayout) v.findViewById(R.id.list_click_01);
					h.list_tag_01 = (ImageView) v.findViewById(R.id.list_tag_01);
					h.list_title_01 = (TextView) v.findViewById(R.id.list_title_01);
					h.list_channel_bar_01 = (LinearLayout) v.findViewById(R.id.list_channel_bar_01);
					h.list_channel_text_01 = (TextView) v.findViewById(R.id.list_channel_text_01);
					h.list_dir_01 = (DirectionView) v.findViewById(R.id.list_dir_01);
					h.list_click_02 = (FrameLayout) v.findViewById(R.id.list_click_02);
					h.list_tag_02 = (ImageView) v.findViewById(R.id.list_tag_02);
					h.list_title_02 = (TextView) v.findViewById(R.id.list_title_02);
					h.list_channel_bar_02 = (LinearLayout) v.findViewById(R.id.list_channel_bar_02);
					h.list_channel_text_02 = (TextView) v.findViewById(R.id.list_channel_text_02);
					h.list_dir_02 = (DirectionView) v.findViewById(R.id.list_dir_02);
					h.list_click_03 = (FrameLayout) v.findViewById(R.id.list_click_03);
					h.list_tag_03 = (ImageView) v.findViewById(R.id.list_tag_03);
					h.list_title_03 = (TextView) v.findViewById(R.id.list_title_03);
					h.list_channel_bar_03 = (LinearLayout) v.findViewById(R.id.list_channel_bar_03);
					h.list_channel_text_03 = (TextView) v.findViewById(R.id.list_channel_text_03);
					h.list_dir_03 = (DirectionView) v.findViewById(R.id.list_dir_03);

					if (mArImageSize == 0) {
						// A third of the screen width after 12 px of margins: a screen 1080 px
						// wide gives 356.
						mArImageSize = (getApplicationContext().getResources().getDisplayMetrics().widthPixels - 12) / 3;
					}

					// Set Magic Size to the image
					LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) h.list_tag_01.getLayoutParams();
					ilp.height = mArImageSize;
					h.list_tag_01.setLayoutParams(ilp);
					h.list_tag_02.setLayoutParams(ilp);
					h.list_tag_03.setLayoutParams(ilp);
				}
				v.setTag(h);
			} else {
				h = (ViewHolder) v.getTag();
			}

			// Only tag rows are bound; the header and footer need no data.
			if (type != 0 && type != 2) {
				TagListObject o = items.get(position);
				if (o != null) {
					if (o.TAG_01 != null) {
						h.list_click_01.setVisibility(View.VISIBLE);
						// Clearing the recycled bitmap first keeps the previous row's image from
						// showing while the new one loads.
						h.list_tag_01.setImageBitmap(null);
						// Stores the ID for doTagDetailView, which parses it back from toString.
						h.list_tag_01.setTag(o.TAG_01.ID);
						h.list_tag_01.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doTagDetailView(v);
							}
						});
						// A non-empty image URL is loaded by URL under the tag's ID; otherwise the
						// tag_image field is passed to loadImage.
						if (o.TAG_01.tag_image_url.length() > 0) {
							mListViewMediaManager.loadImageURL(o.TAG_01.ID, o.TAG_01.tag_image_url, h.list_tag_01);
						} else {
							mListViewMediaManager.loadImage(o.TAG_01.tag_image, h.list_tag_01);
						}
						h.list_channel_text_01.setText(o.TAG_01.channel_title);
						h.list_channel_bar_01.setBackgroundColor(o.TAG_01.channel_color);
						h.list_title_01.setText(o.TAG_01.title);

						// The direction view is hidden for a fixed location and shown, aimed at
						// the tag's coordinates, otherwise.
						if (mLocationMan.isFixedLocation()) {
							h.list_dir_01.setVisibility(View.GONE);
						} else {
							h.list_dir_01.setVisibility(View.VISIBLE);
						}

						h.list_dir_01.setLoc(o.TAG_01.lat, o.TAG_01.lon);
					} else {
						// INVISIBLE keeps the slot's space, so the other tags in a short last row
						// keep their positions.
						h.list_click_01.setVisibility(View.INVISIBLE);
					}
					if (o.TAG_02 != null) {
						// The second and third slots are bound the same way as the first.
						h.list_click_02.setVisibility(View.VISIBLE);
						h.list_tag_02.setImageBitmap(null);
						h.list_tag_02.setTag(o.TAG_02.ID);
						h.list_tag_02.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doTagDetailView(v);
							}
						});
						if (o.TAG_02.tag_image_url.length() > 0) {
							mListViewMediaManager.loadImageURL(o.TAG_02.ID, o.TAG_02.tag_image_url, h.list_tag_02);
						} else {
							mListViewMediaManager.loadImage(o.TAG_02.tag_image, h.list_tag_02);
						}
						h.list_channel_text_02.setText(o.TAG_02.channel_title);
						h.list_channel_bar_02.setBackgroundColor(o.TAG_02.channel_color);
						h.list_title_02.setText(o.TAG_02.title);

						if (mLocationMan.isFixedLocation()) {
							h.list_dir_02.setVisibility(View.GONE);
						} else {
							h.list_dir_02.setVisibility(View.VISIBLE);
						}

						h.list_dir_02.setLoc(o.TAG_02.lat, o.TAG_02.lon);
					} else {
						h.list_click_02.setVisibility(View.INVISIBLE);
					}
					if (o.TAG_03 != null) {
						h.list_click_03.setVisibility(View.VISIBLE);
						h.list_tag_03.setImageBitmap(null);
						h.list_tag_03.setTag(o.TAG_03.ID);
						h.list_tag_03.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doTagDetailView(v);
							}
						});
						if (o.TAG_03.tag_image_url.length() > 0) {
							mListViewMediaManager.loadImageURL(o.TAG_03.ID, o.TAG_03.tag_image_url, h.list_tag_03);
						} else {
							mListViewMediaManager.loadImage(o.TAG_03.tag_image, h.list_tag_03);
						}
						h.list_channel_text_03.setText(o.TAG_03.channel_title);
						h.list_channel_bar_03.setBackgroundColor(o.TAG_03.channel_color);
						h.list_title_03.setText(o.TAG_03.title);

						if (mLocationMan.isFixedLocation()) {
							h.list_dir_03.setVisibility(View.GONE);
						} else {
							h.list_dir_03.setVisibility(View.VISIBLE);
						}

						h.list_dir_03.setLoc(o.TAG_03.lat, o.TAG_03.lon);
					} else {
						h.list_click_03.setVisibility(View.INVISIBLE);
					}
				}
			}
			return v;
		}
	}
}
