/*
 * Runs a phone screen with six speed-dial contact slots and two buttons that send voice-call and
 * last-call commands to the Bluetooth service. Slots are loaded from PhoneManager and copied into
 * Service_Bluetooth's static caller_name and caller_phoneNumber arrays at indexes 1 to 6, which
 * the click, long-press and dialog code then read. Each command is sent only after
 * Service_Bluetooth.cmd_lockTry() succeeds. The service's reply arrives on mHandler as a
 * ServiceBluetooth_Id message, and the reply case re-enables the buttons and calls cmd_release.
 * For the M5, B5, X5 and B5L families the device's friend number is fetched and the matching slot
 * gets a preferred border. Long-pressing a slot opens a dialog to set the friend or to delete the
 * contact, or opens a contact picker when the slot is empty.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalor.graphics.Fonts;
import com.velsalor.graphics.Graphics;
import com.velsalor.phone.PhoneCaller;
import com.velsalor.phone.PhoneManager;

import java.util.Iterator;
import java.util.List;

public class Activity_Phone extends Activity {

	/**
	 * Request code for dial intents. It differs from the slot request codes 1 to 6, so
	 * onActivityResult can tell dial results apart and ignore them.
	 */
	private static final int PHONE_CALL = 0;
	/**
	 * Slot that receives the friend number when the number is not already stored in slots 2 to 6.
	 */
	private static final int POSITION_PREF_CONTACT = 1;
	/**
	 * Slot numbers 1 to 6 serve as indexes into the Service_Bluetooth caller arrays, as request
	 * codes for the contact picker and, as strings, as the positions stored by PhoneManager.
	 */
	private static final int CONTACT_POSITION_1 = 1;
	private static final int CONTACT_POSITION_2 = 2;
	private static final int CONTACT_POSITION_3 = 3;
	private static final int CONTACT_POSITION_4 = 4;
	private static final int CONTACT_POSITION_5 = 5;
	private static final int CONTACT_POSITION_6 = 6;
	
	private ImageButton imgBtn_VoiceCall;
	private ImageButton imgBtn_LastCall;
	private ImageButton imgBtn_user1;				
	private ImageButton imgBtn_user2;
	private ImageButton imgBtn_user3;
	private ImageButton imgBtn_user4;
	private ImageButton imgBtn_user5;
	private ImageButton imgBtn_user6;
	private ImageView imgView_home;
	private ImageView imgView_deviceFamily;
	private ImageView imgView_battery_level;

	private TextView txt_User1;
	private TextView txt_User2;
	private TextView txt_User3;
	private TextView txt_User4;
	private TextView txt_User5;
	private TextView txt_User6;
	
	private Handler mHandler;
	
	private PhoneManager phoneManager;
	private List<PhoneCaller> phoneCallers;
	
	/**
	 * Intrinsic size of the rounded-corner contact drawable. Every contact image is scaled to it.
	 * It is read in onCreate before onResume calls showUserList, which depends on it.
	 */
	private int resize_h;
	private int resize_w;
	
	/**
	 * Static handle that other components use through getInstance() to reach this screen's
	 * handler. It is assigned in onResume and cleared in onDestroy, so it is null before the first
	 * resume.
	 */
	private static Activity_Phone mContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_phone);
		
		imgView_battery_level = (ImageView) this.findViewById(R.id.BatteryImg);
		imgView_deviceFamily = (ImageView) findViewById(R.id.imageFamily);
		imgView_home  = (ImageView) findViewById(R.id.btn_Home);
		// Only the size of this drawable is kept; it becomes the target size for all slot images.
		Drawable contact_rounded_corners = getResources().getDrawable(R.drawable.button_contact_rounded_corners);
		resize_h = contact_rounded_corners.getIntrinsicHeight();
		resize_w = contact_rounded_corners.getIntrinsicWidth();
		
		imgBtn_VoiceCall = (ImageButton) findViewById(R.id.imgBtn_VoiceCall);
		imgBtn_LastCall = (ImageButton) findViewById(R.id.imgBtn_LastCall);				
		imgBtn_user1 = (ImageButton) findViewById(R.id.imageUser1);
		imgBtn_user2 = (ImageButton) findViewById(R.id.imageUser2);
		imgBtn_user3 = (ImageButton) findViewById(R.id.imageUser3);
		imgBtn_user4 = (ImageButton) findViewById(R.id.imageUser4);
		imgBtn_user5 = (ImageButton) findViewById(R.id.imageUser5);
		imgBtn_user6 = (ImageButton) findViewById(R.id.imageUser6);

		
		//Back to Main Menu Activity
		imgView_home.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// The home icon closes the screen and releases the command lock, the same as the
				// back key in onKeyDown.
				finish();
				
				Service_Bluetooth.cmd_release();
			}
		});
						
		//Voice Call 
		imgBtn_VoiceCall.setOnClickListener(new OnClickListener() {
		
			public void onClick(View v) {
				// The lock allows one outstanding command to the service. If the lock is already
				// held, the tap is dropped. mHandler releases the lock when the
				// BT_STATE_PHONE_VOICE_CALL reply arrives.
				if (Service_Bluetooth.cmd_lockTry()) {
		        	 if (Service_Bluetooth.getInstance() != null) {
		        		 // The message's what field (Phone_Id) names this screen as the sender,
		        		 // and arg1 selects the command for the service's handler.
		        		 Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_VOICE_CALL, -1, "-1").sendToTarget();
		        	 }
		         }
			}
		});
		imgBtn_VoiceCall.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// On press, every button is disabled and then only this one is re-enabled, so
					// a second finger cannot trigger another slot or command while this one is
					// down. ACTION_UP restores all of them. Returning false lets the click and
					// long-click listeners still fire.
					setButtonsClickable(false);
					imgBtn_VoiceCall.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
			});

		
		//Last Call
		imgBtn_LastCall.setOnClickListener(new OnClickListener() {
		
			public void onClick(View v) {
				if (Service_Bluetooth.cmd_lockTry()) {
		        	 if (Service_Bluetooth.getInstance() != null) {
		        		 // The lock is released by mHandler when the BT_STATE_PHONE_LAST_CALL
		        		 // reply arrives.
		        		 Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_LAST_CALL, -1, "-1").sendToTarget();

		        	 }
		         }
			}
		});
		imgBtn_LastCall.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setButtonsClickable(false);
					imgBtn_LastCall.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
		});
		
		imgBtn_user1.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				// The slot options depend on the device family; see chooseUserOp.
				chooseUserOp(CONTACT_POSITION_1);
				
				// Returning true consumes the long press, so the click listener does not also
				// dial.
				return true;
			}
		});
		
		//User 1
		imgBtn_user1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty string marks an unset slot, because showUserList clears every slot to
				// "" before filling it. The user gets a toast instead of a dial attempt.
				if ( Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_1].equals("")) {
					user_NotSaved();
				}else {
					// PhoneManager builds the dial intent. It is started with request code
					// PHONE_CALL, whose result onActivityResult ignores.
					Intent intent =  phoneManager.user_CallPhoneNumber(Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_1]);
					startActivityForResult(intent, PHONE_CALL);
					
				}		
			}
		});
		imgBtn_user1.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setButtonsClickable(false);
					imgBtn_user1.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
		});
		
        imgBtn_user2.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				chooseUserOp(CONTACT_POSITION_2);
				
				return true;
			}
		});
		
		//User 2
        imgBtn_user2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_2].equals("")) {
					user_NotSaved();
				}else {
					Intent intent =  phoneManager.user_CallPhoneNumber(Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_2]);
					startActivityForResult(intent, PHONE_CALL);

				}		
			}
		});
        imgBtn_user2.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setButtonsClickable(false);
					imgBtn_user2.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
		});
		
        imgBtn_user3.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				chooseUserOp(CONTACT_POSITION_3);
				
				return true;
			}
		});
		
		//User 3
		imgBtn_user3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				if ( Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_3].equals("")) {
					user_NotSaved();
				}else {
					Intent intent =  phoneManager.user_CallPhoneNumber(Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_3]);
					startActivityForResult(intent, PHONE_CALL);
					
				}		
				   
			}
		});
		imgBtn_user3.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setButtonsClickable(false);
					imgBtn_user3.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
		});
		
		imgBtn_user4.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				chooseUserOp(CONTACT_POSITION_4);
				
				return true;
			}
		});
		
		//User 4
		imgBtn_user4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_4].equals("")) {
					user_NotSaved();
				}else {
					Intent intent =  phoneManager.user_CallPhoneNumber(Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_4]);
					startActivityForResult(intent, PHONE_CALL);
				
				}
			
				   
			}
		});
		imgBtn_user4.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setButtonsClickable(false);
					imgBtn_user4.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
		});
		imgBtn_user5.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				chooseUserOp(CONTACT_POSITION_5);
				
				return true;
			}
		});
		
		//User 5
		imgBtn_user5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_5].equals("")) {
					user_NotSaved();
				}else {
					Intent intent =  phoneManager.user_CallPhoneNumber(Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_5]);
					startActivityForResult(intent, PHONE_CALL);
					
				}	
				   
			}
		});
		imgBtn_user5.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setButtonsClickable(false);
					imgBtn_user5.setEnabled(true);
					break;
					
				case MotionEvent.ACTION_UP:
					setButtonsClickable(true);
					break;
				}
					return false;
			}
		});
		
		imgBtn_user6.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				chooseUserOp(CONTACT_POSITION_6);
					
				return true;
			}
		});
		
		//User 6
		imgBtn_user6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_6].equals("")) {
					user_NotSaved();
				}else {
					Intent intent =  phoneManager.user_CallPhoneNumber(Service_Bluetooth.caller_phoneNumber[CONTACT_POSITION_6]);
					startActivityForResult(intent, PHONE_CALL);
					
				}	
				   
			}
		});
		imgBtn_user6.setOnTouchListener(new OnTouchListener() {
		
			public boolean onTouch(View v, MotionEvent event) {
				// Same press-and-release handling as the other buttons, written with if statements
				// instead of a switch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setButtonsClickable(false);
					imgBtn_user6.setEnabled(true);
				}
				if ((event.getAction() == MotionEvent.ACTION_UP)) {
					setButtonsClickable(true);
				}
				return false;
			}
			});
		
		//Handler di ACtivity_Phone
		mHandler = new Handler(){

			public void handleMessage(Message msg) {
			
				if (msg.what == Service_Bluetooth.ServiceBluetooth_Id) {
					Integer MsgType = msg.arg1;
					Integer MsgIntData = msg.arg2;
				
					if (MsgType != null) {
						switch (MsgType) {
						
						// Replies to commands this screen sent. Each one re-enables the buttons
						// and releases the lock taken before the command was sent.
						case Service_Bluetooth.BT_STATE_PHONE_VOICE_CALL:
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
							
						case Service_Bluetooth.BT_STATE_PHONE_LAST_CALL:
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
							
						case Service_Bluetooth.BT_STATE_PHONE_NOFRIEND:
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
							
						case Service_Bluetooth.BT_STATE_MENU_SET_GENERAL: {
							// arg2 == 1 marks success. The service then records which menu is
							// active.
							if (MsgIntData == 1 && Service_Bluetooth.getInstance() != null) {
								Service_Bluetooth.getInstance().currentMenu = Nolan.NOLAN_COMMAND_MENU_SET_GENERAL[1];		
							}
							
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
						}break;
						
						// Friend-number reply. All six borders are first reset to normal, and then
						// at most one slot is marked as the friend.
						case Service_Bluetooth.BT_STATE_PHONE_FRIENDNUMBER_GET:
							int pref;								
							
							imgBtn_user1.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
							imgBtn_user2.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
							imgBtn_user3.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
							imgBtn_user4.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
							imgBtn_user5.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
							imgBtn_user6.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
							if ((Service_Bluetooth.friend_phoneNumber != null) && !Service_Bluetooth.friend_phoneNumber.equals("")) {
											
											
								// Linear search for the friend number over slots 1 to length-1.
								// Example with an array of length 7: a match in slot 4 stops with
								// pref = 4, and no match ends with pref = 7.
								for (pref = 1; pref < Service_Bluetooth.caller_phoneNumber.length; pref++) {
									if ( Service_Bluetooth.caller_phoneNumber[pref].equals( Service_Bluetooth.friend_phoneNumber ) )
										break;							
								}
												
								// Only a match in slots 2 to length-1 is marked in place. A match
								// in slot 1, or no match at all, takes the branch below, which
								// writes the friend into slot 1 and marks it.
								if ((pref > 1) && (pref < Service_Bluetooth.caller_phoneNumber.length)) { 
									user_SetImagesPrefBorder(pref);
								} else {	
									// Looks up the number in the phone's contacts provider. A null
									// result means no contact has that number.
									PhoneCaller phoneCaller = phoneManager.query_ContactPhoneNumber(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Service_Bluetooth.friend_phoneNumber);
									
									BitmapDrawable contactImg;
									String contactName;
									
									if (phoneCaller != null) {
										// Only the shared arrays are changed here. The next
										// showUserList rebuilds slot 1 from PhoneManager's stored
										// list.
										Service_Bluetooth.caller_phoneNumber[POSITION_PREF_CONTACT] = phoneCaller.mcontactNumber();
										Service_Bluetooth.caller_name[POSITION_PREF_CONTACT] = phoneCaller.mcontactName();
										
										if (phoneCaller.mcontactImage() == null) {
											
											contactImg = Graphics.convertToBitmapDrawable( getResources().getDrawable(R.drawable.my_selector_phone_contact_know), resize_w, resize_h);
											
										}
										else {
											// Scaled to the size of the other slots' photos.
											Bitmap converted = Graphics.getRoundedCornerBitmap(Bitmap.createScaledBitmap(phoneCaller.mcontactImage(), resize_w, resize_h, true));
											
											contactImg = new BitmapDrawable(Service_Bluetooth.getInstance().getResources(), converted);
										}				
										contactName = phoneCaller.mcontactName();
									}
									else {
										// An unknown number is shown with the number itself as its
										// name and with the default contact image.
										Service_Bluetooth.caller_phoneNumber[POSITION_PREF_CONTACT] = Service_Bluetooth.friend_phoneNumber;
										Service_Bluetooth.caller_name[POSITION_PREF_CONTACT] = Service_Bluetooth.friend_phoneNumber ;
														
										contactImg = Graphics.convertToBitmapDrawable(getResources().getDrawable(R.drawable.my_selector_phone_contact_know), resize_w, resize_h);
										contactName = Service_Bluetooth.friend_phoneNumber;
									}					
									// user_SetImages resets the slot's border to normal, so the
									// preferred border has to be set after it.
									user_SetImages(POSITION_PREF_CONTACT, contactImg, contactName);					
									imgBtn_user1.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
								
								}			
							}
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
							
						case Service_Bluetooth.BT_STATE_PHONE_FRIENDNUMBER_SET:
							
							if (Service_Bluetooth.getInstance() != null) {
							
								// Once the device acknowledges a friend-number change, the number
								// is fetched again to redraw the borders. The lock is not released
								// here; it stays held until the FRIENDNUMBER_GET case releases it.
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_FRIENDNUMBER_GET, -1, "-1").sendToTarget();
							}			
							break;
						
						case Service_Bluetooth.BT_STATE_BATTERY_LEVEL: {
							
							// arg2 == 1 means a new battery level is available, and the icon is
							// redrawn from Battery.
							if (MsgIntData == 1) {
								Drawable batteryDrawable = Battery.getBatteryDrawable(mContext);
					        	imgView_battery_level.setImageDrawable(batteryDrawable);
							}
						}break;
					}	
				}	
			}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// getInstance() depends on this assignment, so it returns null until the first resume.
		mContext = this;

		txt_User1 = (TextView) findViewById(R.id.txt_User1);
		txt_User2 = (TextView) findViewById(R.id.txt_User2);
		txt_User3 = (TextView) findViewById(R.id.txt_User3);
		txt_User4 = (TextView) findViewById(R.id.txt_User4);
		txt_User5 = (TextView) findViewById(R.id.txt_User5);
		txt_User6 = (TextView) findViewById(R.id.txt_User6);	
		txt_User1.setTypeface(Fonts.getVerdanaFont(getAssets()));		
		txt_User2.setTypeface(Fonts.getVerdanaFont(getAssets()));	
		txt_User3.setTypeface(Fonts.getVerdanaFont(getAssets()));	
		txt_User4.setTypeface(Fonts.getVerdanaFont(getAssets()));	
		txt_User5.setTypeface(Fonts.getVerdanaFont(getAssets()));	
		txt_User6.setTypeface(Fonts.getVerdanaFont(getAssets()));		
		
		txt_User1.setTextColor(Color.GRAY);		
		txt_User2.setTextColor(Color.GRAY);	
		txt_User3.setTextColor(Color.GRAY);	
		txt_User4.setTextColor(Color.GRAY);	
		txt_User5.setTextColor(Color.GRAY);	
		txt_User6.setTextColor(Color.GRAY);	
		
		// The slot list is reloaded on every resume, so changes made while away, such as a contact
		// picked in the picker, show up when the screen comes back.
		phoneManager = new PhoneManager(this);
		phoneCallers = phoneManager.userList_Get();
		
		// Overwrites the Service_Bluetooth caller arrays for slots 1 to 6.
		showUserList(phoneCallers);
	
		//Se il servizio  avviato
		if (Service_Bluetooth.getInstance() != null) {
			Service_Bluetooth.getInstance().appIsForeground = true;

			String family = Service_Bluetooth.getInstance().device_family();

			// For these four families the friend number is requested so the preferred slot can be
			// marked. If the lock is busy, this refresh is skipped.
			if (family.equals("M5") || family.equals("B5") || family.equals("X5") || family.equals("B5L")) {
				
				if (Service_Bluetooth.cmd_lockTry()) {
					
					 Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_FRIENDNUMBER_GET, -1, "-1").sendToTarget();
				}
			}
			else if (Service_Bluetooth.getInstance().foregroundActivity == Service_Bluetooth.Main_Id) {

				Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.Phone_Id;

				if (Service_Bluetooth.cmd_lockTry()) {		
					
					Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_MENU_SET_GENERAL, -1, "-1").sendToTarget();
				}
			}
		}

		else 
		{
			// With no service running, "not connected" is reported through the main activity's
			// handler, or through Activity_End in a new task if the main activity is gone. The
			// screen then finishes.
			if (Activity_Main.getInstance() != null) {		
				Handler hActivityMain = Activity_Main.getInstance().getHandler();
				if (hActivityMain != null) {
					hActivityMain.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_CONNECTION, 0, getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();
				}
			}
			else {
				
				Intent intent = new Intent(this, Activity_End.class);	
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);										
				intent.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));	
				startActivity(intent);
			}
			finish();
			
		}	
		
		// Checked again because the branch above does not return. After finish(), execution
		// continues to the lines below.
		if (Service_Bluetooth.getInstance() != null) {				
			imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext, Service_Bluetooth.getInstance().device_family()) );			
		}
		imgView_battery_level.setImageDrawable(Battery.getBatteryDrawable(mContext));
		
		setButtonsClickable(true);
		
		try {
		Thread.sleep(0);
		}catch(InterruptedException stop){}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (Service_Bluetooth.getInstance() != null) {
			Service_Bluetooth.getInstance().appIsForeground = false;
		}
		
		// Passing 0 for both animations turns off the transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		// The static handle is cleared so getInstance() no longer returns a destroyed activity.
		mContext = null;
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Come se si premesse sul bottone con icona a forma di Casa
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) { 
			 finish();
			 Service_Bluetooth.cmd_release();
			return true; 
		}
		 return super.onKeyDown(keyCode, event);
	}
	
	//Metodo usato per impostare lo Sfondo con la foto di ciascun Contatto
	private void user_SetImages(int position, BitmapDrawable bitmapBckGround, String text){
		int length_name = text.length();			
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		if (height > 480 && width > 320) {
			if (length_name > 16) {	
				text = text.substring(0, 16) + "..";
			}
		} else {
			if (length_name > 12) {	
				text = text.substring(0, 12) + "..";
			}
		}
		
		switch( position ) {
			case CONTACT_POSITION_1:
				txt_User1.setText(text);
				// The contact photo goes in the background and the border selector in the
				// foreground image, so the two can change independently.
				imgBtn_user1.setBackgroundDrawable(bitmapBckGround);
				imgBtn_user1.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
				break;
			case CONTACT_POSITION_2:
				txt_User2.setText(text);
				imgBtn_user2.setBackgroundDrawable(bitmapBckGround);
				imgBtn_user2.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
				break;
			case CONTACT_POSITION_3:
				txt_User3.setText(text);
				imgBtn_user3.setBackgroundDrawable(bitmapBckGround);
				imgBtn_user3.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
				break;
			case CONTACT_POSITION_4:
				txt_User4.setText(text);
				imgBtn_user4.setBackgroundDrawable(bitmapBckGround);
				imgBtn_user4.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
				break;
			case CONTACT_POSITION_5:
				txt_User5.setText(text);
				imgBtn_user5.setBackgroundDrawable(bitmapBckGround);
				imgBtn_user5.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
				break;
			case CONTACT_POSITION_6:
				txt_User6.setText(text);
				imgBtn_user6.setBackgroundDrawable(bitmapBckGround);
				imgBtn_user6.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_normal));
				break;
		}
	}
	
	//Metodo usato per impostare la Cornice di Amico
	private void user_SetImagesPrefBorder(int position) {		
		
		switch( position ) {
			case CONTACT_POSITION_1:				
				imgBtn_user1.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
				break;
			case CONTACT_POSITION_2:			
				imgBtn_user2.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
				break;
			case CONTACT_POSITION_3:
				imgBtn_user3.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
				break;
			case CONTACT_POSITION_4:
				imgBtn_user4.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
				break;
			case CONTACT_POSITION_5:
				imgBtn_user5.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
				break;
			case CONTACT_POSITION_6:
				imgBtn_user6.setImageDrawable(getResources().getDrawable(R.drawable.my_selector_phone_border_pref));
				break;
		}
	}

	/**
	 * Shows a centred toast with the popup background, posted through runOnUiThread so it can be
	 * called from any thread.
	 */
	private void user_NotSaved() {
	
		runOnUiThread(new Runnable() {
			
			public void run() {
				String toastResult = "";
				Toast toast = null;
				
				toastResult = getResources().getString(R.string.Phone_Toast_Contact_Not_Saved);
				toast = Toast.makeText(getBaseContext(), toastResult, Toast.LENGTH_SHORT);
				View view = toast.getView();
				view.setBackgroundResource(R.drawable.background_popup);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(view);
				toast.show();
			}
		});
	}
	
	/**
	 * Does nothing when the service is not running. The four families that support a friend number
	 * get the friend dialog, and all others get the remove dialog.
	 */
	private void chooseUserOp(int position) {
		
		if (Service_Bluetooth.getInstance() != null) {
			String family = Service_Bluetooth.getInstance().device_family();
			if (family.equals("M5") || family.equals("B5") || family.equals("X5") || family.equals("B5L")) {
			
				friendLongPressDialog(position);
			}
			else {	
				longPressDialog(position);
			}
		}
	}
	
	/**
	 * For an occupied slot, asks for confirmation and then deletes the contact. In any other case
	 * it opens PhoneManager's contact picker with the slot number as request code, so
	 * onActivityResult knows which slot to fill.
	 */
	private void longPressDialog(final int position) {
		String callerName;
		
		callerName = Service_Bluetooth.caller_name[position];	
		
		if (!callerName.equals("") && !isFinishing()) {	

			final Dialog dialog = new Dialog(Activity_Phone.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
			// A transparent window background lets the layout's own shape show without the default
			// dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(R.layout.activity_dialog_phone_no_friend);			
	
			TextView text = (TextView) dialog.findViewById(R.id.txtViewAlertDialogPhone);
			text.setTypeface(Fonts.getVerdanaFont(getAssets()));				
			text.setText(mContext.getResources().getString(R.string.Phone_Dialog_Contact_Remove));
			
			ImageButton buttonCancel = (ImageButton) dialog.findViewById(R.id.btn_CancelDialog);
	        buttonCancel.setOnClickListener(new OnClickListener(){
				
				public void onClick (View v) {
		
					dialog.dismiss();			
				}	
	        });
	        
	        ImageButton buttonOk = (ImageButton) dialog.findViewById(R.id.btn_OKDialog);
	        buttonOk.setOnClickListener(new OnClickListener(){
				
				public void onClick (View v) {		
					
					dialog.dismiss();
	
					// user_Del returns the updated list, which is redrawn at once.
					phoneCallers = phoneManager.user_Del(String.valueOf(position));				
					showUserList(phoneCallers);			
				}	
	        });
	        			
			dialog.show();			
		}	
		else {	
			//Chiedo di Inserire un contatto dalla Rubrica
			Intent intent = phoneManager.user_Add();	
			
			startActivityForResult(intent, position);		
		}	
	}
	
	/**
	 * For an occupied slot, offers three choices: make the contact the device's friend, delete it,
	 * or cancel. An empty slot opens the contact picker with the slot number as request code.
	 */
	private void friendLongPressDialog(final int position) {
		String callerName;
		
		if (Service_Bluetooth.getInstance() != null) {
		
			callerName = Service_Bluetooth.caller_name[position];		

			if (!callerName.equals("") && !isFinishing()) {
				
				final Dialog dialog = new Dialog(Activity_Phone.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.setContentView(R.layout.activity_dialog_phone_friend);	
				
				
				TextView text = (TextView) dialog.findViewById(R.id.txtViewAlertDialogPhone);
				text.setTypeface(Fonts.getVerdanaFont(getAssets()));				
				text.setText(mContext.getResources().getString(R.string.Phone_Dialog_Contact));
				
				ImageButton buttonOk = (ImageButton) dialog.findViewById(R.id.btn_OKDialog);
				buttonOk.setOnClickListener(new OnClickListener(){
					
					public void onClick (View v) {	
												                                     				
						// Sends the slot's number as the new friend number. The dialog closes only
						// if the lock was taken; otherwise it stays open so the user can try
						// again.
						if (Service_Bluetooth.cmd_lockTry()) {					
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_FRIENDNUMBER_SET, -1, Service_Bluetooth.caller_phoneNumber[position]).sendToTarget();
								
							dialog.dismiss();
						}
					}	
				});
					
				  
			    ImageButton buttonDelte = (ImageButton) dialog.findViewById(R.id.btn_DeleteDialog);
			    buttonDelte.setOnClickListener(new OnClickListener(){
						
					public void onClick (View v) {	
							
						// The slot's stored number is read before deletion so it can be compared
						// with the friend number. The loop keeps the last entry whose position
						// matches.
						List<PhoneCaller> userList = phoneManager.userList_Get();
						String callerPhoneNumber = "";
							
						for (int i = 0; i < userList.size(); i++) {
							if (userList.get(i).position().equals(String.valueOf(position))) {
								callerPhoneNumber = userList.get(i).number;
							}				
						}
						phoneCallers = phoneManager.user_Del(String.valueOf(position));					
					
						if (Service_Bluetooth.cmd_lockTry()) {						
							// If the deleted contact was the device's friend, the friend is
							// cleared by sending an empty number. Otherwise a FRIENDNUMBER_SET
							// state is posted to this screen's own handler, which triggers the GET
							// that redraws the borders. In both cases the lock stays held until
							// the GET reply releases it.
							if ( (Service_Bluetooth.friend_phoneNumber != null) && !Service_Bluetooth.friend_phoneNumber.equals("") && Service_Bluetooth.friend_phoneNumber.equals(callerPhoneNumber)) { 
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_FRIENDNUMBER_SET, -1, "").sendToTarget();
							}	
							else {
								Activity_Phone.getInstance().getHandler().obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_PHONE_FRIENDNUMBER_SET, -1, "").sendToTarget();		
							}						
						}	
						// The slots are redrawn even when the lock was busy and no friend update
						// was sent.
						showUserList(phoneCallers);						
						dialog.dismiss();						
					}	
				});
					    
				ImageButton buttonCancel = (ImageButton) dialog.findViewById(R.id.btn_CancelDialog);
				buttonCancel.setOnClickListener(new OnClickListener(){
						
					public void onClick (View v) {	
						// Cancel restores the buttons and releases the command lock.
						setButtonsClickable(true);
						Service_Bluetooth.cmd_release();
							
						dialog.dismiss();		
					}	
				});	
					 						
					
				dialog.show();
						
			}else{	
				Intent intent = phoneManager.user_Add();
				startActivityForResult(intent, position);		
			}	
		}		
	}
	
	/**
	 * Only request codes 1 to 6, which come from the contact picker, are handled. On RESULT_OK the
	 * picked contact's URI is stored in that slot and the slots are redrawn. For the four
	 * friend-capable families the friend number is then fetched so the borders stay correct.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case PHONE_CALL:
			break;
			
		case CONTACT_POSITION_1:
		case CONTACT_POSITION_2:
		case CONTACT_POSITION_3:
		case CONTACT_POSITION_4:
		case CONTACT_POSITION_5:
		case CONTACT_POSITION_6:
			if (resultCode == RESULT_OK) {
				phoneCallers = phoneManager.addUserInPosition_Callback(data.getData(), String.valueOf(requestCode));
				showUserList(phoneCallers);
				
				if (Service_Bluetooth.getInstance() != null) {
					
					if (Service_Bluetooth.getInstance().device_family().equals("M5") || Service_Bluetooth.getInstance().device_family().equals("B5") || Service_Bluetooth.getInstance().device_family().equals("X5") || Service_Bluetooth.getInstance().device_family().equals("B5L")) {
					
						if (Service_Bluetooth.cmd_lockTry()) {
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Phone_Id, Service_Bluetooth.BT_COMMAND_PHONE_FRIENDNUMBER_GET, -1, "-1").sendToTarget();
						}	
					}
				
				}
			}	
			break;
		}
	}
	
	/**
	 * Works in two passes. First every slot is blanked: empty name and number, and the
	 * unknown-contact image. Then each stored caller is written at its position. Each position
	 * string must parse to an integer within the caller arrays, or Integer.valueOf or the array
	 * index throws.
	 */
	private void showUserList(List<PhoneCaller> callers)
	{
		Iterator<PhoneCaller> iterator = callers.iterator();
		
		for ( int i = CONTACT_POSITION_1; i <= CONTACT_POSITION_6; ++i) {
			Service_Bluetooth.caller_name[i] = "";
			Service_Bluetooth.caller_phoneNumber[i] = "";
			BitmapDrawable b_drawable = (BitmapDrawable) getResources().getDrawable( R.drawable.button_contact_unknow);
			// The placeholder image is scaled to the same size as contact photos so all slots line
			// up.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(b_drawable.getBitmap(), resize_w, resize_h, true);			
			BitmapDrawable background = new BitmapDrawable( getResources(), scaledBitmap);
			
			user_SetImages(i, background, "");
		}
		
		while( iterator.hasNext() ) {
			PhoneCaller pc = iterator.next();
						
			Service_Bluetooth.caller_name[Integer.valueOf(pc.position())] = pc.mcontactName();
			Service_Bluetooth.caller_phoneNumber[Integer.valueOf(pc.position())] = pc.mcontactNumber();	

			BitmapDrawable contactImg;
					
			if ( pc.mcontactImage() == null ) {				
				contactImg = Graphics.convertToBitmapDrawable( getResources().getDrawable(R.drawable.my_selector_phone_contact_know), resize_w, resize_h); 
			} else {		
				// The photo is scaled before its corners are rounded, so the corner radius is
				// applied at the final size.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(pc.mcontactImage(), resize_w, resize_h, true);			
				Bitmap converted = Graphics.getRoundedCornerBitmap( scaledBitmap );
	            		
				contactImg = new BitmapDrawable( getResources(), converted ); 
			}	
			user_SetImages(Integer.valueOf(pc.position()), contactImg, pc.mcontactName()); 
		}
	}
	
	//Disattiva e Attiva i Bottoni
	void setButtonsClickable(boolean enabled) {

		imgView_home.setEnabled(enabled);
		imgBtn_VoiceCall.setEnabled(enabled);
		imgBtn_LastCall.setEnabled(enabled);
		imgBtn_user1.setEnabled(enabled);
		imgBtn_user2.setEnabled(enabled);	
		imgBtn_user3.setEnabled(enabled);				
		imgBtn_user4.setEnabled(enabled);	
		imgBtn_user5.setEnabled(enabled);	
		imgBtn_user6.setEnabled(enabled);	

	}
	
	/**
	 * Returns the activity set in the most recent onResume, or null before the first resume and
	 * after onDestroy.
	 */
	public static Activity_Phone getInstance() {
		return mContext;
	}
	
	/**
	 * Handler that the service and this screen's own dialogs post state messages to.
	 */
	public Handler getHandler() {
		return mHandler;
	}	
}
