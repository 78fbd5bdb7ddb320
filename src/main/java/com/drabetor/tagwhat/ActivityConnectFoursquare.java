package com.drabetor.tagwhat;

/**
 * Connects or logs out Foursquare, as the "action" extra says ("connect" or "logout"), the same way
 * as Twitter: the server's Foursquare connect page, whose redirect CustomWebView turns into the
 * "foursquare" credentials before it sends message 900.
 */
public class ActivityConnectFoursquare extends ActivityConnectTwitter {
	/**
	 * Set in the constructor so they are in place before the inherited onCreate reads them.
	 */
	public ActivityConnectFoursquare() {
		mService = "foursquare";
		mLayout = R.layout.connect_foursquare;
	}
}
