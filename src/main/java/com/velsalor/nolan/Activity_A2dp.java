/*
 * Shows a media remote screen whose play/pause, skip-forward and, for the M5, B5, X5 and B5L
 * device families, skip-back buttons post A2DP command messages to the Service_Bluetooth handler.
 * The play/pause and skip buttons first take the service's command lock through cmd_lockTry.
 * Replies come back on this activity's mHandler, which re-enables the buttons and calls
 * cmd_release. Touch listeners swap button images and disable the other buttons while a finger is
 * down. The static mContext, set in onResume and cleared in onDestroy, is what getInstance returns
 * and what isPlaying and the battery drawable use.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class Activity_A2dp extends Activity {
	/**
	 * Static and set only when null in onResume, so a second instance resumed while another is
	 * registered does not replace it; onDestroy clears it again.
	 */
	private static Activity_A2dp mContext = null;
	private ImageView imgView_battery_level;
	private ImageView imgView_deviceFamily;
	private ImageView imgView_skip;
	private ImageView imgView_skip_rw;
	private ImageView imgView_play_pause;

	private ImageView imgView_home;
	private Handler mHandler;

	/**
	 * Reads through mContext rather than this, so it only works after onResume has set it;
	 * AudioManager reports whether any music stream is active on the phone.
	 */
	public synchronized boolean isPlaying() { 
		return ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Starts as an empty string so the equals checks below work when the service is absent;
		// the standard layout is then chosen.
		String currentDevice = "";
		if (Service_Bluetooth.getInstance()!=null) 
			currentDevice = Service_Bluetooth.getInstance().device_family();

		if(currentDevice.equals("M5") || currentDevice.equals("B5") || currentDevice.equals("X5") || currentDevice.equals("B5L")) //M5
			this.setContentView(R.layout.activity_a2dp_m5);
		else
			this.setContentView(R.layout.activity_a2dp);

		imgView_battery_level = (ImageView)findViewById(R.id.BatteryImg);
		imgView_deviceFamily = (ImageView)findViewById(R.id.imageFamily);
		imgView_skip = (ImageView)findViewById(R.id.skip);

		// Only the M5-family layout has this view, so elsewhere the field stays null and every
		// later use sits behind the same family check.
		if(currentDevice.equals("M5") || currentDevice.equals("B5") || currentDevice.equals("X5") || currentDevice.equals("B5L")) //M5
			imgView_skip_rw = (ImageView)findViewById(R.id.skip_rw);

		imgView_play_pause = (ImageView)findViewById(R.id.play_pause);

		imgView_home = (ImageView)findViewById(R.id.btn_Home);

		// Releasing the lock on leaving lets a command still pending from this screen stop
		// blocking the next one.
		imgView_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Service_Bluetooth.cmd_release();
			}
		});

		imgView_play_pause.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A press is ignored while another command holds the lock; the lock is released
				// when the matching reply reaches mHandler.
				if(!Service_Bluetooth.cmd_lockTry())
					return;

				if(Service_Bluetooth.getInstance() == null)
					return;

				// The current playback state picks the command: an active stream sends PAUSE,
				// otherwise PLAY, both with what set to A2dp_Id so the service knows the sender.
				if(isPlaying())//Stop Command
					Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.A2dp_Id, Service_Bluetooth.BT_COMMAND_A2DP_PAUSE, -1, "-1").sendToTarget();
				else//Play command
					Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.A2dp_Id, Service_Bluetooth.BT_COMMAND_A2DP_PLAY, -1, "-1").sendToTarget();
			}
		});

		// Returning false lets the click listener still fire after ACTION_UP. ACTION_DOWN disables
		// every button, then re-enables this one, so only the pressed button can click.
		imgView_play_pause.setOnTouchListener(new View.OnTouchListener() { 
			private android.graphics.Rect rect = null;

			@Override  
			public boolean onTouch(View v, MotionEvent event) {  
				switch(event.getAction()){  
				case MotionEvent.ACTION_OUTSIDE:  
					break;  
				case MotionEvent.ACTION_DOWN:  
					imgView_play_pause.setImageResource(R.drawable.button_play_active);
					setButtonsClickable(false);
					imgView_play_pause.setEnabled(true);
					// Stores the view's bounds in parent coordinates; event coordinates are
					// view-relative, so ACTION_MOVE adds left and top before testing.
					rect = new android.graphics.Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					break;  
				case MotionEvent.ACTION_MOVE:
					// Example: a view at left 100 with width 80 spans 100 to 180; a move to x 90
					// gives 190, which is outside, so the image resets and the other buttons come
					// back.
					if(rect != null && !rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
						imgView_play_pause.setImageResource(R.drawable.button_play);
						setButtonsClickable(true);
					}
					break;  
				case MotionEvent.ACTION_UP:
					// Only the image resets here; the buttons stay disabled until a reply in
					// mHandler calls setButtonsClickable(true).
					imgView_play_pause.setImageResource(R.drawable.button_play);
					break;  
				}  

				return false;  
			}  
		});    

		imgView_skip.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {	  
				// The image is reset at click time, before the lock check, so it never stays in
				// the active state.
				imgView_skip.setImageResource(R.drawable.button_forward);
				if(!Service_Bluetooth.cmd_lockTry())
					return;

				if(Service_Bluetooth.getInstance() == null)
					return;

				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.A2dp_Id, Service_Bluetooth.BT_COMMAND_A2DP_SKIP, -1, "-1").sendToTarget();
			}
		});

		imgView_skip.setOnTouchListener(new View.OnTouchListener() { 
			private android.graphics.Rect rect = null;

			@Override  
			public boolean onTouch(View v, MotionEvent event) {  
				switch(event.getAction()){  
				case MotionEvent.ACTION_OUTSIDE:  
					break;  
				case MotionEvent.ACTION_DOWN:  
					imgView_skip.setImageResource(R.drawable.button_forward_active);
					setButtonsClickable(false);
					imgView_skip.setEnabled(true);
					rect = new android.graphics.Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					break;  
				case MotionEvent.ACTION_MOVE:
					if(rect != null && !rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
						imgView_skip.setImageResource(R.drawable.button_forward);
						setButtonsClickable(true);
					}
					break;  
				case MotionEvent.ACTION_UP:
					imgView_skip.setImageResource(R.drawable.button_forward);
					break;  
				}              

				return false;  
			}  
		});  
		
		// Same pattern as skip-forward, sending SKIP_RW instead; only wired up when the skip_rw
		// view exists.
		if(currentDevice.equals("M5") || currentDevice.equals("B5") || currentDevice.equals("X5") || currentDevice.equals("B5L")){
			
			imgView_skip_rw.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	  
					imgView_skip_rw.setImageResource(R.drawable.button_rewind);
					if(!Service_Bluetooth.cmd_lockTry())
						return;

					if(Service_Bluetooth.getInstance() == null)
						return;

					Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.A2dp_Id, Service_Bluetooth.BT_COMMAND_A2DP_SKIP_RW, -1, "-1").sendToTarget();
				}
			});

			imgView_skip_rw.setOnTouchListener(new View.OnTouchListener() { 
				private android.graphics.Rect rect = null;

				@Override  
				public boolean onTouch(View v, MotionEvent event) {  
					switch(event.getAction()){  
					case MotionEvent.ACTION_OUTSIDE:  
						break;  
					case MotionEvent.ACTION_DOWN:  
						imgView_skip_rw.setImageResource(R.drawable.button_rewind_active);
						setButtonsClickable(false);
						imgView_skip_rw.setEnabled(true);
						rect = new android.graphics.Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						break;  
					case MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
							imgView_skip_rw.setImageResource(R.drawable.button_rewind);
							setButtonsClickable(true);
						}
						break;  
					case MotionEvent.ACTION_UP:
						imgView_skip_rw.setImageResource(R.drawable.button_rewind);
						break;  
					}              

					return false;  
				}  
			});  
		}




		// Created on the UI thread in onCreate, so handleMessage runs there; only messages whose
		// what is ServiceBluetooth_Id are read, with arg1 as the state and arg2 as the answer.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				if(msg.what == Service_Bluetooth.ServiceBluetooth_Id){
					Integer cmd = msg.arg1;
					Integer ans = msg.arg2;

					if(cmd == null) return;
					switch(cmd){
					case Service_Bluetooth.BT_STATE_A2DP_PLAY:
						switch(ans){
						case 1: 
							break;
						}
						// Whatever the answer, a play, pause or skip reply ends the pending
						// command: buttons come back and the lock is freed.
						setButtonsClickable(true);
						Service_Bluetooth.cmd_release();
						break;

					case Service_Bluetooth.BT_STATE_A2DP_PAUSE:
						switch(ans){
						case 1: 
							break;
						}
						setButtonsClickable(true);
						Service_Bluetooth.cmd_release();
						break;

					case Service_Bluetooth.BT_STATE_A2DP_SKIP:
						switch(ans){
						case 1: 
							break;
						}
						setButtonsClickable(true);
						Service_Bluetooth.cmd_release();
						break;
					case Service_Bluetooth.BT_STATE_A2DP_SKIP_RW:
						switch(ans){
						case 1: 
							break;
						}
						setButtonsClickable(true);
						Service_Bluetooth.cmd_release();
						break;

					// Only an answer of 1 redraws the battery icon; 0 and any other value leave it
					// as is.
					case Service_Bluetooth.BT_STATE_BATTERY_LEVEL:
						switch(ans){
						case 0: 
							break;
						case 1: //batt updated
							Drawable Battery_Drawable = Battery.getBatteryDrawable(mContext);
							imgView_battery_level.setImageDrawable(Battery_Drawable);
							break;
						}
						break;


					// An answer of 1 records the A2DP menu as the service's current menu; other
					// answers still release the lock below.
					case Service_Bluetooth.BT_STATE_MENU_SET_A2DP:
						if(ans == 1)
						{
							if(Service_Bluetooth.getInstance() != null)
								Service_Bluetooth.getInstance().currentMenu = Nolan.NOLAN_COMMAND_MENU_SET_A2DP[1];
						}

						// Blocks the UI thread for one second before the buttons and the lock are
						// released, so no new command can go out in that time.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}

						setButtonsClickable(true);
						Service_Bluetooth.cmd_release();
						break;

					default:
						break;
					}
				}
			}
		};
	}


	@Override
	protected void onResume(){  
		// Setup runs only while mContext is null, that is on the first resume after creation or
		// destruction; later resumes skip straight to super.onResume.
		if(mContext == null)
		{
			mContext = this;

			if(Service_Bluetooth.getInstance() != null)
				imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext, Service_Bluetooth.getInstance().device_family()));

			Drawable Battery_Drawable = Battery.getBatteryDrawable(mContext);
			imgView_battery_level.setImageDrawable(Battery_Drawable);

			if(Service_Bluetooth.getInstance()!=null)
			{
				Service_Bluetooth.getInstance().appIsForeground = true;
				// Marks the app as foreground with this screen as the active one.
				Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.A2dp_Id;
				
				String currentDevice = "";
				if (Service_Bluetooth.getInstance()!=null) 
					currentDevice = Service_Bluetooth.getInstance().device_family();
				
				// Families other than the four M5-type ones need the A2DP menu selected first; its
				// reply, BT_STATE_MENU_SET_A2DP, releases the lock taken here.
				if(!currentDevice.equals("M5") && !currentDevice.equals("B5") && !currentDevice.equals("X5") && !currentDevice.equals("B5L"))
				{
					if(Service_Bluetooth.cmd_lockTry()) // Try get lock
					{
						if(Service_Bluetooth.getInstance() != null)
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.A2dp_Id, Service_Bluetooth.BT_COMMAND_MENU_SET_A2DP, -1, "-1").sendToTarget();

						setButtonsClickable(true);

						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
						}
					}
				}
			}
			else{
				// With no service, the main activity is told through its handler with a connection
				// state of 0 and the not-connected text; if it is gone, the end screen is started
				// in a new task instead. This screen then finishes.
				if(Activity_Main.getInstance()!=null){
					Handler rootHandler = Activity_Main.getInstance().getHandler();
					if (rootHandler!=null)
						rootHandler.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_CONNECTION, 0, getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();
				}
				else {         	
					Intent intent = new Intent(this, Activity_End.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
					startActivity(intent);             	
				}
				finish();
			}
		}

		super.onResume();
	}


	@Override
	protected void onPause(){
		super.onPause();

		if(Service_Bluetooth.getInstance() != null)
			Service_Bluetooth.getInstance().appIsForeground = false;
		// Zero animation resources turn off the transition animation for this screen.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy(){
		mContext = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press counts, not auto-repeats; it behaves like the home button,
		// finishing and freeing the lock.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			mContext.finish();
			Service_Bluetooth.cmd_release();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setButtonsClickable(boolean isClickable){
		imgView_play_pause.setEnabled(isClickable);
		imgView_skip.setEnabled(isClickable);
		
		// The device family is read again on each call, so a missing service means skip_rw is left
		// untouched.
		String currentDevice = "";
		if (Service_Bluetooth.getInstance()!=null) 
			currentDevice = Service_Bluetooth.getInstance().device_family();

		if(currentDevice.equals("M5") || currentDevice.equals("B5") || currentDevice.equals("X5") || currentDevice.equals("B5L")) //M5
			imgView_skip_rw.setEnabled(isClickable);
	}

	/**
	 * Returns null before the first onResume and after onDestroy, so callers must check it.
	 */
	public static Activity_A2dp getInstance(){
		return mContext;
	}

	/**
	 * Lets other classes post replies to this screen's mHandler.
	 */
	public Handler getHandler(){
		return mHandler;
	}
}
