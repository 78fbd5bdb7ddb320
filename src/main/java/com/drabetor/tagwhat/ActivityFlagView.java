/*
 * Lets the user flag a tag by choosing a reason and adding a message and an email address, then
 * sends the flag to the server. onCreate reads the tag ID and title from the intent extras. The
 * flag button calls doSubmit, which sets its listener before starting the request, and the
 * listener maps the reply to a code posted to mainHandler. The handler hides the progress panel
 * and shows an error toast or a non-cancellable thank-you dialog whose Ok button finishes the
 * activity.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drabetor.utils.HttpRequester;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFlagView extends Activity implements View.OnClickListener{
	private EditText mMessage;
	private EditText mEmail;
	private LinearLayout mProgressView;
	private int tagID;
	private String tagTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_flag);
		
		Bundle b = getIntent().getExtras();
		// This screen must be started with extras; tagid gives the ID sent with the flag.
		tagID = b.getInt("tagid");
		tagTitle = b.getString("tagtitle");
	    
	    mProgressView = (LinearLayout)findViewById(R.id.NotifyView);
	    
	    findViewById(R.id.btn_done).setOnClickListener(this);
	    findViewById(R.id.btn_flag).setOnClickListener(this);
	    
	    mMessage = (EditText)findViewById(R.id.flag_message);
	    mMessage.setText("");
	    
	    mEmail = (EditText)findViewById(R.id.flag_email);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_done:
           finish();	
           break;
        case R.id.btn_flag:
           doSubmit();
           break;	
        default:
            break;
        }
    }
	
	/**
	 * No field is checked before sending, so an empty message and email go out as empty
	 * parameters.
	 */
	private void doSubmit(){
		showProgressDialog("Sending...");
		
		//Do http request and response handler
		HttpRequester hr = new HttpRequester(this);
		hr.setHTTPResultListener(new HttpRequester.OnHTTPResultListener(){
		    public void OnHTTPResult(final int resultCode, final String resultString)
		    {
		    	// Code 2 only for HTTP 200 with a JSON status of OK; anything else, including
		    	// unparsable JSON, gives code 1.
		    	Message myMessage=new Message();
		    	if(resultCode == 200){
		    		try {
		    			JSONObject json = new JSONObject(resultString);
		    			if(json.optString("status").equals("OK")){
		    				myMessage.what = 2;
		    				mainHandler.sendMessage(myMessage);
		    			}else{
		    				myMessage.what = 1;
		    				mainHandler.sendMessage(myMessage);
		    			}
		    		} catch (JSONException e) {
		    			myMessage.what = 1;
		    			mainHandler.sendMessage(myMessage);
		    		}
		    	}else{
		    		myMessage.what = 1;
		    		mainHandler.sendMessage(myMessage);
		    	}
		    }
		});
		
		RadioGroup rg = (RadioGroup)findViewById(R.id.flag_group);
		int flag = 0;
		// Maps the checked radio button to a flag number: incorrect gives 1, uninteresting gives
		// 2, and no selection or any other button leaves 0.
		switch(rg.getCheckedRadioButtonId()){
		case R.id.flag_incorrect:
			flag = 1;
			break;
		case R.id.flag_uninteresting:
			flag = 2;
			break;
		}
		// Tag 5 marked incorrect with an empty message and email sends
		// id=5&flag=1&message=&email=.
		hr.tHttpGetRequest("http://api.service.example/v2/user/flag","id=" + tagID + "&flag="+String.valueOf(flag) +"&message=" + URLEncoder.encode(mMessage.getText().toString()) + "&email=" + URLEncoder.encode(mEmail.getText().toString()));
	}
	
	/**
	 * Built on the activity's thread, so messages posted from the request listener run there and
	 * may update views.
	 */
	private Handler mainHandler=new Handler(){
	    public void handleMessage(Message msg){
	    	hideProgressDialog();
	    	String theMessage; 
	    	switch(msg.what){   
		    	case 1: theMessage="There was an error sending your flag. Please try again momentarily.";
		    	Toast.makeText(getApplicationContext(), theMessage, Toast.LENGTH_LONG).show();
		    	break;   
		    	case 2:
		    	// A reply that comes after the user left the screen shows nothing.
		    	if(!isFinishing())
		    		doThankYouDialog();
		    	break;   
		    	default:   
	    	}
	    }
	};
	
	/**
	 * The dialog cannot be cancelled, so only Ok closes it, and that also finishes the activity.
	 */
	public void doThankYouDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("Flag Sent");
		builder.setMessage("Thanks for your feedback!")
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        		   finish();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    public void showProgressDialog(String text){
    	hideProgressDialog();
	    LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout thisNotifyView = (LinearLayout) li.inflate(R.layout.dialog_progress, mProgressView);
	    TextView progress_text = (TextView) thisNotifyView.findViewById(R.id.progress_text);
	    progress_text.setText(text);	
    }

    private void hideProgressDialog(){
    	mProgressView.removeAllViews();
    }
	
}
