/*
 * Runs the main menu once the Bluetooth device is ready. onCreate binds the seven buttons, gives
 * four device families alternate B2b and keypad artwork, and installs a handler for
 * Service_Bluetooth notifications: a connection-state notice opens the end screen, and a battery
 * notice refreshes the battery icon. onResume registers this screen with the service, refreshes
 * the logos, sets which buttons are enabled for the family, and checks the firmware version at
 * most once per process. All buttons share one touch listener design, keyed on the shared
 * tempItem, so a press and a release on the same button open that button's screen through
 * switchActivity. Back stops the service and closes the menu.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velsalor.graphics.MyAlert;
import com.velsalor.web.MyHTTP;

public class Activity_Main extends Activity
{
	private Handler mHandler;
	/**
	 * Static reference set in onResume and cleared in onDestroy; getInstance exposes it, and the
	 * handler and startEndActivity depend on it being set.
	 */
	private static Activity_Main mContext;

	/**
	 * Static, so it survives recreation of this activity for the life of the process; it is
	 * cleared only when a non-empty firmware version comes back, so a null or empty result is
	 * retried on the next onResume.
	 */
	private static boolean showOnce = true;

	private ImageView imgView_battery_level, imgView_deviceFamily;
	private ImageButton imgBtn_Phone, imgBtn_B2b, imgBtn_Radio, imgBtn_A2DP, imgBtn_Settings, imgBtn_Keypad, imgBtn_support;

	/**
	 * Shared by every button's touch listener: the button whose press started the current gesture,
	 * or null when none is armed, so only one button at a time can trigger navigation.
	 */
	ImageButton tempItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		imgView_battery_level = (ImageView) findViewById(R.id.BatteryImg);
		imgView_deviceFamily  = (ImageView) findViewById(R.id.imageFamily);
		
		imgBtn_support = (ImageButton) findViewById(R.id.imgBtn_servics);
		
		imgBtn_Phone = (ImageButton) findViewById(R.id.imagePhone);
		imgBtn_B2b = (ImageButton) findViewById(R.id.imageB2b);
		imgBtn_Radio = (ImageButton) findViewById(R.id.imageRadio);
		imgBtn_A2DP = (ImageButton) findViewById(R.id.imageA2DP);
		imgBtn_Settings = (ImageButton) findViewById(R.id.imageSettings);
		imgBtn_Keypad = (ImageButton) findViewById(R.id.imageKpad);

		// getInstance can return null when the service is not running, and device_family would
		// then throw a NullPointerException.
		if(Service_Bluetooth.getInstance()!=null){
			String family = Service_Bluetooth.getInstance().device_family();
			// These four families use the "mfive" selectors for B2b and keypad; every other family
			// keeps the images from the layout.
			if(family.equals("M5") || family.equals("B5") || family.equals("X5") ||family.equals("B5L")){
				imgBtn_B2b.setImageResource(R.drawable.my_selector_b2b_mfive);
				imgBtn_Keypad.setImageResource(R.drawable.my_selector_kpad_mfive);
			}
		}

		// Each button gets its own listener instance, but all of them coordinate through tempItem.
		setButtonListener(imgBtn_Phone);
		setButtonListener(imgBtn_B2b);
		setButtonListener(imgBtn_Radio);
		setButtonListener(imgBtn_A2DP);
		setButtonListener(imgBtn_Settings);
		setButtonListener(imgBtn_Keypad);
		setButtonListener(imgBtn_support);

		// ***********************************************************
		// HANDLER

		mHandler = new Handler() {
			// FUNZIONAMENTO
			@Override
			public void handleMessage(Message msg) {

				// NOTIFY MESSAGE - RUN
				if( msg.what == Service_Bluetooth.ServiceBluetooth_Id )
				{
					//EXTRACT DATA FROM MESSAGE
					String data = "";
					
					// arg1 selects the kind of notification; arg2 is a flag that is read only for
					// the battery notice.
					Integer paramsB1 = msg.arg1;
					Integer paramsB2 = msg.arg2;

					if(paramsB1 != null){

						// APP ASCOLTA LO STATO DI CONNESSIONE DEL SERVICE.
						if(paramsB1.intValue() == Service_Bluetooth.BT_STATE_CONNECTION){
							// For a connection notice obj holds the text shown by the end screen;
							// the mContext check stops the end screen from being launched after
							// onDestroy has cleared it.
							data = msg.obj.toString();
							if(mContext!=null){
								startEndActivity(data);
							}
							// SERVIZIO NOTIFICA BATTERIA AGGIORNATA.
						} else if(paramsB1.intValue() == Service_Bluetooth.BT_STATE_BATTERY_LEVEL){
							// The icon is redrawn only when arg2 is 1; Battery.getBatteryDrawable
							// produces the image for the current level.
							if (paramsB2.intValue() == 1) {
								Drawable batteryImg = Battery.getBatteryDrawable(mContext);
								imgView_battery_level.setImageDrawable(batteryImg);
							}
						}
					}
				}
			}
		};

	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Must be set before anything below, because startEndActivity builds its Intent from
		// getInstance().
		mContext = this;

		// ******************************************************
		// Memorizzo sul servizio l'attività corrente.
		if(Service_Bluetooth.getInstance()!=null){
			// Tells the service that the app is in front and that Main_Id is the screen showing;
			// onPause clears the flag again.
			Service_Bluetooth.getInstance().appIsForeground = true;
			Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.Main_Id;
			if(Service_Bluetooth.getInstance()!=null){
				imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext, Service_Bluetooth.getInstance().device_family()));
			}
			
			imgView_battery_level.setImageDrawable(Battery.getBatteryDrawable(mContext));
			imgBtn_support.setImageDrawable(getResources().getDrawable(R.drawable.ico_support));

			//  CONFIGURATION MENU AFTER DEVICE FAMILY AND SETTINGS
			configureAppMenuOnDeviceFamily();

			if(showOnce){
				String _firmwareVersion = MyHTTP.getFirmwareVersion(mContext);

				if(_firmwareVersion!=null && !_firmwareVersion.equals("")){
					showOnce = false;
					// A version ending in "NF" marks new firmware: the service flag is set and the
					// two-character suffix is stripped for the dialog, so "2.1NF" is shown as
					// "2.1".
					if(_firmwareVersion.endsWith("NF")){

						Service_Bluetooth.setting_firmwareNewAvailable = true;

						String fv = _firmwareVersion.substring(0, _firmwareVersion.length()-2);

						// ****************************************************************************************
						// Download firmware...
						MyAlert.getInstance(mContext, fv, MyAlert.DIALOG_FW);
						// getInstance above prepares the shared dialog with the version and the
						// DIALOG_FW kind, and show() then displays it, so the two calls must stay
						// in this order.
						MyAlert.show();
					}
				}
			}
		}else{
			// With no service there is nothing to drive the menu: the end screen opens with the
			// not-connected message and this screen finishes.
			startEndActivity(getString(R.string.End_Explain_Message_Not_Connect));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(Service_Bluetooth.getInstance() != null)
			Service_Bluetooth.getInstance().appIsForeground = false;
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so getInstance returns null and the handler no longer
		// launches the end screen for a dead activity.
		mContext = null;
		super.onDestroy();
	}

	/**
	 * B4 ties the B2b button to the service's setting_b2bEnabled; the five older families lose
	 * Radio and B2b and also write false to setting_radioEnabled; BT3, the 5-series families and
	 * any unlisted family keep the enabled state they already have.
	 */
	private void configureAppMenuOnDeviceFamily(){
		
		if(Service_Bluetooth.getInstance() != null){
			
			String gsFamily = Service_Bluetooth.getInstance().device_family();
			
			if(gsFamily.equals("B4")){
				if(!Service_Bluetooth.getInstance().setting_b2bEnabled){
					imgBtn_B2b.setEnabled(false);
				}else{
					imgBtn_B2b.setEnabled(true);
				}
				
			}else if( (gsFamily.equals("B1-4")) || (gsFamily.equals("BX1")) || (gsFamily.equals("M1")) ||  (gsFamily.equals("B1v04")) || (gsFamily.equals("B1-3")) ){
				Service_Bluetooth.getInstance().setting_radioEnabled = false;
				imgBtn_Radio.setEnabled(false);
				imgBtn_B2b.setEnabled(false);
			}else if(gsFamily.equals("BT3")){
				
			}else if(gsFamily.equals("M5")){
				
			}else if(gsFamily.equals("B5")){
				
			}else if(gsFamily.equals("X5")){
				
			}else if(gsFamily.equals("B5L")){
				
			}
		}
	}

	/**
	 * Navigation fires on release rather than on press, and only when the same button got both the
	 * press and the release.
	 */
	private void setButtonListener(ImageButton item){

		item.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();

				switch (action) {


				// Only the first press claims tempItem; a press on another button while one is
				// armed is ignored.
				case MotionEvent.ACTION_DOWN: {
					if(tempItem == null)
						tempItem = item;
				}
				break;


				case MotionEvent.ACTION_UP: {

					if(tempItem != null){
						if (item.getId() == tempItem.getId()) 
						{
							// tempItem is released after navigating so the next gesture can arm a
							// button.
							switchActivity(tempItem.getId());
							tempItem = null; 
						}
					}
				}
				break;


				case MotionEvent.ACTION_CANCEL: {
					// A cancelled gesture gives up its button, so the next press can take over.
					if(tempItem == item)
						tempItem = null;
				}
				break;
				}
				// Returning false leaves the event unconsumed, so the button still handles it
				// itself and its pressed-state selector keeps working.
				return false;
			}
		});

	}
	
	/*
	 * SWITCH THRU BUTTONS ON MAIN MENU.
	 */
	private void switchActivity(int item)
	{
		// Compares the id against each button in turn; ids are distinct, so at most one branch
		// builds an Intent and none does for an unknown id.
		Intent in = null;
		// **************************************************************
		// PHONE  
		if(item == imgBtn_Phone.getId()){
			in = new Intent(this, Activity_Phone.class);
		}
		// **************************************************************
		// B2B	
		if(item == imgBtn_B2b.getId()){
			
			// With no service the empty family matches none of the 5-series names, so Activity_B2b
			// is opened.
			String gsFamily = "";
			
			if(Service_Bluetooth.getInstance() != null)
				gsFamily = Service_Bluetooth.getInstance().device_family();
			
			if( gsFamily.equals("M5") || gsFamily.equals("B5") ||  gsFamily.equals("X5") || gsFamily.equals("B5L")){
				in = new Intent(this, Activity_B2b_m5.class);
			}else{
				in = new Intent(this, Activity_B2b.class);
			}
		}
		// **************************************************************
		// RADIO 
		if(item == imgBtn_Radio.getId()){
			in = new Intent(this, Activity_Radio.class);
		}
		// **************************************************************
		// A2DP 
		if(item == imgBtn_A2DP.getId()){
			in = new Intent(this, Activity_A2dp.class);
		}
		// **************************************************************
		// SETTINGS 
		if(item == imgBtn_Settings.getId()){
			in = new Intent(this, Fragment_Container.class);
		}
		// **************************************************************
		// KEYPAD 
		if(item == imgBtn_Keypad.getId()){
			in = new Intent(this, Activity_Keypad.class);
		}
		// **************************************************************
		// SUPPORT
		if(item == imgBtn_support.getId()){
			in = new Intent(this, Activity_Support.class);
		}
		if(in != null){
			startActivity(in);
			// Zero resources for both animations switch off the transition animation.
			overridePendingTransition(0,0);
		}
	}
	
	/**
	 * Returns null before the first onResume and after onDestroy.
	 */
	public static Activity_Main getInstance(){
		return mContext;
	}

	public Handler getHandler(){
		return mHandler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first back event counts, not auto-repeats; the service is stopped, mHandler is
		// nulled so getHandler returns null to senders, and the event is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			if(Service_Bluetooth.getInstance()!=null)
				Service_Bluetooth.getInstance().stopSelf();
			mHandler = null;
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is added before the "message" extra is passed to Activity_End; this
	 * screen then finishes, so back from the end screen does not return to the menu.
	 */
	private void startEndActivity(String str){
		Intent in = new Intent(Activity_Main.getInstance(), Activity_End.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		in.putExtra("message", str);
		startActivity(in);

		// *******************************************************
		// Importante. Viene chiamato il metodo "mContext.finish()"
		// coinvolgendo l'activity principale dell'UI.
		finish();
	}
}
