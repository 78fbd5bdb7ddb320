/*
 * Lets the user type feedback about a tag and send it to the server. onCreate reads the tag ID and
 * an optional line of extra text from the intent. The submit button calls doSubmit, whose HTTP
 * listener turns the reply into a message code and posts it to mainHandler. The handler clears the
 * progress panel and shows either an error toast or a thank-you dialog whose Ok button closes the
 * screen.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabetor.utils.HttpRequester;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedbackView extends Activity implements View.OnClickListener{
	private EditText mText;
	private String altText;
	private LinearLayout mProgressView;
	private int tagID;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		mContext = this;
		Bundle b = getIntent().getExtras();
	    // Without a tagid extra the ID becomes 0 and no extra text is shown; with one, alttext may
	    // still be missing, which the null check below handles.
	    if(b != null && b.containsKey("tagid")){
	    	tagID = b.getInt("tagid");
	    	altText = b.getString("alttext");
	    }else{
	    	tagID = 0;
	    	altText = "";
	    }
	    
	    mProgressView = (LinearLayout)findViewById(R.id.ProgressView);
	    findViewById(R.id.btn_done).setOnClickListener(this);
	    findViewById(R.id.button_submit).setOnClickListener(this);
	    
	    mText = (EditText)findViewById(R.id.feedback_message);
	    mText.setText("");
	    
	    if(altText != null && altText.length() > 0){
	    	TextView tv = (TextView)findViewById(R.id.feedback_alttext);
	    	tv.setText(altText);
	    	tv.setVisibility(View.VISIBLE);
	    }
	}

	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_done:
           this.finish();	
           break;
        case R.id.button_submit:
           // Submit falls through to the default case, which only breaks.
           doSubmit();
        default:
            break;
        }
    }
	
	private void doSubmit(){
		// An empty message shows a toast and sends nothing.
		if(mText.getText().length() == 0){
			Toast.makeText(mContext, "Please provide feedback before clicking 'Send'...", Toast.LENGTH_LONG).show();
		}else{
			showProgressDialog("Sending...");
			
			//Do http request and response handler
			HttpRequester hr = new HttpRequester(mContext);
			hr.setHTTPResultListener(new HttpRequester.OnHTTPResultListener(){
			    public void OnHTTPResult(final int resultCode, final String resultString)
			    {
			    	// Code 2 means HTTP 200 with a JSON status of OK; any other status, unparsable
			    	// JSON or any other HTTP code becomes code 1.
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
			// The message is URL-encoded before it is appended, so tag 5 with the text Nice spot
			// sends id=5&message=Nice+spot.
			hr.tHttpGetRequest("http://api.service.example/v2/user/feedback","id=" + tagID + "&message=" + URLEncoder.encode(mText.getText().toString()));
		}
	}
	
	/**
	 * A Handler made without a Looper binds to the thread that builds the activity, so messages
	 * posted from the request listener are handled on that thread, where the views can be changed.
	 */
	private Handler mainHandler=new Handler(){
	    public void handleMessage(Message msg){
	    	hideProgressDialog();
	    	String theMessage; 
	    	switch(msg.what){   
		    	case 1: theMessage="There was an error sending your feedback. Please try again momentarily.";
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
	 * The dialog cannot be cancelled, so the only way out is Ok, which finishes the activity.
	 */
	public void doThankYouDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Feedback Sent");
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
	
    /**
     * Removes any earlier panel first; the progress layout is then attached inside mProgressView
     * and its text set.
     */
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

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// A cancelled result for this request code closes this screen too; other codes and results
    	// are ignored.
    	if (requestCode == 14612) {
    		if (resultCode == RESULT_CANCELED) {
    			finish();
    		}
    	}
    }
}
