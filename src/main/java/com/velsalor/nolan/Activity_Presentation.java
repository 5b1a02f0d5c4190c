/*
 * Shows a spinning loader while Service_Bluetooth starts and the device handshake completes,
 * driven by the service through this screen's handler. Notifications arrive with what equal to
 * ServiceBluetooth_Id and the state in arg1; the screen replies on the service's own handler,
 * tagged Presentation_Id, so the steps run in order: service started, transceiver connected,
 * internal configuration read, then the main menu opens. A device-family notice opens the device
 * screen and arms a 10-second timeout, and each termination state opens the end screen with its
 * reason. A user close, whether reported by the service or sent as what 17, finishes every screen
 * that getInstance still reports. Each onResume restarts the service.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_Presentation extends Activity {

	/**
	 * Static reference set in onResume and cleared in onDestroy; other classes reach this screen's
	 * handler through getInstance.
	 */
	private static Activity_Presentation mContext; 

	private ImageView imgView_loader;
	private Handler mHandler;
	private Timer timerAnim, timeoutLoading;
	private Animation animation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_presentation);
		
		imgView_loader = (ImageView) findViewById(R.id.imgView_loader);
		
		// One timer per creation. It is cancelled when 2177 arrives or this screen is destroyed, and
		// a cancelled Timer accepts no further schedules.
		timeoutLoading = new Timer();

		// ***********************************************************
		// HANDLER

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) 
			{
				// NOTIFY MESSAGE - RUN
				if(msg.what == Service_Bluetooth.ServiceBluetooth_Id)
				{
					//EXTRACT DATA FROM MESSAGE
					Integer paramsB1 = msg.arg1;
					Integer paramsB2 = msg.arg2;

					if( paramsB1 != null )
					{
						// The service asked to be started again; initApp stops any running
						// instance first.
						if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_COMMAND_START){
							initApp();
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_STATE_STARTED){
							// arg2 of 1 means the step succeeded and the handshake continues with
							// a reply to the service, arg1 -1; any other value closes this screen.
							if (paramsB2.intValue() == 1) {
								if(Service_Bluetooth.getInstance()!=null){
									Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Presentation_Id, -1, -1, "-1").sendToTarget();
								}
							}else{
								finish();
							}
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_STATE_TRANSCEIVER_CONNECTED){
							if (paramsB2.intValue() == 1) {
								if(Service_Bluetooth.getInstance()!=null){
									// Asks the service to read the transceiver's internal
									// configuration; completion comes back as
									// BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION.
									Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Presentation_Id, Service_Bluetooth.BT_COMMAND_TRANSCEIVER_READINTERNALCONFIGURATION, -1, "-1").sendToTarget();
								}
							}else{
								finish();
							}
						}else if(paramsB1.intValue() == Service_Bluetooth.BT_STATE_TRANSCEIVER_READINTERNALCONFIGURATION){
							// Device ready: open the main menu.
							timeoutLoading.cancel();
							// The device screen opened on the family notice is closed before the
							// main menu is shown.
							if(Activity_Showing_Device.getInstance()!=null)
								Activity_Showing_Device.getInstance().finish();
							Intent in = new Intent(Activity_Presentation.this, Activity_Main.class);
							startActivity(in);
							overridePendingTransition(0,0);
							finish();
						}else if(paramsB1.intValue() == Service_Bluetooth.BT_STATE_DEVICEFAMILY){
							// Once the family is known the device screen is shown and the timeout
							// is armed; if the configuration is not read within 10000 ms the task
							// opens the end screen. TimerTask.run executes on the Timer's thread,
							// not the UI thread.
							startActivity(new Intent(Activity_Presentation.this, Activity_Showing_Device.class));
							overridePendingTransition(0,0);
							// Give up loading after 10 seconds.
							timeoutLoading.schedule(new TimerTask() {
								@Override
								public void run() {
									Intent in = new Intent(Activity_Presentation.this, Activity_End.class);
									in.putExtra("message", getString(R.string.End_Explain_Message_Bt_Disabled));
									startActivity(in);
									overridePendingTransition(0,0);
								}
							}, 10000L);
						}else if(paramsB1.intValue() == Service_Bluetooth.BT_STATE_CONNECTION){
							// obj carries the error text for the end screen; getInstance is
							// non-null here because mContext is only cleared in onDestroy.
							String errorStr = msg.obj.toString();
							Intent in = new Intent(Activity_Presentation.getInstance(), Activity_End.class);
							in.putExtra("message", errorStr);
							startActivity(in);
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_STATE_TERMINATED_BYNCOM){
							Intent in = new Intent(Activity_Presentation.this, Activity_End.class);
							in.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
							startActivity(in);
							overridePendingTransition(0,0);
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_STATE_TERMINATED_BYUSER){
							// The service ended at the user's request: every screen still
							// registered is finished, then this one.
							if(Activity_A2dp.getInstance()!=null)
								Activity_A2dp.getInstance().finish();
							if(Activity_B2b_m5.getInstance()!=null)
								Activity_B2b_m5.getInstance().finish();
							if(Activity_B2b.getInstance()!=null)
								Activity_B2b.getInstance().finish();
							if(Activity_End.getInstance()!=null)
								Activity_End.getInstance().finish();
							if(Activity_Keypad.getInstance()!=null)
								Activity_Keypad.getInstance().finish();
							if(Activity_Main.getInstance()!=null)
								Activity_Main.getInstance().finish();
							if(Activity_Phone.getInstance()!=null)
								Activity_Phone.getInstance().finish();
							if(Activity_Radio.getInstance()!=null)
								Activity_Radio.getInstance().finish();
							if(Fragment_Container.getInstance()!=null)
								Fragment_Container.getInstance().finish();
							if(Activity_Login.getInstance()!=null)
								Activity_Login.getInstance().finish();
							if(Activity_Showing_Device.getInstance()!=null)
								Activity_Showing_Device.getInstance().finish();
							finish();
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_STATE_TERMINATED_BYBLUETOOTH){
							Intent in = new Intent(Activity_Presentation.this, Activity_End.class);
							in.putExtra("message", getString(R.string.End_Explain_Message_Bt_Disabled));
							startActivity(in);
							overridePendingTransition(0,0);
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_STATE_TERMINATED_BYNOPAIRED){
							Intent in = new Intent(Activity_Presentation.this, Activity_End.class);
							in.putExtra("message", getString(R.string.End_Explain_Message_Bt_No_paired_devices));
							startActivity(in);
							overridePendingTransition(0,0);
						}else if(paramsB1.intValue() == Service_Bluetooth.FSM_SERVICE_STATE_TERMINATE_BYPOWERSAVE){
							Intent in = new Intent(Activity_Presentation.this, Activity_End.class);
							in.putExtra("message", getString(R.string.powersave));
							startActivity(in);
							overridePendingTransition(0,0);
						}
					}
				}else if(msg.what == 12){
					//EXTRACT DATA FROM MESSAGE
					Integer paramsB1 = msg.arg1;

					// Forwards the close request to the service as a terminate-by-user command,
					// only when the service exists.
					if( paramsB1 != null && paramsB1.intValue() == Service_Bluetooth.BT_COMMAND_USER_APP_CLOSE && Service_Bluetooth.getInstance()!=null)
					{
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Presentation_Id, Service_Bluetooth.FSM_SERVICE_COMMAND_TERMINATE_BYUSER, -1, "-1").sendToTarget();
					}
				}else if(msg.what == 17){
					//EXTRACT DATA FROM MESSAGE
					Integer paramsB1 = msg.arg1;

					// Closes the same set of screens as the terminate-by-user branch, but
					// directly, without going through the service.
					if( paramsB1 != null && paramsB1.intValue() == Service_Bluetooth.BT_COMMAND_USER_APP_CLOSE )
					{
						if(Activity_A2dp.getInstance()!=null)
							Activity_A2dp.getInstance().finish();
						if(Activity_B2b.getInstance()!=null)
							Activity_B2b.getInstance().finish();
						if(Activity_B2b_m5.getInstance()!=null)
							Activity_B2b_m5.getInstance().finish();
						if(Activity_End.getInstance()!=null)
							Activity_End.getInstance().finish();
						if(Activity_Keypad.getInstance()!=null)
							Activity_Keypad.getInstance().finish();
						if(Activity_Main.getInstance()!=null)
							Activity_Main.getInstance().finish();
						if(Activity_Phone.getInstance()!=null)
							Activity_Phone.getInstance().finish();
						if(Activity_Radio.getInstance()!=null)
							Activity_Radio.getInstance().finish();
						if(Fragment_Container.getInstance()!=null)
							Fragment_Container.getInstance().finish();
						if(Activity_Login.getInstance()!=null)
							Activity_Login.getInstance().finish();
						if(Activity_Showing_Device.getInstance()!=null)
							Activity_Showing_Device.getInstance().finish();
						finish();
					}
				}
			}
		};

	}

	private void initApp(){
		// Every call ends with a fresh startService; a running instance is stopped first, so the
		// handshake always starts over.
		if(Service_Bluetooth.getInstance()==null)
			startService(new Intent(this, Service_Bluetooth.class));
		else{
			Service_Bluetooth.getInstance().stopSelf();
			startService(new Intent(this, Service_Bluetooth.class));
		}
	}
	
	@Override
	protected void onResume() {
		mContext = this;
		// The animation is loaded on every resume and cancelled in onPause; since onResume always
		// precedes onPause, the field is set there.
		animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		imgView_loader.startAnimation(animation);
		// Coming back to this screen restarts the service and the whole handshake.
		initApp();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if(timerAnim != null){
			timerAnim.cancel();
			timerAnim = null;
		}
		animation.cancel();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending timeout so the end screen is not opened after this screen is gone;
		// nulling mHandler makes getHandler return null to late senders.
		timeoutLoading.cancel();
		imgView_loader = null;
		mContext = null;
		mHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key is consumed, so the loader cannot be left with back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static Activity_Presentation getInstance(){
		return mContext;
	}

	public Handler getHandler(){
		return mHandler;
	}
}
