/*
 * The login and create paths both start in onClick, which calls doSubmit. doSubmit checks the
 * fields and posts them through HttpRequester. The request's listener turns the answer into a
 * Message with resultMessage and sends it to mainHandler, which handles it on the thread that
 * built the activity. The forgotten password form takes the same route with ok code 3. Progress is
 * drawn by inflating a layout into mProgressView, so showing it clears the previous one first, and
 * every answer clears it.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to or creates a Tagwhat account, as the "action" extra says ("login" or "create"). On
 * success the "tagwhat" credentials are stored and the screen ends with RESULT_OK; any error is
 * shown and the screen stays.
 */
public class ActivityLoginView extends Activity implements View.OnClickListener{
	private Boolean doCreate = false;
	private EditText mUser;
	private EditText mPass;
	private EditText mEmail;
	private LinearLayout mProgressView;
	/**
	 * Replaced each time the forgotten password link opens a new dialog; mainHandler's code 3
	 * dismisses whichever dialog is current.
	 */
	private Dialog mForgotDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_login);
		
		Bundle b = getIntent().getExtras();
		// A missing extras bundle, or any action other than "create", falls back to login mode.
		doCreate = (b != null && "create".equals(b.getString("action")));
		
		mUser = (EditText)findViewById(R.id.login_username);
		mPass = (EditText)findViewById(R.id.login_password);
		// the e-mail field, shown in create mode only
		mEmail = (EditText)findViewById(R.id.text);
		mProgressView = (LinearLayout)findViewById(R.id.ProgressView);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.create_button).setOnClickListener(this);
		findViewById(R.id.login_forgotpassword).setOnClickListener(this);
		
		// Create mode asks for the e-mail address too, shows only the create button and hides the
		// forgotten password link.
		TextView tv = (TextView)findViewById(R.id.login_text);
		if(doCreate){
			tv.setText("Create your Tagwhat account: choose a user name and password and enter your e-mail address.");
			findViewById(R.id.login_button).setVisibility(View.GONE);
			findViewById(R.id.login_forgotpassword).setVisibility(View.GONE);
		}else{
			tv.setText("Log in with the user name and password of your Tagwhat account.");
			mEmail.setVisibility(View.GONE);
			findViewById(R.id.create_button).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.login_button:
		// Both buttons lead to doSubmit, which picks login or create from doCreate, not from the
		// button pressed.
		case R.id.create_button:
			doSubmit();
			break;
		case R.id.login_forgotpassword:
			showForgotDialog();
			break;
		default:
			break;
		}
	}
	
	private void doSubmit(){
		// User name and e-mail are trimmed but the password is not, so spaces in a password are
		// kept as typed.
		final String user = mUser.getText().toString().trim();
		final String pass = mPass.getText().toString();
		String email = mEmail.getText().toString().trim();
		// The e-mail field is checked only in create mode, where it is visible.
		if(user.length() == 0 || pass.length() == 0 || (doCreate && email.length() == 0)){
			Toast.makeText(this, "Please fill in every field.", Toast.LENGTH_LONG).show();
			return;
		}
		showProgressDialog(doCreate ? "Creating account..." : "Logging in...");
		
		HttpRequester hr = new HttpRequester(this);
		hr.setHTTPResultListener(new HttpRequester.OnHTTPResultListener(){
			public void OnHTTPResult(final int resultCode, final String resultString)
			{
				// Code 2 carries the user and password on success; code 1 carries the text to
				// show, the server's message when it gave one.
				Message myMessage = resultMessage(resultCode, resultString, 2);
				if(myMessage.what == 2){
					myMessage.obj = new String[]{user, pass};
				}
				mainHandler.sendMessage(myMessage);
			}
		});
		// Each value is URL-encoded, so a password such as "a&b" is sent as "a%26b" and does not
		// split the form.
		String params = "user=" + URLEncoder.encode(user) + "&pass=" + URLEncoder.encode(pass);
		if(doCreate){
			hr.tHttpPostRequest("http://api.service.example/v2/user/create", params + "&email=" + URLEncoder.encode(email));
		}else{
			hr.tHttpPostRequest("http://api.service.example/v2/user/login", params);
		}
	}
	
	/**
	 * The forgotten password form runs in its own dialog; the reset sends the e-mail address to
	 * the server, which mails the password.
	 */
	private void showForgotDialog(){
		// A new dialog is built on every click, with its own reset listener and e-mail field.
		mForgotDialog = new Dialog(this);
		mForgotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mForgotDialog.setContentView(R.layout.dialog_forgotpassword);
		final EditText et = (EditText)mForgotDialog.findViewById(R.id.login_username);
		mForgotDialog.findViewById(R.id.login_reset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = et.getText().toString().trim();
				if(email.length() == 0){
					Toast.makeText(ActivityLoginView.this, "Please enter your e-mail address.", Toast.LENGTH_LONG).show();
					return;
				}
				showProgressDialog("Sending...");
				HttpRequester hr = new HttpRequester(ActivityLoginView.this);
				hr.setHTTPResultListener(new HttpRequester.OnHTTPResultListener(){
					public void OnHTTPResult(final int resultCode, final String resultString)
					{
						// Ok code 3 makes mainHandler dismiss the dialog and confirm the reset.
						mainHandler.sendMessage(resultMessage(resultCode, resultString, 3));
					}
				});
				hr.tHttpPostRequest("http://api.service.example/v2/user/forgot", "email=" + URLEncoder.encode(email));
			}
		});
		mForgotDialog.show();
	}
	
	/**
	 * A 200 answer with status "OK" gives okCode; anything else gives code 1 with the text to show.
	 */
	private Message resultMessage(int resultCode, String resultString, int okCode){
		// Code 1 with the generic text is the default, and it survives a body that is not JSON.
		// Example: 200 with {"status":"ERR","message":"Name taken"} gives code 1 with "Name
		// taken". A 500 with {"status":"OK"} gives code 1 with the generic text, since it has no
		// message.
		Message myMessage = new Message();
		myMessage.what = 1;
		myMessage.obj = "There was an error reaching Tagwhat. Please try again momentarily.";
		try {
			JSONObject json = new JSONObject(resultString);
			if(resultCode == 200 && json.optString("status").equals("OK")){
				myMessage.what = okCode;
			}else if(json.optString("message").length() > 0){
				myMessage.obj = json.optString("message");
			}
		} catch (JSONException e) {
		}
		return myMessage;
	}
	
	private Handler mainHandler=new Handler(){
		public void handleMessage(Message msg){
			// Every answer, good or bad, removes the progress view before it is handled.
			hideProgressDialog();
			switch(msg.what){
			case 1:
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:
				String[] up = (String[])msg.obj;
				CredentialsDataSource cds = new CredentialsDataSource(ActivityLoginView.this);
				cds.open();
				// Field1 holds the user name and field2 the password, which is how
				// ConfigClass.initSystem reads them back.
				cds.saveService("tagwhat", up[0], up[1], "", "");
				cds.close();
				// The values are copied into ConfigClass.app too, so the running app has the
				// session without calling initSystem again.
				ConfigClass.app.userName = up[0];
				ConfigClass.app.userPass = up[1];
				setResult(RESULT_OK);
				finish();
				break;
			case 3:
				mForgotDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Your password has been sent to your e-mail address.", Toast.LENGTH_LONG).show();
				break;
			// Any other code is ignored, apart from the progress view already cleared.
			default:
			}
		}
	};
	
	public void showProgressDialog(String text){
		hideProgressDialog();
		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to mProgressView and returns that
		// root, so the cast holds and the lookup searches inside it.
		LinearLayout thisNotifyView = (LinearLayout) li.inflate(R.layout.dialog_progress, mProgressView);
		TextView progress_text = (TextView) thisNotifyView.findViewById(R.id.progress_text);
		progress_text.setText(text);
	}

	private void hideProgressDialog(){
		mProgressView.removeAllViews();
	}
}
