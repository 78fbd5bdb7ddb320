/*
 * Shows a tag as a web page in CustomWebView, with a progress bar and back and forward buttons
 * driven by messages the web view sends. YouTube watch addresses are not loaded here; they are
 * handed to an external ACTION_VIEW intent, and the progress overlay is hidden at once. The
 * actions menu matches the native detail view: Share, Flag and View Map send trigger codes 4, 5
 * and 10.
 */
package com.drabetor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.tagwhat.R;
import com.drabetor.tagwhat.TagDetail;

import java.util.LinkedHashMap;

public class DetailTagwhatWebView extends DetailBaseView {
	
	private FrameLayout mProgressLayout;
    private TextView mProgressText;
    private ImageView mProgressImage;
	private CustomWebView mWebView;
	
	public DetailTagwhatWebView(Context context,LinearLayout mainLayout,LinearLayout notifyView,String tag_url,final TagDetail tagDetail,double lat,double lon,Boolean fixed,Boolean featured) {
		
		super(context,mainLayout,notifyView);
		LayoutInflater layoutInflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		mMainLayout.addView((FrameLayout)layoutInflater.inflate(R.layout.detail_web_view, null));
		
	    mProgressLayout=(FrameLayout)mMainLayout.findViewById(R.id.WVProgressView);
    	mProgressText=(TextView)mMainLayout.findViewById(R.id.WVProgressText);
    	mProgressImage=(ImageView)mMainLayout.findViewById(R.id.WVProgressBar);

	    mWebView = (CustomWebView)mMainLayout.findViewById(R.id.ARWebViewControl); 
		mWebView.setARWebViewMessageListener(new CustomWebView.OnARWebViewMessageListener() { 
		public void OnARWebViewMessage(int messageId, int extra) { 
		   		// Message ids from the web view: 50 means navigation history changed, 98 and 99
		   		// hide and show the action bar and are passed straight on, and 100 is load
		   		// progress with extra as a percentage.
		   		switch(messageId){
		   		case 50:
					try{
						  
					 	// The button row is shown only when there is history in either direction,
					 	// and each button is shown only if its direction is possible. The click
					 	// listener is set again on each message.
					 	if(mWebView.canGoBack()||mWebView.canGoForward()){
							if(mWebView.canGoBack()){//back button
								mMainLayout.findViewById(R.id.web_btn_back).setVisibility(View.VISIBLE);					
								mMainLayout.findViewById(R.id.web_btn_back).setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										mWebView.goBack();
									}					
						       	});								
							}
							else{
								mMainLayout.findViewById(R.id.web_btn_back).setVisibility(View.GONE);
							}
							if(mWebView.canGoForward()){//forward button								 
								mMainLayout.findViewById(R.id.web_btn_forward).setVisibility(View.VISIBLE);					
								mMainLayout.findViewById(R.id.web_btn_forward).setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										mWebView.goForward();
									}					
						       	});								
							}
							else{
								mMainLayout.findViewById(R.id.web_btn_forward).setVisibility(View.GONE);
							}
							mMainLayout.findViewById(R.id.web_btn_layout).setVisibility(View.VISIBLE);
					 	}
					 	else{
					 		mMainLayout.findViewById(R.id.web_btn_layout).setVisibility(View.GONE);
					 	}			 
					}
					catch(Exception e){}					
					break;
				case 98:
				case 99:
					OnActionTrigger(messageId,"","");
					break;	
				case 100:
					try{
						// At 100 the overlay hides; otherwise it reappears if hidden, and the bar
						// width is 294 pixels times the fraction. Example: extra 40 gives
						// (int)(294*0.4) = 117.
						if(extra==100){
							mProgressLayout.setVisibility(View.GONE);
						}else {
							if(mProgressLayout.getVisibility()==View.GONE)mProgressLayout.setVisibility(View.VISIBLE);
							mProgressText.setText("Loading: "+String.valueOf(extra)+"%");
						    mProgressImage.setLayoutParams(new LinearLayout.LayoutParams((int)(294*(extra/100d)),LayoutParams.FILL_PARENT));
						}
						
					}
					catch(Exception e){}
					break;					
		   		}
			}
		});
		
		// contains() matches anywhere in the string, so any address holding this fragment leaves
		// the app instead of loading in the web view.
		if(tag_url.contains("youtube.com/watch")){
			mProgressLayout.setVisibility(View.GONE);
			Intent ytintent = new Intent(Intent.ACTION_VIEW,Uri.parse(tag_url));
		    ytintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(ytintent);
		}
		else {
			mWebView.loadUrl(tag_url);
		}

		
	}

	@Override
	public void openActions() {
		LinkedHashMap<Integer, actionDef> actions = new LinkedHashMap<Integer, actionDef>();
		actions.put(1, new actionDef(R.drawable.action_share,"Share"));
		actions.put(2, new actionDef(R.drawable.action_flag,"Flag"));
		actions.put(3, new actionDef(R.drawable.action_map,"View Map"));
		super.buildActions("Tagwhat Actions",actions);
	}
	
	@Override
	protected void handleAction(int action) {
		switch (action) {
		case 1:
			OnActionTrigger(4,"","");
			break;
		case 2:
			OnActionTrigger(5,"","");
			break;
		case 3:
			OnActionTrigger(10,"","");
			break;
		}
	}

}
