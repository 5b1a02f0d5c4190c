package com.velsalor.nolan;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows the connected unit's logo while the start-up read goes on. The loader screen opens it once
 * the family is known and closes it when the read ends.
 */
public class Activity_Showing_Device extends Activity {

	private static Activity_Showing_Device mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		ImageView logo = new ImageView(this);
		logo.setImageDrawable(Utility.getLogo(this));
		setContentView(logo);
	}

	@Override
	protected void onDestroy() {
		mContext = null;
		super.onDestroy();
	}

	public static Activity_Showing_Device getInstance() {
		return mContext;
	}
}
