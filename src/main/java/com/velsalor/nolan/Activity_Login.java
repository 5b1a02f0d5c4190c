package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. It opens the loader screen, which starts the Bluetooth service, and closes.
 */
public class Activity_Login extends Activity {

	private static Activity_Login mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		startActivity(new Intent(this, Activity_Presentation.class));
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	protected void onDestroy() {
		mContext = null;
		super.onDestroy();
	}

	public static Activity_Login getInstance() {
		return mContext;
	}
}
