/*
 * Extends WebView to turn JavaScript on, allow zoom only during two-finger touches, and report
 * events to one optional listener as numeric message ids with an int extra. The page client checks
 * each started URL. A close-window path sends message 1 once. Two callback URL prefixes have their
 * tokens parsed, stored through CredentialsDataSource, and then send 900. Scrolling sends 98 when
 * the viewport nears the content bottom and 99 when it leaves, and a page finish sends 99 then 50.
 * The load methods record the last request so reloadLastURL can replay it.
 */
package com.drabetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.utils.CredentialsDataSource;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CustomWebView extends WebView {

	private Context mContext;
	/**
	 * True once 98 has been sent and not yet followed by 99, so scroll messages fire only on a
	 * change; init and onPageFinished reset it to false.
	 */
	private Boolean mActionHideState = false;
	private Boolean mReloadEnabled;
	/**
	 * 0 before any recorded load, 1 for a URL load, 2 for a data load; reloadLastURL branches on
	 * it.
	 */
	private int mReloadType;
	private String mReloadURL;
	private String mReloadDATA;
	/**
	 * Mirrors the last setFocusable value; when true, every recorded load calls requestFocus
	 * first.
	 */
	private Boolean mAutoSetFocus = true;

	public CustomWebView(Context context) {
		super(context);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Zoom support is on only from a second pointer going down until that pointer or the last
		// finger lifts, so single-finger touches cannot zoom.
		if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) { // POINTER 2 DOWN
			super.getSettings().setSupportZoom(true);
		} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) { // POINTER 2 UP
			super.getSettings().setSupportZoom(false);
		} else if (event.getAction() == MotionEvent.ACTION_UP) { // UP
			super.getSettings().setSupportZoom(false);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// pos is the viewport's bottom edge in content pixels. Example: height 800 and t 1500 give
		// 2300; content height 1000 at scale 2.5 with screenScale 1.5 gives a threshold of 2500 -
		// 75 = 2425, so 99 stays current.
		int pos = super.getHeight() + t;
		if (pos > ((super.getContentHeight() * super.getScale()) - (50 * ConfigClass.screenScale))) {
			if (mActionHideState == false) {
				// Always becomes true here, so 98 is not sent again on later scrolls near the
				// bottom.
				mActionHideState = (mActionHideState ? false : true);
				this.OnARWebViewMessage(98, 0);
			}
		} else {
			if (mActionHideState == true) {
				mActionHideState = (mActionHideState ? false : true);
				this.OnARWebViewMessage(99, 0);
			}
		}
	}

	private void init(Context context) {
		this.mContext = context;
		this.mReloadEnabled = false;
		this.mReloadType = 0;
		this.mReloadURL = "";
		this.mReloadDATA = "";

		// Goes through the override below, so mAutoSetFocus is set along with the view flag.
		setFocusable(true);

		super.getSettings().setJavaScriptEnabled(true);
		// Starts with zoom off; onTouchEvent turns it on only during two-finger gestures.
		super.getSettings().setSupportZoom(false);
		super.getSettings().setBuiltInZoomControls(true);
		super.getSettings().setPluginsEnabled(true);
		super.getSettings().setPluginState(WebSettings.PluginState.ON);

		super.setWebViewClient(new WebViewClient() {
			// ignoreFirst makes the first onPageStarted skip all URL checks. stoppedLoading is
			// shared with shouldOverrideUrlLoading so message 1 goes out at most once per client,
			// and it is also set by the callback branches.
			Boolean ignoreFirst = true;
			Boolean stoppedLoading = false;

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (ignoreFirst) {
					ignoreFirst = false;
				} else {
					Log.d("URL", url);
					if (url.contains("/tagwhatclosewindow")) {
						stopLoading();
						if (stoppedLoading == false) {
							OnARWebViewMessage(1, 0);
						}
						stoppedLoading = true;
					} else if (url.startsWith("https://api.service.example/v2/connect/foursquare/1")) {
						stopLoading();

						try {
							// The greedy prefix anchors on the last "code=" and the group takes
							// everything after it to the end, so "?code=abc" gives "abc".
							Pattern p = Pattern.compile("^.*code=(.*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							Matcher m = p.matcher(url);
		
							if (m.find()) {
								String access_token = m.group(1);
								// An empty capture stores nothing, but 900 is still sent below.
								if (access_token.length() > 0) {
									CredentialsDataSource cds =  new CredentialsDataSource(mContext);
									cds.open();
									cds.saveService("foursquare", access_token, "", "", "");
									cds.close();
								}
							}							
						} catch (PatternSyntaxException e) {
						}
						
						stoppedLoading = true;
						OnARWebViewMessage(900, 0);						
					} else if (url.startsWith("https://api.service.example/v2/connect/twitter/1")) {
						stopLoading();

						try {
							// The lazy first group stops at the first "&oauth_verifier=", and the
							// second group takes the rest. Example:
							// "?oauth_token=t1&oauth_verifier=v1" gives t1 and v1.
							Pattern p = Pattern.compile("^.*oauth_token=(.*?)&oauth_verifier=(.*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							Matcher m = p.matcher(url);
		
							if (m.find()) {
								String oauth_token = m.group(1);
								if (oauth_token.length() > 0) {
									CredentialsDataSource cds =  new CredentialsDataSource(mContext);
									cds.open();
									cds.saveService("twitter", oauth_token, m.group(2), "", "");
									cds.close();
								}
							}
						} catch (PatternSyntaxException e) {
						}
						
						stoppedLoading = true;
						OnARWebViewMessage(900, 0);
					} else {
						super.onPageStarted(view, url, favicon);
					}
				}
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished page resets the hide state, so 99 is sent even if 98 never was.
				mActionHideState = false;
				OnARWebViewMessage(99, 0);
				OnARWebViewMessage(50, 0);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Applies the same close-window handling as onPageStarted. Returning true keeps
				// the WebView from loading the URL, and false lets it load normally.
				if (url.contains("/tagwhatclosewindow")) {
					stopLoading();
					if (stoppedLoading == false) {
						OnARWebViewMessage(1, 0);
					}
					stoppedLoading = true;
					return true;
				} else {
					return false;
				}
			}
		});

		super.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Forwards the 0–100 progress as the extra of message 100.
				OnARWebViewMessage(100, progress);
			}
		});
		mActionHideState = false;
		this.OnARWebViewMessage(99, 0);
	}

	public void loadUrl(String url) {
		// The loading placeholder is neither focused nor recorded, so reloadLastURL replays the
		// last real page instead.
		if (url.equals("file:///android_asset/loading.html") == true) {
			super.loadUrl(url);
		} else {
			if (mAutoSetFocus) {
				requestFocus();
			}
			mReloadEnabled = true;
			mReloadType = 1;
			mReloadURL = url;
			mReloadDATA = "";
			super.loadUrl(url);
		}
	}

	public void loadDataWithBaseURL(String baseUrl, String data) {
		// Defaults to text/html, utf-8 and an empty fail URL.
		loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
	}

	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
		if (mAutoSetFocus) {
			requestFocus();
		}
		mReloadEnabled = true;
		mReloadType = 2;
		// Keeps baseUrl in the URL field and the markup in the data field for replay as type 2.
		mReloadURL = baseUrl;
		mReloadDATA = data;
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
	}

	public void reloadLastURL() {
		// Does nothing before any recorded load. Replaying goes through the public methods, which
		// record the same values again.
		if (mReloadEnabled) {
			if (mAutoSetFocus) {
				requestFocus();
			}
			switch (mReloadType) {
				case 1:
					this.loadUrl(mReloadURL);
					break;
				case 2:
					this.loadDataWithBaseURL(mReloadURL, mReloadDATA, "text/html", "utf-8", "");
					break;
			}
		}
	}

	/**
	 * Hashes the string's own bytes in the default charset, not a file's contents, and returns
	 * lowercase hex or null if SHA1 is unavailable. BigInteger drops leading zeros, so a digest
	 * starting 0x0f yields 39 digits, and the loop pads it to 40.
	 */
	public String getSHA1Hash(String fileName) {
		String SHA1 = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			byte[] messageDigest = digest.digest(fileName.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			SHA1 = number.toString(16);
			while (SHA1.length() < 40)
				SHA1 = "0" + SHA1;
		} catch (NoSuchAlgorithmException e) {
		}
		return SHA1;
	}

	/**
	 * Records the value so the load methods know whether to request focus.
	 */
	public void setFocusable(boolean value) {
		mAutoSetFocus = value;
		super.setFocusable(value);
	}

	// -------------------------------------------------------------------------------------------
	// CustomWebView event listener
	public interface OnARWebViewMessageListener {
		public void OnARWebViewMessage(int message_id, int extra);
	}

	OnARWebViewMessageListener onARWebViewMessageListener = null;

	public void setARWebViewMessageListener(OnARWebViewMessageListener onARWebViewMessageListener) {
		this.onARWebViewMessageListener = onARWebViewMessageListener;
	}

	public void OnARWebViewMessage(int messageId, int extra) {
		// With no listener set, the message is dropped.
		if (onARWebViewMessageListener != null) {
			onARWebViewMessageListener.OnARWebViewMessage(messageId, extra);
		}
	}
	// -------------------------------------------------------------------------------------------

}
