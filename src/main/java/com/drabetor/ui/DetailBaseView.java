/*
 * Base for detail screens that hold a main layout and a notification layout and build an action
 * menu into the latter. A subclass passes a title and an ordered map of action keys to icon and
 * label into buildActions. Each resulting row clears the notification area and hands its key to
 * handleAction, which subclasses override. OnActionTrigger forwards a code and two strings to an
 * optional listener. close empties the main layout and releases the context and both layouts,
 * after which the building methods cannot be used.
 */
package com.drabetor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DetailBaseView {

	protected Context mContext = null;

	protected LinearLayout mMainLayout;
	protected LinearLayout mNotifyView;

	protected LayoutInflater mLayoutInflater;

	public DetailBaseView(Context context, LinearLayout mainLayout, LinearLayout notifyView) {
		mContext = context;
		mMainLayout = mainLayout;
		mNotifyView = notifyView;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public interface OnActionListener {
		public void OnAction(int actionCode, String value1, String value2);
	}

	/**
	 * A single listener; while null, OnActionTrigger does nothing.
	 */
	OnActionListener onActionListener = null;

	public void setActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	protected void OnActionTrigger(int actionCode, String value1, String value2) {
		if (onActionListener != null) {
			onActionListener.OnAction(actionCode, value1, value2);
		}
	}

	// --------------------------------------------------------------------------------------------------------
	public void openActions() {
	}

	/**
	 * One menu entry: a drawable resource id used as the row icon, and its label.
	 */
	protected class actionDef {
		public int icon;
		public String title;

		public actionDef(int icon, String title) {
			this.icon = icon;
			this.title = title;
		}
	}

	protected class messageDef {
		public String value1;
		public String value2;
	}

	protected void buildActions(String title, LinkedHashMap<Integer, actionDef> actions) {
		// Clears earlier content so repeated calls replace the menu instead of stacking it.
		mNotifyView.removeAllViews();

		// With mNotifyView as root, the inflated layout is attached and the root is returned, so
		// the lookups below search inside it.
		LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_actions, mNotifyView);

		TextView tv = (TextView) thisSwitchViewLayout.findViewById(R.id.title);
		tv.setText(title);

		LinearLayout actionsLayout = (LinearLayout) thisSwitchViewLayout.findViewById(R.id.actions);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 6, 0, 6);

		// LinkedHashMap keys iterate in insertion order, so rows appear in the order actions were
		// put. An empty map leaves only the title.
		Collection<Integer> keys = actions.keySet();
		Iterator<Integer> itr = keys.iterator();
		Integer index;
		actionDef action;
		LinearLayout ll;
		ImageView iv;
		TextView tv1;
		while (itr.hasNext()) {
			index = itr.next();
			action = actions.get(index);

			ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(lp);
			ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// The key is stored as the row's tag so the click handler can recover which action was
			// tapped.
			ll.setTag(index);
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu is removed before handleAction runs, so the handler finds an empty
					// notification area.
					mNotifyView.removeAllViews();
					handleAction((Integer) v.getTag());
				}
			});

			iv = new ImageView(mContext);
			// Icons are 32 units scaled by screenScale; at 1.5 that gives 48 by 48 pixels.
			iv.setLayoutParams(new LinearLayout.LayoutParams((int) (32 * ConfigClass.screenScale), (int) (32 * ConfigClass.screenScale)));
			iv.setBackgroundResource(action.icon);

			tv1 = new TextView(mContext);
			tv1.setTextSize(10 * ConfigClass.screenScale);
			tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tv1.setGravity(Gravity.LEFT);
			tv1.setTextColor(Color.BLACK);
			tv1.setTypeface(Typeface.DEFAULT_BOLD);
			// This white setting replaces the black one set above.
			tv1.setTextColor(Color.WHITE);
			tv1.setPadding(5, 0, 0, 0);
			tv1.setText(action.title);

			ll.addView(iv);
			ll.addView(tv1);

			actionsLayout.addView(ll);
		}
	}

	/**
	 * No-op hook; subclasses override it to receive the tapped action key.
	 */
	protected void handleAction(int action) {
	}

	// --------------------------------------------------------------------------------------------------------

	public void close() {
		// Any exception, including the one from a second close after the field is nulled, is
		// swallowed so the references below are still cleared.
		try {
			mMainLayout.removeAllViews();
		} catch (Exception e) {
		}
		
		mNotifyView = null;
		mMainLayout = null;
		mContext = null;
	}

	@Override
	protected void finalize() throws Throwable {
		mNotifyView = null;
		mMainLayout = null;
		mContext = null;
		// Unlike close, this also drops the listener.
		onActionListener = null;
		super.finalize();
	}

	public void onResume() {
	}

}
