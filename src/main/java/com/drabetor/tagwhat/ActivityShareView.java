/*
 * onClick dispatches the four buttons. E-mail hands the subject and body to a chooser. Facebook
 * and Twitter first fetch stored credentials through getConnected, then show the progress view and
 * post in the background. Each post reports 2 (shared) or 1 (error) to mainHandler, which clears
 * the progress view and shows a toast. A click that opens the connect screen posts nothing, so the
 * user taps again after connecting.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.HttpRequester;

import java.net.URLEncoder;
import java.util.HashMap;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Shares a tag ("tagid", "tagtitle", "tagdescr") by e-mail, or posts the edited message through the
 * connected Facebook or Twitter account. A service that is not connected opens its connect screen.
 */
public class ActivityShareView extends Activity implements View.OnClickListener{
	private EditText mMessage;
	private LinearLayout mProgressView;
	private String tagTitle;
	private String tagDescr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		
		Bundle b = getIntent().getExtras();
		tagTitle = b.getString("tagtitle");
		tagDescr = b.getString("tagdescr");
		
		mProgressView = (LinearLayout)findViewById(R.id.NotifyView);
		
		TextView tv = (TextView)findViewById(R.id.tag_title);
		tv.setText(tagTitle);
		mMessage = (EditText)findViewById(R.id.share_message);
		// Only the default text; the user can edit it, and every channel sends the edited text.
		mMessage.setText("Check out \"" + tagTitle + "\" on Tagwhat!");
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.share_email).setOnClickListener(this);
		findViewById(R.id.share_facebook).setOnClickListener(this);
		findViewById(R.id.share_twitter).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.share_email:
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, tagTitle);
			// The body is the message, a blank line, then the tag's description.
			emailIntent.putExtra(Intent.EXTRA_TEXT, mMessage.getText().toString() + "\n\n" + tagDescr);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			break;
		case R.id.share_facebook:
			doFacebook();
			break;
		case R.id.share_twitter:
			doTwitter();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the stored credentials of the service, or starts its connect screen and returns null
	 * when there are none.
	 */
	private HashMap<String, String> getConnected(String service, Class<?> connectClass){
		CredentialsDataSource cds = new CredentialsDataSource(this);
		cds.open();
		HashMap<String, String> hm = cds.getService(service);
		cds.close();
		// Having field1 is what counts as connected; the other fields are not looked at here.
		if(!hm.containsKey("field1")){
			Intent sendIntent = new Intent(getApplicationContext(), connectClass);
			sendIntent.putExtra("action", "connect");
			// Started with startActivity, not for a result, so this screen is not told when the
			// connect screen finishes.
			startActivity(sendIntent);
			return null;
		}
		return hm;
	}
	
	private void doFacebook(){
		HashMap<String, String> hm = getConnected("facebook", ActivityConnectFacebook.class);
		if(hm == null){
			return;
		}
		showProgressDialog("Posting...");
		HttpRequester hr = new HttpRequester(this);
		hr.setHTTPResultListener(new HttpRequester.OnHTTPResultListener(){
			public void OnHTTPResult(final int resultCode, final String resultString)
			{
				// Any status but 200 reports an error; the response body is not read.
				mainHandler.sendEmptyMessage(resultCode == 200 ? 2 : 1);
			}
		});
		// Field1 is the access token that the Facebook connect screen stores; both the message and
		// the token are URL-encoded.
		hr.tHttpPostRequestSSL("https://graph.facebook.com/me/feed", "message=" + URLEncoder.encode(mMessage.getText().toString()) + "&access_token=" + URLEncoder.encode(hm.get("field1")));
	}
	
	private void doTwitter(){
		final HashMap<String, String> hm = getConnected("twitter", ActivityConnectTwitter.class);
		if(hm == null){
			return;
		}
		showProgressDialog("Posting...");
		// The text is read on the UI thread before the worker thread starts, so the thread never
		// touches the view.
		final String status = mMessage.getText().toString();
		// The twitter4j call does network work, so it runs on its own thread and reports through
		// mainHandler.
		new Thread(){
			public void run(){
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
						"YOUR_TWITTER_CONSUMER_SECRET");
				// Field1 and field2 are passed as the access token and its secret.
				twitter.setOAuthAccessToken(new AccessToken(hm.get("field1"), hm.get("field2")));
				try {
					twitter.updateStatus(status);
					// Any exception from the update, network or Twitter, reports code 1.
					mainHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					mainHandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	
	private Handler mainHandler=new Handler(){
		public void handleMessage(Message msg){
			// The progress view is cleared for both outcomes, before the toast.
			hideProgressDialog();
			switch(msg.what){
			case 1:
				Toast.makeText(getApplicationContext(), "There was an error sharing this tag. Please try again momentarily.", Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "Shared!", Toast.LENGTH_LONG).show();
				break;
			default:
			}
		}
	};
	
	public void showProgressDialog(String text){
		hideProgressDialog();
		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with mProgressView as root attaches the layout and returns that root, so the
		// text is found inside it.
		LinearLayout thisNotifyView = (LinearLayout) li.inflate(R.layout.dialog_progress, mProgressView);
		TextView progress_text = (TextView) thisNotifyView.findViewById(R.id.progress_text);
		progress_text.setText(text);
	}

	private void hideProgressDialog(){
		mProgressView.removeAllViews();
	}
}
