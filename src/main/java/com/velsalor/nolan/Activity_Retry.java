/*
 * Shows a reconnecting screen: a Verdana text label and a loader image spinning with the rotate
 * animation, started once in onCreate. Back presses are swallowed, and leaving the screen plays no
 * transition animation.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalor.graphics.Fonts;

public class Activity_Retry extends Activity
{
	private TextView txtViewRetry;
	private ImageView imgView_loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reconnecting);
		
		// ***************************************************************************
		// Set the font of the retry text. 
		// =====================================================
		txtViewRetry = (TextView) findViewById(R.id.txtViewRetry);
		// The Verdana typeface is built from the app's assets.
		txtViewRetry.setTypeface(Fonts.getVerdanaFont(getAssets()));
		
		// **************************************************
		// Set the animation to the image view.
		// =====================================
		imgView_loader = (ImageView) findViewById(R.id.imgView_loader); 
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// Started once here; no lifecycle method below stops or restarts it.
		imgView_loader.startAnimation(anim);
	}
	
	@Override
	protected void onDestroy() 
	{
		// Chiamo il metodo onDestroy dell'activity padre.
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{	
		super.onPause();
		// Called after super.onPause so leaving this screen plays no transition animation.
		overridePendingTransition(0,0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			// Only the first back event is consumed; the screen cannot be dismissed with back.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
