package com.drabetor.tagwhat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.drabetor.utils.LocationMan;
import com.drabetor.utils.PushHistoryDataSource;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;
import com.drabetor.utils.TravelLogDataSource;

import java.util.Calendar;

/**
 * Background notifications about nearby tags, started by the splash screen's repeating alarm. Each
 * start reads the notification settings, takes the device's location, loads the tags around it and
 * puts the ones not told about before (push history) into the travel log's notifications list
 * (type 2), then posts one status-bar notification that opens that list. It stops itself when done.
 */
public class ServiceTagwhat extends Service {
	/**
	 * Set by onStartCommand and cleared only by done, so runs never overlap.
	 */
	private Boolean mRunning = false;
	private LocationMan mLocationMan;
	private TagManager mTagManager;
	private Boolean mPassingWantToGo;
	private Boolean mPassingNewStories;
	private int mMaxPerDay;
	private int mRadius;
	private String mChannelSettings;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a run is still waiting for its location or tags is ignored.
		if (!mRunning) {
			mRunning = true;
			startRun();
		}
		// If the process is killed, the service is not restarted; the next alarm starts a new run.
		return START_NOT_STICKY;
	}

	private void startRun() {
		// Same encoding as ActivityNotificationsSettingsView: switches 1 on and 2 off (0 unsaved,
		// off), seek bars stored as index + 1 (0 unsaved: max index 0, radius index 2).
		SettingsDataSource sds = new SettingsDataSource(getApplicationContext());
		sds.open();
		mPassingWantToGo = sds.getI("not_passingwanttogo") == 1;
		mPassingNewStories = sds.getI("not_passingnewstories") == 1;
		int maxPerDay = sds.getI("not_maxperday");
		int radius = sds.getI("not_radius");
		mChannelSettings = sds.getS("channels");
		sds.close();
		// The stored index + 1 is the cap itself, e.g. stored 3 allows 3 pushes a day. Unsaved
		// gives 1.
		mMaxPerDay = (maxPerDay == 0) ? 1 : maxPerDay;
		radius = (radius == 0) ? 2 : radius - 1;
		// Index 0–18 maps linearly to 100–5000 m, e.g. index 2 gives 4900 * 2/18 + 100 = 644 m,
		// and index 18 gives 5000 m.
		mRadius = (int)(((5000 - 100) * (radius / 18f)) + 100);

		// With both switches off there is nothing to push, so no location is taken.
		if (!mPassingWantToGo && !mPassingNewStories) {
			done();
			return;
		}

		// The service can start with no screen loaded. A result above 0 from authApp ends the run.
		if (!ConfigClass.isLoaded()) {
			ConfigClass.initSystem(this);
			TagwhatAuth ta = new TagwhatAuth();
			if (ta.authApp() > 0) {
				done();
				return;
			}
		}

		mTagManager = new TagManager();
		mLocationMan = new LocationMan(this);
		mLocationMan.setLocationResultListener(new LocationMan.OnLocationResultListener() {
			@Override
			public void OnLocationResult(int type, double lat, double lon) {
				final Location location = mLocationMan.getLocation(true);
				// Type 0 or no location ends the run without a notification.
				if (type == 0 || location == null) {
					done();
					return;
				}
				// Channels are loaded only when the app has none yet, so the user's channel
				// choices in memory stay as they are.
				if (ConfigClass.app.mChannels.size() == 0) {
					mTagManager.setChannelsResultListener(new TagManager.OnChannelsResultListener() {
						@Override
						public void OnChannelsResult() {
							// The user's switches ("id~flag" pairs, as ActivityMainView saves them), not saved back.
							for (String setting : mChannelSettings.split("\\|")) {
								String[] set = setting.split("~");
								// Entries without exactly one '~', or whose channel is not loaded,
								// are skipped.
								Channel chan = set.length == 2 ? ConfigClass.app.mChannels.get(Integer.parseInt(set[0])) : null;
								if (chan != null) {
									// Flag 1 means active. Any other number means inactive.
									chan.active = Integer.parseInt(set[1]) == 1;
								}
							}
							loadTags(location);
						}
					});
					mTagManager.requetChannelsThreaded(location);
				} else {
					loadTags(location);
				}
			}
		});
		mLocationMan.getLocationOnce();
	}

	private void done() {
		mRunning = false;
		stopSelf();
	}

	private void loadTags(Location location) {
		mTagManager.setTagsResultListener(new TagManager.OnTagsResultListener() {
			@Override
			public void OnTagsResult() {
				notifyTags();
				// done runs after notifyTags, so mRunning is cleared only when the run is over.
				done();
			}
		});
		mTagManager.requestTagsThreaded(location, 0, 0);
	}

	/**
	 * Tags come nearest first. A tag counts when it is within the radius, not in push history, and
	 * either on the want-to-go list (type 0) or not in the travel log at all (a new story), each
	 * with its switch on; at most the day's maximum are pushed since midnight.
	 */
	private void notifyTags() {
		Calendar midnight = Calendar.getInstance();
		// Today's midnight in the device's time zone.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);

		PushHistoryDataSource phd = new PushHistoryDataSource(getApplicationContext());
		phd.open();
		TravelLogDataSource tld = new TravelLogDataSource(getApplicationContext());
		tld.open();
		int pushedToday = phd.countSince(midnight.getTimeInMillis());
		int pushed = 0;
		String title = "";
		for (Tag t : mTagManager.mTags.values()) {
			// Checked before each tag, so pushes from earlier runs today count toward the cap.
			if (pushedToday >= mMaxPerDay) {
				break;
			}
			// A tag in push history is never pushed again.
			if (t.distance > mRadius || phd.hasTag(t.ID)) {
				continue;
			}
			// -1 means not in the travel log and 0 the want-to-go list. Other types are never
			// pushed.
			int tagType = tld.getTagLogType(t.ID);
			if ((tagType == 0 && mPassingWantToGo) || (tagType == -1 && mPassingNewStories)) {
				tld.saveTag(t.ID, t.tag_url, t.channel_title, t.channel_color, t.title, t.descr,
						t.tag_image, t.tag_image_url, t.lat, t.lon, t.lname, 2, (int)(System.currentTimeMillis() / 1000));
				// The push history entry skips the tag in later runs and counts toward countSince.
				phd.saveTag(t.ID, 1);
				pushedToday++;
				pushed++;
				// Used only when exactly one tag was pushed.
				title = t.title;
			}
		}
		tld.close();
		phd.close();

		if (pushed > 0) {
			Intent appIntent = new Intent(getApplicationContext(), ActivitySplashView.class);
			appIntent.putExtra("view", "travel_log_notifications");
			// CLEAR_TOP reuses a splash screen already in the task rather than stacking another.
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
			// exists.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String text = (pushed == 1) ? title : pushed + " stories nearby";
			Notification notification = new Notification.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.notific_icon)
					.setTicker(text)
					.setContentTitle("Tagwhat")
					.setContentText(text)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.build();
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is always 1, so a new notification replaces the previous one.
			nm.notify(1, notification);
		}
	}
}
