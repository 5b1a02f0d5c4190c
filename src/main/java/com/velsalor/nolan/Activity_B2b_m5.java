/*
 * Shows the names of up to six paired users and sends a call command to the Bluetooth service when
 * a user's button is pressed. onCreate binds the views and fills the names from the service's
 * paired-device list. It also wires each button to post a message to the service handler once the
 * static command lock is taken. mHandler receives the service's status replies and restores the
 * buttons and the lock after each command. onResume greys out buttons whose name is still empty,
 * so the names must already be filled; if the service is gone, it reports the lost connection and
 * finishes. A static instance set in onResume and cleared in onDestroy lets other screens reach
 * this activity and its handler.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalor.graphics.Fonts;
import com.velsalor.graphics.PairedDevice;

import java.util.ListIterator;

/**
 * This class manage B2b interface for N-Com M5 products
 *
 */
public class Activity_B2b_m5 extends Activity{

	// Members variables
	private TextView txt_B2b_User1_Name;
	/**
	 * The name views also record which slots have a user: setImages and setButtonsClickable treat
	 * an empty name as no paired device. Device id 0x00 to 0x05 fills User1 to User6.
	 */
	private TextView txt_B2b_User2_Name;
	private TextView txt_B2b_User3_Name;
	private TextView txt_B2b_User4_Name;
	private TextView txt_B2b_User5_Name;
	private TextView txt_B2b_User6_Name;
	private TextView txt_B2b_User1_Number;
	private TextView txt_B2b_User2_Number;
	private TextView txt_B2b_User3_Number;
	private TextView txt_B2b_User4_Number;
	private TextView txt_B2b_User5_Number;
	private TextView txt_B2b_User6_Number;
	/**
	 * n1 to n3 call users 1 to 3 and on1 to on3 call users 4 to 6. n1 sends the toggle command
	 * instead of a per-user call.
	 */
	private ImageView imgUpB2b_n1;
	private ImageView imgUpB2b_n2;
	private ImageView imgUpB2b_n3;
	private ImageView imgUpB2b_on1;
	private ImageView imgUpB2b_on2;
	private ImageView imgUpB2b_on3;
	private ImageView imgView_home;
	private ImageView imgView_battery_level;
	/**
	 * Created in onCreate, so getHandler returns null before then.
	 */
	private Handler mHandler;
	/**
	 * Static, so it is set in onResume and cleared in onDestroy to stop getInstance from returning
	 * a destroyed activity.
	 */
	private static Activity_B2b_m5 mContext;
	private ImageView imgView_deviceFamily;

	/**
	 * Index strings sent as the message object: user2 is "0" and user6 is "4". User1 has no index
	 * because its button sends the toggle command with "-1".
	 */
	private final static String B2B_USER2 = "0";
	private final static String B2B_USER3 = "1";
	private final static String B2B_USER4 = "2";
	private final static String B2B_USER5 = "3";
	private final static String B2B_USER6 = "4";

