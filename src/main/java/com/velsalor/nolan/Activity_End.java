package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velsalor.graphics.Fonts;

/**
 * This class shows an end message with buttons to restart
 * the login or to open the support screen
 * 
 */
public class Activity_End extends Activity {

	private static Activity_End mContext; // Context of this activity
	public String message;
	private Button btn_End_close;
	private Button btn_End_Services;
	private TextView textView_End;

	/**
	 * This method is call when this activity is created
	 * @param savedInstanceState - saved state when the this activity was closed
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title of the application

		setContentView(R.layout.activity_end);

		// The activity must be started with extras holding "message". Without extras getExtras()
		// returns null and this line throws.
		message = getIntent().getExtras().getString("message");	
		textView_End = (TextView)findViewById(R.id.textView_End);
		textView_End.setTypeface(Fonts.getVerdanaFont(getAssets()));
		textView_End.setText(message);
		
		btn_End_close = (Button)findViewById(R.id.btn_End_close);

        btn_End_close.setOnTouchListener(new OnTouchListener(){
 	   public boolean onTouch(View v,MotionEvent event){
 		   if(event.getAction()== MotionEvent.ACTION_DOWN){
 			   
 	   	        // Set selected icon
 				btn_End_close.setBackgroundResource(R.drawable.button_reload_withe_active);
 		   }
 		   if(event.getAction()== MotionEvent.ACTION_UP){
 			
 	   	         // Set active icon
 				btn_End_close.setBackgroundResource(R.drawable.button_reload_withe);
 		   }
 		   // Returning false lets the click listener still run. This listener only swaps the
 		   // pressed and normal background.
 		   return false;
 	   }
        });
		
		btn_End_close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Restarts from the login screen and closes this one, with no transition.
				Intent intent = new Intent(Activity_End.this,Activity_Login.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}			
		});
		
		btn_End_Services = (Button)findViewById(R.id.btn_End_Services);
		
		btn_End_Services.setOnTouchListener(new OnTouchListener(){
	 	   public boolean onTouch(View v,MotionEvent event){
	 		   if(event.getAction()== MotionEvent.ACTION_DOWN){
	 			   
	 	   	        // Set selected icon
	 				btn_End_Services.setBackgroundResource(R.drawable.button_support_active);
	 		   }
	 		   if(event.getAction()== MotionEvent.ACTION_UP){
	 			
	 	   	         // Set active icon
	 				btn_End_Services.setBackgroundResource(R.drawable.button_support);
	 		   }
	 		   return false;
	 	   }
	        });
			
			btn_End_Services.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens the support screen and closes this one.
					Intent intent = new Intent(Activity_End.this,Activity_Support.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}			
			});
	}

	/**
	 * This method is called when application comes in foreground for example
	 */
	@Override
	protected void onResume() {

		super.onResume();

		// Cleared in onDestroy, so getInstance returns this activity only until it is destroyed.
		this.mContext = this; // complete mContext
		
		// Frees the command lock that a finished screen may still hold.
		Service_Bluetooth.cmd_release();// release the command lock
		this.overridePendingTransition(0, 0);
	
		// Closes every other screen that is still registered, so this message is the only one
		// left. Activity_Login is included; the close button starts a new one.
		if(Activity_Presentation.getInstance() != null) {
			Activity_Presentation.getInstance().finish();
		}
		if(Activity_Main.getInstance() != null) {
			Activity_Main.getInstance().finish();
		}
		if(Activity_A2dp.getInstance() != null) {
			Activity_A2dp.getInstance().finish();
		}
		if(Activity_B2b_m5.getInstance() != null) {
			Activity_B2b_m5.getInstance().finish();
		}
		if(Activity_B2b.getInstance() != null) {
			Activity_B2b.getInstance().finish();
		}
		if(Activity_Keypad.getInstance() != null) {
			Activity_Keypad.getInstance().finish();
		}
		if(Activity_Main.getInstance() != null) {
			Activity_Main.getInstance().finish();
		}
		if(Activity_Phone.getInstance() != null) {
			Activity_Phone.getInstance().finish();
		}
		if(Activity_Radio.getInstance() != null) {
			Activity_Radio.getInstance().finish();
		}
		if(Fragment_Container.getInstance() != null) {
			Fragment_Container.getInstance().finish();
		}
		if(Activity_Login.getInstance() != null) {
			Activity_Login.getInstance().finish();
		}
	}

	/**
	 * This method is called when application comes in background for example
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called when application is destroyed
	 */
	@Override
	protected void onDestroy() {
		mContext = null; // release mContext
		super.onDestroy();
	}

	/**
	 * Return this class instance
	 * @return Activity_End instance
	 */	
	public static Activity_End getInstance()
	{
		return mContext;
	}

	/**
	 * Stops the Bluetooth service and closes this activity when user presses the hardware back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)  && (event.getRepeatCount() == 0)) {
			if(Service_Bluetooth.getInstance() != null) {
				// Back stops the Bluetooth service, unlike the close button, which only returns to
				// login.
				Service_Bluetooth.getInstance().stopSelf();
			}
			finish();
			return true;
		}
		// if it wasn't the Back key, let the system handle the event
		return super.onKeyDown(keyCode, event);
	}
}
