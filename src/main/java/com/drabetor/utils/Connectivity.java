/*
 * Reports whether ConnectivityManager's active network is connected or connecting; with no active
 * network it returns false.
 */
package com.drabetor.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class Connectivity {
	
	private Context mContext = null;
	
	public Connectivity(Context context){
		mContext = context;
	}
	
	public Boolean checkConnectivity(){
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}else{
			return false;
		}
	}
}