	/**
	 * This method is call when this activity is created
	 * @param savedInstanceState - saved state when the this activity was closed
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title of the application

		// Keep the screen lighten while this activity is running
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.activity_b2b_m5);

		imgView_home = (ImageView)findViewById(R.id.btn_Home);
		imgView_battery_level = (ImageView)findViewById(R.id.BatteryImg);
		imgView_deviceFamily = (ImageView)findViewById(R.id.imageFamily);

		txt_B2b_User1_Number  = (TextView)findViewById(R.id.txt_B2b_User1_Number);
		txt_B2b_User2_Number  = (TextView)findViewById(R.id.txt_B2b_User2_Number);
		txt_B2b_User3_Number  = (TextView)findViewById(R.id.txt_B2b_User3_Number);
		txt_B2b_User4_Number  = (TextView)findViewById(R.id.txt_B2b_User4_Number);
		txt_B2b_User5_Number  = (TextView)findViewById(R.id.txt_B2b_User5_Number);
		txt_B2b_User6_Number  = (TextView)findViewById(R.id.txt_B2b_User6_Number);
		txt_B2b_User1_Name  = (TextView)findViewById(R.id.txt_B2b_User1_Name);
		txt_B2b_User2_Name  = (TextView)findViewById(R.id.txt_B2b_User2_Name);
		txt_B2b_User3_Name  = (TextView)findViewById(R.id.txt_B2b_User3_Name);
		txt_B2b_User4_Name  = (TextView)findViewById(R.id.txt_B2b_User4_Name);
		txt_B2b_User5_Name  = (TextView)findViewById(R.id.txt_B2b_User5_Name);
		txt_B2b_User6_Name  = (TextView)findViewById(R.id.txt_B2b_User6_Name);

		imgUpB2b_n1 = (ImageView)findViewById(R.id.imgUpB2b_n1);
		imgUpB2b_n2 = (ImageView)findViewById(R.id.imgUpB2b_n2);
		imgUpB2b_n3 = (ImageView)findViewById(R.id.imgUpB2b_n3);
		imgUpB2b_on1 = (ImageView)findViewById(R.id.imgUpB2b_on1);
		imgUpB2b_on2 = (ImageView)findViewById(R.id.imgUpB2b_on2);
		imgUpB2b_on3 = (ImageView)findViewById(R.id.imgUpB2b_on3);

		txt_B2b_User1_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
		txt_B2b_User2_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
		txt_B2b_User3_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
		txt_B2b_User4_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
		txt_B2b_User5_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
		txt_B2b_User6_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));

		// changing font to bold
		txt_B2b_User1_Number.setTypeface(Fonts.getVerdanaBoldFont(getAssets()));
		txt_B2b_User2_Number.setTypeface(Fonts.getVerdanaBoldFont(getAssets()));
		txt_B2b_User3_Number.setTypeface(Fonts.getVerdanaBoldFont(getAssets()));
		txt_B2b_User4_Number.setTypeface(Fonts.getVerdanaBoldFont(getAssets()));
		txt_B2b_User5_Number.setTypeface(Fonts.getVerdanaBoldFont(getAssets()));
		txt_B2b_User6_Number.setTypeface(Fonts.getVerdanaBoldFont(getAssets()));

		// Grey buttons for friends
		if(Service_Bluetooth.setting_friendsEnabled == true) {
			// When the friends setting is on, the user 4 to 6 buttons start grey and disabled.
			// setImages leaves them this way because it only ever disables.
			imgUpB2b_on1.setImageDrawable(getResources().getDrawable(R.drawable.button_onx1_off));
			imgUpB2b_on2.setImageDrawable(getResources().getDrawable(R.drawable.button_onx2_off));
			imgUpB2b_on3.setImageDrawable(getResources().getDrawable(R.drawable.button_onx3_off));
			imgUpB2b_on1.setEnabled(false);
			imgUpB2b_on2.setEnabled(false);
			imgUpB2b_on3.setEnabled(false);
		}

		// If user click on the home image, we stop this activity
		imgView_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Releases the command lock on leaving, so a lock taken by a command whose reply
				// has not arrived is not left held. The back key does the same.
				finish();
				Service_Bluetooth.cmd_release();
			}		
		});

		// Send command for the first button
		imgUpB2b_n1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Nothing is sent unless cmd_lockTry returns true. The lock then stays held until
				// mHandler, the home button or the back key releases it.
				if(Service_Bluetooth.cmd_lockTry() == true) {
					if(Service_Bluetooth.getInstance() != null) {
						// what is the B2b_Id sender tag, arg1 is the command, arg2 is -1 and obj
						// is the user index, here "-1" for the toggle.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_CALL_TOGGLE, -1,"-1").sendToTarget();
					}
				}
			}		
		});

		// Send command to call user2
		imgUpB2b_n2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if(Service_Bluetooth.cmd_lockTry() == true) {
					if(Service_Bluetooth.getInstance() != null) {
						// Same message as the toggle except for the command, with obj "0"
						// selecting user2.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_CALL_USER, -1, B2B_USER2).sendToTarget();
					}
				}	
			}		
		});

		// Send command to call user3
		imgUpB2b_n3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if(Service_Bluetooth.cmd_lockTry() == true) {
					if(Service_Bluetooth.getInstance() != null) {
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_CALL_USER, -1, B2B_USER3).sendToTarget();
					}
				}	
			}		
		});

		// Send command to call user4
		imgUpB2b_on1.setOnClickListener(new OnClickListener() {
			// The first button of the second row calls user4, index "2".
			public void onClick(View v) {

				if(Service_Bluetooth.cmd_lockTry() == true) {
					if(Service_Bluetooth.getInstance() != null) {
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_CALL_USER, -1, B2B_USER4).sendToTarget();
					}
				}	
			}		
		});

		// Send command to call user5
		imgUpB2b_on2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if(Service_Bluetooth.cmd_lockTry() == true) {
					if(Service_Bluetooth.getInstance() != null) {
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_CALL_USER, -1, B2B_USER5).sendToTarget();
					}
				}	
			}		
		});

		// Send command to call user6
		imgUpB2b_on3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if(Service_Bluetooth.cmd_lockTry() == true) {
					if(Service_Bluetooth.getInstance() != null) {
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_CALL_USER, -1, B2B_USER6).sendToTarget();
					}
				}		
			}		
		});	

		// Handler to get information about command process		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				// Only replies tagged ServiceBluetooth_Id are handled. arg1 names the reply and
				// arg2 carries its result.
				if (msg.what == Service_Bluetooth.ServiceBluetooth_Id) {

					Integer commandStep = msg.arg1;
					Integer arg = msg.arg2;

					if (commandStep != null) {
						switch(commandStep) {
						// Battery level update
						case Service_Bluetooth.BT_STATE_BATTERY_LEVEL:
							// The icon is redrawn only when arg2 is 1. The drawable is built from
							// mContext, which onResume sets.
							if(arg.intValue() == 1) {
								Drawable dr = Battery.getBatteryDrawable(mContext);
								imgView_battery_level.setImageDrawable(dr);
							}
							break;

						case Service_Bluetooth.BT_STATE_B2B_CALL_TOGGLE:
							// Six seconds later, without holding up the main thread, the buttons
							// are re-enabled and the lock is released. Until then no other click
							// can take the lock.
							postDelayed(new Runnable() {
								public void run() {
									// Re-enable commands
									setButtonsClickable(true);
									Service_Bluetooth.cmd_release();
								}
							}, 6000);
							break;

						case Service_Bluetooth.BT_STATE_B2B_CALL_USER:
							// A per-user call reply is treated the same way as the toggle, with
							// the same 6000 ms wait before the buttons and lock are restored.
							postDelayed(new Runnable() {
								public void run() {
									// Re-enable commands
									setButtonsClickable(true);
									Service_Bluetooth.cmd_release();
								}
							}, 6000);
							break;

						case Service_Bluetooth.BT_STATE_MENU_SET_B2B:
							// On success (arg2 == 1) the service's current menu is set to element
							// 1 of the B2B menu command array.
							if(arg.intValue() == 1) {

								// Update current menu
								if(Service_Bluetooth.getInstance() != null) {
									Service_Bluetooth.getInstance().currentMenu = Nolan.NOLAN_COMMAND_MENU_SET_B2B[1];
								}
							}

							try {
								Thread.sleep(0);
							} catch (InterruptedException e) {}
							// Re-enable commands
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;

						default:
							break;
						}
					}
				}
			}
		};

		// Without the service, every name keeps its layout text. onResume then finishes the
		// activity.
		if(Service_Bluetooth.getInstance() != null) { //only if Bluetooth instance exist

			ListIterator<PairedDevice> it = Service_Bluetooth.getInstance().setting_listPairedDevices_m5.listIterator();

			while(it.hasNext()) {
				PairedDevice pair = it.next();

				// Ids outside 0x00 to 0x05 are ignored. A later device with the same id overwrites
				// the earlier name.
				switch(pair.getDevId()) {
				case 0x00:
					txt_B2b_User1_Name.setText(filterName(pair.getDeviceName()));
					break;

				case 0x01:
					txt_B2b_User2_Name.setText(filterName(pair.getDeviceName()));
					break;

				case 0x02:
					txt_B2b_User3_Name.setText(filterName(pair.getDeviceName()));
					break;

				case 0x03:
					txt_B2b_User4_Name.setText(filterName(pair.getDeviceName()));
					break;

				case 0x04:
					txt_B2b_User5_Name.setText(filterName(pair.getDeviceName()));
					break;

				case 0x05:
					txt_B2b_User6_Name.setText(filterName(pair.getDeviceName()));
					break;
				}
			}
		}
	}

	/**
	 * This method is use to filter the device name received from N-Com devices
	 * @param name of device
	 * @return String filtered
	 */
	private String filterName(String name) {

		String tmp;

		// An empty name becomes the "no name" string resource, so that slot still counts as
		// occupied and its button stays enabled.
		if(name.equals("") == true) {
			tmp = getResources().getString(R.string.Info_Device_Name_NoName);
		}
		else {
			// Only names starting with the five-character prefix, in either capitalisation, are
			// shortened. The prefix and then at most one model code from the list below are
			// removed.
			if(name.startsWith("N-Com") == true || name.startsWith("N-COM") == true) {

				tmp = name.substring(5);

				if(tmp.startsWith("B4") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("B1-4") == true) {
					tmp = tmp.substring(4);
				}
				else if(tmp.startsWith("X4") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("B1-3") == true) {
					tmp = tmp.substring(4);
				}
				else if(tmp.startsWith("BT3") == true) {
					tmp = tmp.substring(3);
				}
				else if(tmp.startsWith("M5") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("B5L") == true) {
					// Order matters: "B5L" is tested before "B5". For example, the prefix followed
					// by "B5LRider" gives "Rider" instead of "LRider".
					tmp = tmp.substring(3);
				}
				else if(tmp.startsWith("B5") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("X5") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("B3") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("M3") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("BX1") == true) {
					tmp = tmp.substring(3);
				}
				else if(tmp.startsWith("M1") == true) {
					tmp = tmp.substring(2);
				}
				else if(tmp.startsWith("B1v04") == true) {
					tmp = tmp.substring(5);
				}
			}
			else { // if name listed is not a N-Com device
				// An empty tmp makes the method return the original name, as also happens when
				// stripping leaves nothing, such as the prefix followed by just "M5".
				tmp = "";
			}
		}
		if (tmp.equals("") == false) {
			return tmp;
		}
		return name;
	}

