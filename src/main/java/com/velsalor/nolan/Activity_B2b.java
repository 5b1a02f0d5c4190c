/*
 * Shows a screen with four rider slots and an intercom button, and drives rider-to-rider calls by
 * posting commands to the Bluetooth service's handler and reacting to the replies that service
 * posts back to mHandler. onCreate fills each slot name from the paired-device list, wires the
 * touch listeners and builds the reply handler, and onResume then greys out slots with no name and
 * asks the service to switch its menu. Each command is sent only after
 * Service_Bluetooth.cmd_lockTry() returns true, and the matching reply path (or Home/Back) calls
 * cmd_release(). An intercom toggle starts a six-second timer that queries the menu state, and
 * failed queries are retried a bounded number of times through a counter kept on the service.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalor.graphics.Fonts;
import com.velsalor.graphics.Graphics;
import com.velsalor.graphics.MyAlert;
import com.velsalor.graphics.PairedDevice;

import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_B2b extends Activity {

	/**
	 * Slot identifiers sent as the message object of BT_COMMAND_B2B_CALL_USER, so slot one goes
	 * out as "0" and slot four as "3".
	 */
	private static String B2B_USER1 = "0";
	private static String B2B_USER2 = "1";
	private static String B2B_USER3 = "2";
	private static String B2B_USER4 = "3";
	
	/**
	 * Static handle to the live screen, set in onResume and cleared in onDestroy; getInstance and
	 * the battery drawable lookup read it.
	 */
	private static Activity_B2b mContext;
	private ImageView imgView_home;
	private ImageView imgView_battery_level;
	private ImageView imgView_deviceFamily;
	private TextView txt_B2b_User1_Name;
    private TextView txt_B2b_User2_Name;
    private TextView txt_B2b_User3_Name;
    private TextView txt_B2b_User4_Name;
    private Button btn_B2b_Intercom;
    private ImageView imgView_b2b_1;
	private ImageView imgView_b2b_2;
	private ImageView imgView_b2b_3;
	private ImageView imgView_b2b_4;
	private LinearLayout LinearLayout_parameters1_1;
	private LinearLayout LinearLayout_parameters1_2;
	private LinearLayout LinearLayout_parameters1_3;
	private LinearLayout LinearLayout_parameters1_4;
    /**
     * Timer for the delayed menu query after an intercom toggle; kept as a field so a later reply
     * or onDestroy can cancel it.
     */
    private Timer timerToggle;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window has
        // already been built.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 		
		setContentView(R.layout.activity_b2b);

		imgView_home = (ImageView) findViewById(R.id.btn_Home);
		imgView_battery_level = (ImageView) findViewById(R.id.BatteryImg);
		imgView_deviceFamily = (ImageView) findViewById(R.id.imageFamily);
		txt_B2b_User1_Name = (TextView) findViewById(R.id.txt_B2b_User1_Name);
	    txt_B2b_User2_Name = (TextView) findViewById(R.id.txt_B2b_User2_Name);
	    txt_B2b_User3_Name = (TextView) findViewById(R.id.txt_B2b_User3_Name);
	    txt_B2b_User4_Name = (TextView) findViewById(R.id.txt_B2b_User4_Name);
	    btn_B2b_Intercom = (Button) findViewById(R.id.btn_B2b_Intercom);
	    imgView_b2b_1 = (ImageView) findViewById(R.id.imgb2b1);
		imgView_b2b_2 = (ImageView) findViewById(R.id.imgb2b2);
		imgView_b2b_3 = (ImageView) findViewById(R.id.imgb2b3);
		imgView_b2b_4 = (ImageView) findViewById(R.id.imgb2b4);
		txt_B2b_User1_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
	    txt_B2b_User2_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
	    txt_B2b_User3_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
	    txt_B2b_User4_Name.setTypeface(Fonts.getVerdanaFont(getAssets()));
	    LinearLayout_parameters1_1 = (LinearLayout) findViewById(R.id.LinearLayout_parameters1_1);
	    LinearLayout_parameters1_2 = (LinearLayout) findViewById(R.id.LinearLayout_parameters1_2);
	    LinearLayout_parameters1_3 = (LinearLayout) findViewById(R.id.LinearLayout_parameters1_3);
	    LinearLayout_parameters1_4 = (LinearLayout) findViewById(R.id.LinearLayout_parameters1_4);
		
		// Everything starts disabled and is only enabled in onResume or by a service reply, so no
		// command can go out before the screen is ready.
		setButtonsEnabled(false);
		
		imgView_home.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ){
				
				// Back and Home both finish and release the command lock, so a lock still held by
				// an unanswered command does not block the next screen.
				finish();
				Service_Bluetooth.cmd_release();
			}
		});
		
		// Pressing a slot highlights it and disables Home and the other slots. Lifting the finger
		// clears the highlight and, if the command lock can be taken, posts a call to that slot
		// (what = B2b_Id, arg1 = command, arg2 = -1, obj = slot id). The controls come back only
		// through the BT_STATE_B2B_CALL_USER reply.
		LinearLayout_parameters1_1.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		
				int action = event.getAction();
			
				switch (action) {
				
			        case MotionEvent.ACTION_DOWN:  {
			        	
			        	LinearLayout_parameters1_1.setBackgroundColor(
		                    	getResources().getColor(R.color.deepskyblue));
			        	imgView_home.setEnabled(false);
			        	// setLayoutEnabled disables all four slots, so the pressed slot is turned
			        	// back on right after, keeping it able to receive the rest of the gesture.
			        	setLayoutEnabled(false);
		        		LinearLayout_parameters1_1.setEnabled(true);
			        	break;
					}
		        	case MotionEvent.ACTION_UP: { 
		        		
		                LinearLayout_parameters1_1.setBackgroundColor(0x00000000); 
		                if (Service_Bluetooth.cmd_lockTry() == true) {

		    				if(Service_Bluetooth.getInstance() != null) {
		    					
		    					Service_Bluetooth.getInstance().getHandler().obtainMessage(
		    							Service_Bluetooth.B2b_Id,
		    							Service_Bluetooth.BT_COMMAND_B2B_CALL_USER,  
		    							-1, 
		    							B2B_USER1).sendToTarget();
		    				}
		    			}
		        		break;
		        	}
		         }
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs after this listener.
			return false;
         }
        });
		
		LinearLayout_parameters1_2.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		
				int action = event.getAction();
			
				switch (action) {
				
			        case MotionEvent.ACTION_DOWN:  {
			        	
			        	LinearLayout_parameters1_2.setBackgroundColor(
		                    	getResources().getColor(R.color.deepskyblue));
			        	imgView_home.setEnabled(false);
			        	setLayoutEnabled(false);
		        		LinearLayout_parameters1_2.setEnabled(true);
			        	break;
					}
		        	case MotionEvent.ACTION_UP: {
		        		
		                LinearLayout_parameters1_2.setBackgroundColor(0x00000000); 
		                if (Service_Bluetooth.cmd_lockTry() == true) {

		    				if(Service_Bluetooth.getInstance() != null) {
		    					
		    					Service_Bluetooth.getInstance().getHandler().obtainMessage(
		    							Service_Bluetooth.B2b_Id,
		    							Service_Bluetooth.BT_COMMAND_B2B_CALL_USER,  
		                                -1,
		    							B2B_USER2).sendToTarget();
		    				}
		    			}
		        		break;
		        	}
		         }
			return false;
         }
        });
		
		LinearLayout_parameters1_3.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		
				int action = event.getAction();
			
				switch (action) {
				
			        case MotionEvent.ACTION_DOWN:  {
			        	
			        	LinearLayout_parameters1_3.setBackgroundColor(
		                    	getResources().getColor(R.color.deepskyblue));
			        	imgView_home.setEnabled(false);
			        	setLayoutEnabled(false);
		        		LinearLayout_parameters1_3.setEnabled(true);
			        	break;
					}
		        	case MotionEvent.ACTION_UP: {
		        		
		                LinearLayout_parameters1_3.setBackgroundColor(0x00000000); 
		                if (Service_Bluetooth.cmd_lockTry() == true) {

		    				if(Service_Bluetooth.getInstance() != null) {
		    					
		    					Service_Bluetooth.getInstance().getHandler().obtainMessage(
		    							Service_Bluetooth.B2b_Id,
		    							Service_Bluetooth.BT_COMMAND_B2B_CALL_USER,  
		                                -1,
		    							B2B_USER3).sendToTarget();
		    				}
		    			}
		        		break;
		        	}
		         }
			return false;
         }
        });
		
		LinearLayout_parameters1_4.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		
				int action = event.getAction();
			
				switch (action) {
				
			        case MotionEvent.ACTION_DOWN: { 
			        	
			        	LinearLayout_parameters1_4.setBackgroundColor(
		                    	getResources().getColor(R.color.deepskyblue));
			        	imgView_home.setEnabled(false);
			        	setLayoutEnabled(false);
		        		LinearLayout_parameters1_4.setEnabled(true);
			        	break;
					}
		        	case MotionEvent.ACTION_UP: {
		        		
		                LinearLayout_parameters1_4.setBackgroundColor(0x00000000); 
		                if (Service_Bluetooth.cmd_lockTry() == true) {

		    				if(Service_Bluetooth.getInstance() != null) {
		    					
		    					Service_Bluetooth.getInstance().getHandler().obtainMessage(
		    							Service_Bluetooth.B2b_Id,
		    							Service_Bluetooth.BT_COMMAND_B2B_CALL_USER,  
		                                -1,
		    							B2B_USER4).sendToTarget();
		    				}
		    			}
		        		break;
		        	}
		         }
			return false;
         }
        });
		
		// Same press-and-release pattern as the slots, but the release sends a call toggle with
		// "-1" in place of a slot id, and the button swaps between its active and normal
		// backgrounds instead of a colour.
		btn_B2b_Intercom.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		
				int action = event.getAction();
				
				switch (action) {
				
			        case MotionEvent.ACTION_DOWN: { 
			        	
			        	btn_B2b_Intercom.setBackgroundResource(R.drawable.button_intercom_v_active);
			        	imgView_home.setEnabled(false);
			        	setLayoutEnabled(false);
			        	break;
					}
		        	case MotionEvent.ACTION_UP: {
		        		
		        		btn_B2b_Intercom.setBackgroundResource(R.drawable.button_intercom_v);
		                if (Service_Bluetooth.cmd_lockTry() == true) {

		    				if(Service_Bluetooth.getInstance() != null) {
		    					
		    					Service_Bluetooth.getInstance().getHandler().obtainMessage(
		    							Service_Bluetooth.B2b_Id,
		    							Service_Bluetooth.BT_COMMAND_B2B_CALL_TOGGLE,  
		    							-1,
		    							"-1").sendToTarget();
		    				}
		    			}
		        		break;
		        	}
		         }
			return false;
         }
        });
		
		// Replies from the service arrive with what = ServiceBluetooth_Id, the command in arg1, a
		// result flag in arg2 (1 means success) and, for menu queries, the menu value as a String
		// in obj.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				if(msg.what == Service_Bluetooth.ServiceBluetooth_Id) {
					
					Integer command = msg.arg1;
					Integer result = msg.arg2;
					String menuValue = (String) msg.obj;
					
					if (command != null) {
						
						switch (command) {
					
							// Reply to the menu switch sent from onResume or after a menu query.
							// On success the service's currentMenu is recorded. Either way the
							// controls are re-enabled and the lock released, so a failed switch
							// does not leave the screen frozen.
							case Service_Bluetooth.BT_STATE_MENU_SET_B2B:
							if(result == 1) {
							    
								if(Service_Bluetooth.getInstance() != null) {
									
									Service_Bluetooth.getInstance().currentMenu = Nolan.NOLAN_COMMAND_MENU_SET_B2B[1];
								}
                            }
							
							 try {
									Thread.sleep(0);
								} catch (InterruptedException e) {
									
								}
							 setButtonsEnabled(true);
							 Service_Bluetooth.cmd_release();
							
						break;
						
						// The lock taken when the slot was released stays held until this delayed
						// runnable fires, so no second call can start during those six seconds.
						case Service_Bluetooth.BT_STATE_B2B_CALL_USER:
							 // The slots come back 6 s later, without holding up the main thread.
							 postDelayed(new Runnable() {
								 @Override
								 public void run() {
									 setButtonsEnabled(true);
									 Service_Bluetooth.cmd_release();
								 }
							 }, 6000);
						break;
						
						// A toggle reply with result 1 locks rotation and shows a waiting dialog
						// if the screen is still alive. The follow-up query is scheduled whether
						// the toggle succeeded or not.
						case Service_Bluetooth.BT_STATE_B2B_CALL_TOGGLE:
						if(result == 1) {
							
							Graphics.disableRotation(Activity_B2b.this);
							
							if( !isFinishing() ) {
	            	    		
	                	    	MyAlert.getInstance(Activity_B2b.this, getResources()
	                	    			.getString(R.string.BikeToBike_Wait_Toggle), MyAlert.DIALOG_TOGGLE_PENDING);
	                	    	MyAlert.show();
	                    	}
						}
							
						// Query the B2B state again once the toggle has had time to complete; a
						// timer still pending from an earlier toggle is cancelled first
						if (timerToggle != null)
							timerToggle.cancel();
						timerToggle = new Timer();
						// TimerTask runs on the timer's own thread; it only posts a message to the
						// service's handler, and that message is handled on the handler's looper.
						timerToggle.schedule(new TimerTask() {
							
							@Override
							public void run() {
								
								if(Service_Bluetooth.getInstance() != null) {
									
									Service_Bluetooth.getInstance().getHandler().obtainMessage(
											Service_Bluetooth.B2b_Id,
											Service_Bluetooth.BT_COMMAND_B2B_GET_MENU, 
											-1, 
											"-1").sendToTarget();
								}
							}
						}, 6000L);
					
						break;
				        
				        // Answer to the menu query. On success the dialog, timer, lock, rotation
				        // and retry counter are all reset. If the reported menu differs from the
				        // B2B menu value, the lock is taken again and a menu switch is sent, whose
				        // reply re-enables the controls once more.
				        case Service_Bluetooth.BT_STATE_B2B_GET_MENU:
				        if(result == 1) {
				        	
				        	if (timerToggle != null)
								timerToggle.cancel();
							
							MyAlert.close();
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
							Graphics.enableRotation(Activity_B2b.this);
							
							if(Service_Bluetooth.getInstance() != null) {
								
								Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse = 0;
							}
							
							// menuValue comes from msg.obj and is parsed here, so the service must
							// send a numeric string for a successful query.
							if(Integer.valueOf(menuValue) != Nolan.NOLAN_COMMAND_MENU_SET_B2B[1]) {
								
								if(Service_Bluetooth.cmd_lockTry() == true) {

									if(Service_Bluetooth.getInstance() != null) {
										
										Service_Bluetooth.getInstance().getHandler().obtainMessage(
												Service_Bluetooth.B2b_Id,
												Service_Bluetooth.BT_COMMAND_MENU_SET_B2B,  
												-1, 
												"-1").sendToTarget();
									}
								}
							}
				        }
							
				        else {
							
							if(Service_Bluetooth.getInstance() != null) {
								
								// Retry the query until the retry limit is reached
								if(Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse <= 10) {
									
									if(Service_Bluetooth.getInstance() != null) {
										
										Service_Bluetooth.getInstance().getHandler().obtainMessage(
												Service_Bluetooth.B2b_Id,
												Service_Bluetooth.BT_COMMAND_B2B_GET_MENU, 
												-1, 
												"-1").sendToTarget();
									}
									
									if(Service_Bluetooth.getInstance() != null) {
										
										Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse++;
									}
								}
								
								else {
									
									// Giving up performs the same cleanup as success except the
									// menu check, so the screen becomes usable again without a
									// confirmed state.
									if (timerToggle != null)
										timerToggle.cancel();
									
									MyAlert.close();
									if(Service_Bluetooth.getInstance() != null) {
										
										Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse = 0;
									}
					                
									setButtonsEnabled(true);
									Service_Bluetooth.cmd_release();
									Graphics.enableRotation(Activity_B2b.this);				                
								}
							}	
				        }
				        break;
				        
				        // Battery updates change the header icon only when the result flag is 1;
				        // it is drawn through the static mContext set in onResume.
				        case Service_Bluetooth.BT_STATE_BATTERY_LEVEL:
							if( result == 1 ){
								Drawable id_battery_level = Battery.getBatteryDrawable(Activity_B2b.mContext);
								imgView_battery_level.setImageDrawable(id_battery_level);
							}	
					    break;	                                                
					}
				}	
			}
			}
	    };
			
		// Paired devices whose attribute is 5, 6, 7 or 8 fill slots one to four. If two devices
		// share a value, the later one in the list wins, and a slot with no match keeps its layout
		// text.
		if(Service_Bluetooth.getInstance() != null) {

			ListIterator<PairedDevice> iterator = 
				Service_Bluetooth.getInstance().setting_listPairedDevices.listIterator();
		      
			while(iterator.hasNext()) {
				
				PairedDevice tmpPairedDevice = iterator.next();
				
				if (tmpPairedDevice.getAttribute() == 5 ) {
					
					txt_B2b_User1_Name.setText(filterName(tmpPairedDevice.getDeviceName()));
				}
				
				if (tmpPairedDevice.getAttribute() == 6 ) {
					
					txt_B2b_User2_Name.setText(filterName(tmpPairedDevice.getDeviceName()));
				}
				
				if (tmpPairedDevice.getAttribute() == 7 ) {
					
					txt_B2b_User3_Name.setText(filterName(tmpPairedDevice.getDeviceName()));
				}
				
				if (tmpPairedDevice.getAttribute() == 8 ) {
					
					txt_B2b_User4_Name.setText(filterName(tmpPairedDevice.getDeviceName()));
				}
			}	
		}
	}
	
	/**
	 * Turns a device name into the label shown in a slot. An empty name becomes the no-name string
	 * resource. A name starting with "N-Com" or "N-COM" loses those five characters and then at
	 * most one model prefix from the chain below. Any other name returns the initial empty string,
	 * which setImages and setButtonsEnabled treat as an empty slot.
	 */
	private String filterName(String tmpDeviceName) {
		
		String tmpString = "";
		
		if(tmpDeviceName.equals("")) {
			
			tmpString = getResources().getString(R.string.Info_Device_Name_NoName);
		}
		
		else {
			
			if(tmpDeviceName.startsWith("N-Com") || tmpDeviceName.startsWith("N-COM")) {

				// Example: "N-ComB5L Rider" becomes "B5L Rider" here, and the B5L branch then
				// leaves " Rider"; the leading space is kept.
				tmpString = tmpDeviceName.substring(5);
																
				if(tmpString.startsWith("B4")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("B1-4")) {
					
					tmpString = tmpString.substring(4);
				}
				
				else if(tmpString.startsWith("X4")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("B1-3")) {
					
					tmpString = tmpString.substring(4);
				}
				
				else if(tmpString.startsWith("BT3")) {
					
					tmpString = tmpString.substring(3);
				}
				
				else if(tmpString.startsWith("M5")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("B5L")) {
					
					tmpString = tmpString.substring(3);
				}
				
				else if(tmpString.startsWith("B5")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("X5")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("B3")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("M3")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("BX1")) {
					
					tmpString = tmpString.substring(3);
				}
				
				else if(tmpString.startsWith("M1")) {
					
					tmpString = tmpString.substring(2);
				}
				
				else if(tmpString.startsWith("B1v04")) {
					
					tmpString = tmpString.substring(5);
				}
			}
		}		
		return tmpString;
	}
	
	/**
	 * Runs after onCreate has filled the slot names, which setImages relies on. The device-family
	 * logo and battery icon are refreshed on every resume.
	 */
	@Override
	protected void onResume() {
	    
		super.onResume();
		mContext = this;
        setImages();
        
        if(Service_Bluetooth.getInstance() != null) {
        	
			imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(
					mContext, Service_Bluetooth.getInstance().device_family()));
        }
        
    	Drawable id_battery_level = Battery.getBatteryDrawable(Activity_B2b.mContext);
    	imgView_battery_level.setImageDrawable(id_battery_level);
    	
    	if(Service_Bluetooth.getInstance() != null) {
    		
    		Service_Bluetooth.getInstance().appIsForeground = true;
    		
        	// The menu switch is sent only when the service still records the main screen as
        	// foreground. Returning to this screen while it is already marked foreground does not
        	// resend the switch.
        	if(Service_Bluetooth.getInstance().foregroundActivity == Service_Bluetooth.Main_Id) {
        		
        		Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.B2b_Id;
        		
        		if(Service_Bluetooth.cmd_lockTry() == true) {

    				if(Service_Bluetooth.getInstance() != null) {
    					
    					Service_Bluetooth.getInstance().getHandler().obtainMessage(
    							Service_Bluetooth.B2b_Id,
    							Service_Bluetooth.BT_COMMAND_MENU_SET_B2B,  
                                -1,
                                "-1").sendToTarget();
    				}
    			}
        	}
    	}
    	
    	else{

			if(Activity_Main.getInstance() != null) {
				
				Handler handler = Activity_Main.getInstance().getHandler();
				
				if(handler != null) {
					
					handler.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id,
	    					Service_Bluetooth.BT_STATE_CONNECTION, 
	    					0, 
	    					getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();
				}	
			}
			
			else {
				
				Intent intent = new Intent(this, com.velsalor.nolan.Activity_End.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
				startActivity(intent);
			}
			
			finish();
		}
        
        // Re-enables the controls even when a menu switch was just sent, so the slots may be
        // usable before its reply arrives.
        setButtonsEnabled(true);
    	 try {
			Thread.sleep(0);
		} catch (InterruptedException e) {
			
		}
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
		
		if(Service_Bluetooth.getInstance() != null) {
			
			Service_Bluetooth.getInstance().appIsForeground = false;
		}
		
		// Zero resources turn off the transition animation for this screen.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		
		// The static reference is dropped so getInstance returns null and the destroyed activity
		// is not held. A pending toggle query has no screen left to answer.
		mContext = null;
		if (timerToggle != null)
			timerToggle.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event is handled, so holding the key does not trigger repeated
		// finish and release calls; returning true stops the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			finish();
			Service_Bluetooth.cmd_release();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sets the off icon and disables the layout for every slot whose name is empty. Slots with a
	 * name are left untouched rather than reset.
	 */
	private void setImages() {

		if(txt_B2b_User1_Name.getText().toString().length() == 0) { 
			imgView_b2b_1.setImageResource(R.drawable.ico_b2b_01_off);
			LinearLayout_parameters1_1.setEnabled(false);
        }
		
		if(txt_B2b_User2_Name.getText().toString().length() == 0){
			imgView_b2b_2.setImageResource(R.drawable.ico_b2b_02_off);
			LinearLayout_parameters1_2.setEnabled(false);
		}
		
		if(txt_B2b_User3_Name.getText().toString().length() == 0){
			imgView_b2b_3.setImageResource(R.drawable.ico_b2b_03_off);
			LinearLayout_parameters1_3.setEnabled(false);
		}
		
		if(txt_B2b_User4_Name.getText().toString().length() == 0){
        	imgView_b2b_4.setImageResource(R.drawable.ico_b2b_04_off);
        	LinearLayout_parameters1_4.setEnabled(false);
        }
	}
	
	/**
	 * Applies one enabled state to Home, the slot images and the intercom button. The slot
	 * layouts, however, follow their names rather than the argument, so an unnamed slot stays
	 * disabled even when everything else is enabled.
	 */
	private void setButtonsEnabled(boolean Enabled) {

		imgView_home.setEnabled(Enabled);
		imgView_b2b_1.setEnabled(Enabled);
		imgView_b2b_2.setEnabled(Enabled);
		imgView_b2b_3.setEnabled(Enabled);
	    imgView_b2b_4.setEnabled(Enabled);
	    btn_B2b_Intercom.setEnabled(Enabled);
	    
	    // Slots without a paired user stay disabled
	    if(txt_B2b_User1_Name.getText().toString().length() == 0) { 
			LinearLayout_parameters1_1.setEnabled(false);
        }
	    
	    else {
	    	LinearLayout_parameters1_1.setEnabled(true);
	    }
	    
	    if(txt_B2b_User2_Name.getText().toString().length() == 0){
			LinearLayout_parameters1_2.setEnabled(false);
		}
	        
	    else {
	    	LinearLayout_parameters1_2.setEnabled(true);
	    }
	    
	    if(txt_B2b_User3_Name.getText().toString().length() == 0){
			LinearLayout_parameters1_3.setEnabled(false);
		}
	    
	    else {
	    	LinearLayout_parameters1_3.setEnabled(true);
	    }
	    
	    if(txt_B2b_User4_Name.getText().toString().length() == 0){
	    	LinearLayout_parameters1_4.setEnabled(false);
	    }
	    
	    else {
	    	LinearLayout_parameters1_4.setEnabled(true);
	    }
	}
	
	/**
	 * Called on every press to block the other slots; the pressed slot's listener turns its own
	 * slot back on afterwards.
	 */
	private void setLayoutEnabled(boolean Enabled) {

	      LinearLayout_parameters1_1.setEnabled(false);
	      LinearLayout_parameters1_2.setEnabled(false);
	      LinearLayout_parameters1_3.setEnabled(false);
	      LinearLayout_parameters1_4.setEnabled(false);
	}

	/**
	 * Returns null before the first onResume and after onDestroy, so callers must check for null.
	 */
	public static Activity_B2b getInstance() {

		return mContext;
	}
	
	/**
	 * Null until onCreate has built the handler, so the service can reach this screen only after
	 * creation.
	 */
	public Handler getHandler() {

		return mHandler;
	}
	
	private Handler mHandler;
}
