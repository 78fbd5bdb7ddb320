/*
 * Login chooser: the login and create buttons both open ActivityLoginView with an "action" extra
 * of "login" or "create", and a successful result is passed back to this screen's caller. The back
 * button and the back key return RESULT_CANCELED.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class ActivityLoginSelectView extends Activity implements OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_login_select);
    	// One variable is reused to wire all three buttons to this activity's onClick.
    	Button bv = (Button) findViewById(R.id.btn_back);
    	bv.setOnClickListener(this);
    	bv = (Button) findViewById(R.id.login_button);
    	bv.setOnClickListener(this);
    	bv = (Button) findViewById(R.id.create_button);
    	bv.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_back:
        	setResult(RESULT_CANCELED);
		    finish();
			break;
		case R.id.login_button:
			// Both buttons share request code 0x1300; onActivityResult checks only the result
			// code, not the request code.
			Intent sendIntent = new Intent(getApplicationContext(), ActivityLoginView.class);
			sendIntent.putExtra("action", "login");
			startActivityForResult(sendIntent, 0x1300 );
			break;
		case R.id.create_button:
			Intent sendIntent2 = new Intent(getApplicationContext(), ActivityLoginView.class);
			sendIntent2.putExtra("action", "create");
			startActivityForResult(sendIntent2, 0x1300 );
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean eventProcessed = false; // event hasn't been processed
        
        switch (keyCode) 
        {
	        // Back always closes with RESULT_CANCELED and is consumed; other keys go to the
	        // default handling.
	        case KeyEvent.KEYCODE_BACK: 
	        	setResult(RESULT_CANCELED);
			    finish();
			    eventProcessed = true;
			    break;
	        default:
	        	eventProcessed = super.onKeyDown(keyCode, event);
        }
        
        return eventProcessed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent sendIntent)
	{
		// Any non-OK result leaves the chooser open so the user can pick again; an OK one is
		// passed on to the chooser's own caller.
		if (resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