	/**
	 * This method is called when application comes in foreground for example
	 */
	@Override
	protected void onResume() {

		// Set here rather than in onCreate, so getInstance returns null until the first onResume.
		this.mContext = this;

		// Runs after onCreate has filled the names. It only disables, so a slot with no user stays
		// grey for the life of the activity.
		setImages();
		if(Service_Bluetooth.getInstance() != null) {
			imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext,Service_Bluetooth.getInstance().device_family()));
		}

		// Update battery level icon at this moment
		imgView_battery_level.setImageDrawable(Battery.getBatteryDrawable(mContext));
		try {
			Thread.sleep(0);
		} catch (InterruptedException e) {}

		// Without the service, Activity_Main's handler is given a connection-state message (arg2
		// 0) carrying the not-connected text. If there is no main activity, Activity_End is
		// started directly, and it reads that text from the "message" extra.
		if(Service_Bluetooth.getInstance() == null) {
			if(Activity_Main.getInstance() != null) {			
				Handler h = Activity_Main.getInstance().getHandler();
				if(h != null) {
					h.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_CONNECTION, 0, getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();
				}
			}
			else {
				Intent intent = new Intent(this,Activity_End.class);
				// NEW_TASK is added to the intent that starts Activity_End.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
				startActivity(intent);
			}
			// Both branches finish this screen, so it is never shown without a service.
			finish();
		}
		else {
			// Records that the app is in the foreground and that this screen, tagged B2b_Id, is
			// the foreground one.
			Service_Bluetooth.getInstance().appIsForeground = true;	
			Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.B2b_Id;
		}

		super.onResume();
	}

	/**
	 * This method is called when application comes in background for example
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(Service_Bluetooth.getInstance() != null) {
			// Only the foreground flag is cleared; foregroundActivity keeps B2b_Id.
			Service_Bluetooth.getInstance().appIsForeground = false;
		}
		// Suppresses the transition animation when leaving.
		overridePendingTransition(0, 0);
	}

	/**
	 * Called when application is destroyed
	 */
	@Override
	protected void onDestroy() {
		// Cleared so that Activity_End, which finishes this screen through getInstance, skips an
		// already destroyed instance.
		mContext = null;
		super.onDestroy();
	}

	/**
	 * Closes this activity and releases the command lock when user presses the hardware back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check makes a held back key act only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK)  && (event.getRepeatCount() == 0)) {
			finish();
			Service_Bluetooth.cmd_release();
			return true;
		}
		// if it wasn't the Back key, let the system handle the event
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This method is used to verify if text view are empty and eventually change images
	 */
	private void setImages () {
		// grey out and disable buttons without a paired user
		if(txt_B2b_User1_Name.getText().toString().length() == 0) {
			// Each empty slot gets its grey "off" image and cannot be clicked.
			imgUpB2b_n1.setEnabled(false);
			imgUpB2b_n1.setImageDrawable(getResources().getDrawable(R.drawable.button_nx1_off));
		}
		if(txt_B2b_User2_Name.getText().toString().length() == 0) {
			imgUpB2b_n2.setEnabled(false);
			imgUpB2b_n2.setImageDrawable(getResources().getDrawable(R.drawable.button_nx2_off));
		}
		if(txt_B2b_User3_Name.getText().toString().length() == 0) {
			imgUpB2b_n3.setEnabled(false);
			imgUpB2b_n3.setImageDrawable(getResources().getDrawable(R.drawable.button_nx3_off));
		}
		if(txt_B2b_User4_Name.getText().toString().length() == 0) {
			imgUpB2b_on1.setEnabled(false);
			imgUpB2b_on1.setImageDrawable(getResources().getDrawable(R.drawable.button_onx1_off));
		}
		if(txt_B2b_User5_Name.getText().toString().length() == 0) {
			imgUpB2b_on2.setEnabled(false);
			imgUpB2b_on2.setImageDrawable(getResources().getDrawable(R.drawable.button_onx2_off));
		}
		if(txt_B2b_User6_Name.getText().toString().length() == 0) {
			imgUpB2b_on3.setEnabled(false);
			imgUpB2b_on3.setImageDrawable(getResources().getDrawable(R.drawable.button_onx3_off));
		}
	}

	/**
	 * flag only affects the home button. Each call button is enabled exactly when its name is
	 * non-empty, whatever flag is. The shown code only ever passes true.
	 */
	private void setButtonsClickable (boolean flag) {
		// Enable or disable home button
		imgView_home.setEnabled(flag);

		// enable only buttons with a paired user
		if(txt_B2b_User1_Name.getText().toString().length() == 0) {
			imgUpB2b_n1.setEnabled(false);
		}
		else {
			imgUpB2b_n1.setEnabled(true);
		}
		if(txt_B2b_User2_Name.getText().toString().length() == 0) {
			imgUpB2b_n2.setEnabled(false);
		}
		else {
			imgUpB2b_n2.setEnabled(true);
		}
		if(txt_B2b_User3_Name.getText().toString().length() == 0) {
			imgUpB2b_n3.setEnabled(false);
		}
		else {
			imgUpB2b_n3.setEnabled(true);
		}
		if(txt_B2b_User4_Name.getText().toString().length() == 0) {
			imgUpB2b_on1.setEnabled(false);
		}
		else {
			imgUpB2b_on1.setEnabled(true);
		}
		if(txt_B2b_User5_Name.getText().toString().length() == 0) {
			imgUpB2b_on2.setEnabled(false);
		}
		else {
			imgUpB2b_on2.setEnabled(true);
		}
		if(txt_B2b_User6_Name.getText().toString().length() == 0) {
			imgUpB2b_on3.setEnabled(false);
		}
		else {
			imgUpB2b_on3.setEnabled(true);
		}
	}

	/**
	 * Return this class instance
	 * @return Activity_B2b_m5 instance
	 */	
	public static Activity_B2b_m5 getInstance()
	{
		// Null before the first onResume and after onDestroy.
		return mContext;
	}

	/**
	 * This class is used to get current instance handler
	 * @return a Handler who is handler of this Activity
	 */
	public Handler getHandler()
	{
		// Service replies reach this screen through this handler.
		return mHandler;
	}
}
