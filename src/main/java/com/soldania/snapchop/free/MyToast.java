/*
 * Shows a toast with an icon and centred text through a custom layout. It is built on the
 * application context, but it keeps the activity so it can inflate the layout; the duration
 * defaults to LENGTH_SHORT.
 */
package com.soldania.snapchop.free;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast extends Toast {

	private Activity mAct;
	private int mDuration;

	public MyToast(Activity context, int duration) {
		super(context.getApplicationContext());
		mAct = context;
		mDuration = duration;
	}

	public MyToast(Activity context) {
		this(context, LENGTH_SHORT);
	}

	/**
	 * Each call inflates a fresh layout, fills in the icon and text, and shows the toast at once
	 * at the vertical centre.
	 */
	public void makeTextWithIcon(String text, int icon) {
		LayoutInflater inflater = mAct.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_with_icon_layout,
				(ViewGroup) mAct.findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
		image.setImageResource(icon);
		TextView tv = (TextView) layout.findViewById(R.id.toast_message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tv.setText(text);

		setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		setDuration(mDuration);
		setView(layout);
		
		show();
	}

}
