/*
 * Runs the keypad screen for a connected Bluetooth device. Button clicks become command messages
 * posted to Service_Bluetooth's handler, and the service's replies come back to mHandler, which
 * updates the screen. Each click first takes the service's single command lock with cmd_lockTry,
 * and the matching reply releases it with cmd_release and re-enables the buttons, so only one
 * command runs at a time. The device family picks the layout, the volume path and whether an
 * intercom toggle ends at once or waits for a delayed menu query. The resumed instance is kept in
 * a static field so other code can reach it through getInstance and getHandler.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velsalor.graphics.Graphics;
import com.velsalor.graphics.MyAlert;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_Keypad extends Activity 
{
	/**
	 * imv_key_a2dp is looked up only for the M5, B5, X5 and B5L layouts and stays null for the
	 * others; its listeners are attached only for M5, B5 and X5.
	 */
	private ImageView imv_key_down, imv_toggle, imv_key_up, imv_key_a2dp, imgView_deviceFamily, imgView_battery_level;
	private ImageView imgView_home;
	private Handler mHandler;
	/**
	 * Remembers the direction between a volume click, which only asks for the current volume, and
	 * that reply, where setVolumeUpDown sends the real up or down command; it defaults to up.
	 */
	private boolean isUpCommand = true;
	/**
	 * Set in onResume and cleared in onDestroy, so getInstance returns null once this screen is
	 * destroyed.
	 */
	private static Activity_Keypad mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	

		// Gets rid of the toolbar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Keeps the display on while the keypad is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// With no service the family stays empty, matches none of the checks below, and the
		// default layout is used.
		String device_family = "";
		if(Service_Bluetooth.getInstance() != null)
		{
			device_family = Service_Bluetooth.getInstance().device_family();
		}
		if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5") || device_family.equals("B5L")) 
		{
			// set the view from the layout resource
			setContentView(R.layout.activity_keypad_m5);

			// load the images for a2dp toggle
			imv_key_a2dp = (ImageView)findViewById(R.id.imv_key_a2dp);
		} 
		else 
		{
			// set the view from the layout resource
			setContentView(R.layout.activity_keypad);
		}

		// These lookups must come after setContentView, because both layouts supply these ids.
		imgView_home = (ImageView)findViewById(R.id.btn_Home);
		imgView_battery_level = (ImageView)findViewById(R.id.BatteryImg);
		imgView_deviceFamily = (ImageView)findViewById(R.id.imageFamily);

		// load the images for the intercom/save buttons
		imv_key_down = (ImageView)findViewById(R.id.imv_key_down);
		imv_toggle = (ImageView)findViewById(R.id.imv_toggle);
		imv_key_up = (ImageView)findViewById(R.id.imv_key_up);

		// Buttons start disabled and are enabled at the end of onResume.
		setButtonsClickable(false);

		imgView_home.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mContext.finish();
			}
		});

		// Volume down
		imv_key_down.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// cmd_lockTry allows one command in flight. The lock is released by cmd_release
				// when mHandler handles the matching reply, or on back. Without a service the
				// lock is not taken.
				if(Service_Bluetooth.getInstance() != null && Service_Bluetooth.cmd_lockTry())
				{
					String device_family = Service_Bluetooth.getInstance().device_family();			
					// B5L is not in this list, so it takes the read-then-set volume path even
					// though it uses the M5 layout.
					if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
					{
						// The obj string "0" asks for volume down; the reply comes back as
						// BT_STATE_KEYPAD_SET_VOLUME_M5, which re-enables the buttons and releases
						// the lock.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_SET_VOLUME_M5, -1, "0").sendToTarget();
					}
					else
					{
						// The reply arrives later as a message on this same thread, so isUpCommand
						// is already set by the time setVolumeUpDown reads it.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_READ_GLOBAL_VOLUME, -1, "-1").sendToTarget();
						isUpCommand = false;
					}
				}					
			}
		});

		// Intercom toggle
		imv_toggle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(Service_Bluetooth.cmd_lockTry()) 
				{					
					if(Service_Bluetooth.getInstance() != null)
					{
						// The reply is handled under BT_STATE_KEYPAD_ON, which decides whether the
						// lock is released at once or after the menu query.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_ON, -1, "-1").sendToTarget();
					}
				}					
			}
		});

		// Volume up
		imv_key_up.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(Service_Bluetooth.cmd_lockTry() && Service_Bluetooth.getInstance() != null) 
				{
					String device_family = Service_Bluetooth.getInstance().device_family();			
					if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
					{
						// The obj string "1" asks for volume up on the families that take a single
						// volume command.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_SET_VOLUME_M5, -1, "1").sendToTarget();
					}
					else
					{
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_READ_GLOBAL_VOLUME, -1, "-1").sendToTarget();
						isUpCommand = true;
					}
				}					
			}
		});		


		// Listener for music toggle
		if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
		{
			imv_key_a2dp.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(Service_Bluetooth.cmd_lockTry() && Service_Bluetooth.getInstance() != null) 
					{
						// The reply comes back as BT_STATE_A2DP_PLAY, which re-enables the buttons
						// and releases the lock.
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.A2dp_Id, Service_Bluetooth.BT_COMMAND_A2DP_PLAY, -1, "-1").sendToTarget();
					}
				}
			});

			imv_key_a2dp.setOnTouchListener( new View.OnTouchListener() 
			{
				private Rect rect = null;

				// Each press shows the active image and disables the other buttons, but keeps this
				// one enabled so its click can still fire. Sliding off the button restores the
				// image and the buttons.
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					int action = event.getAction();
					switch(action) 
					{
					case MotionEvent.ACTION_DOWN:
					{
						imv_key_a2dp.setImageResource(R.drawable.keypad_mfive_on_active);
						setButtonsClickable(false);
						//make button always active
						imv_key_a2dp.setEnabled(true);
						// Saves the view's bounds in its parent's coordinates, the same
						// coordinates used in the move check.
						rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						break;
					}
					case MotionEvent.ACTION_MOVE: 
					{
						// Event coordinates are relative to the view, so adding left and top moves
						// them into parent coordinates. Example: left 100, x 30 gives 130, which
						// is inside a rect from 100 to 200.
						if ((rect != null) && (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))) 
						{
							imv_key_a2dp.setImageResource(R.drawable.keypad_mfive_on);	
							setButtonsClickable(true);
						}
						break;
					}
					case MotionEvent.ACTION_UP:
						imv_key_a2dp.setImageResource(R.drawable.keypad_mfive_on);	
						break;
					default:
						break;
					}
					// Returning false lets the view handle the event itself, so the click listener
					// still runs on release.
					return false;
				}
			});
		}

		// Uses the same press pattern for the volume up button.
		imv_key_up.setOnTouchListener(new View.OnTouchListener() 
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				int action = event.getAction();
				switch(action) 
				{
				case MotionEvent.ACTION_DOWN: 
				{
					imv_key_up.setImageResource(R.drawable.button_arrow_up_active);	
					setButtonsClickable(false);
					//make button always active
					imv_key_up.setEnabled(true);
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					break;
				}
				case MotionEvent.ACTION_MOVE: 
				{
					if ((rect != null) && (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))) 
					{
						imv_key_up.setImageResource(R.drawable.button_arrow_up);	
						setButtonsClickable(true);
					}
					break;
				}
				case MotionEvent.ACTION_UP: 
				{
					// Release only restores the image; the buttons stay disabled until mHandler
					// gets the reply and calls setButtonsClickable(true).
					imv_key_up.setImageResource(R.drawable.button_arrow_up);	
					break;
				}				
				default:
					break;
				}
				return false;
			}
		});

		// Uses the same press pattern for the volume down button.
		imv_key_down.setOnTouchListener(new View.OnTouchListener() 
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				int action = event.getAction();
				switch(action) 
				{
				case MotionEvent.ACTION_DOWN: 
				{
					imv_key_down.setImageResource(R.drawable.button_arrow_down_active);	
					setButtonsClickable(false);
					//make button always active
					imv_key_down.setEnabled(true);
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					break;
				}
				case MotionEvent.ACTION_MOVE: 
				{
					if ((rect != null) && (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))) 
					{
						imv_key_down.setImageResource(R.drawable.button_arrow_down);	
						setButtonsClickable(true);
					}
					break;
				}
				case MotionEvent.ACTION_UP: 
				{
					imv_key_down.setImageResource(R.drawable.button_arrow_down);	
					break;
				}				
				default:
					break;
				}
				return false;
			}
		});

		imv_toggle.setOnTouchListener(new View.OnTouchListener() 
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The family is read on every touch event. With no service it is empty, and the
				// intercom images are used.
				String device_family = "";
				if(Service_Bluetooth.getInstance() != null)
				{
					device_family = Service_Bluetooth.getInstance().device_family();
				}
				int action = event.getAction();
				switch(action) 
				{
				case MotionEvent.ACTION_DOWN: 
				{
					if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
					{
						imv_toggle.setImageResource(R.drawable.keypad_mfive_n_active);	
					}
					else
					{
						imv_toggle.setImageResource(R.drawable.button_intercom_active);
					}
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					setButtonsClickable(false);
					//make button always active
					imv_toggle.setEnabled(true);
					break;
				}
				case MotionEvent.ACTION_MOVE: 
				{
					if ((rect != null) && (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))) 
					{
						if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
						{
							imv_toggle.setImageResource(R.drawable.keypad_mfive_n);	
						}
						else
						{
							imv_toggle.setImageResource(R.drawable.button_intercom);	
						}						
						setButtonsClickable(true);
					}
					break;
				}
				case MotionEvent.ACTION_UP: 
				{
					if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
					{
						imv_toggle.setImageResource(R.drawable.keypad_mfive_n);	
					}
					else
					{
						imv_toggle.setImageResource(R.drawable.button_intercom);	
					}			
				}
				// ACTION_UP has no break and falls through to default, which only breaks.
				default:
					break;
				}
				return false;
			}
		});


		// Created in onCreate, so the handler is bound to the UI thread's looper, and every reply
		// below runs on the UI thread.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
				case Service_Bluetooth.ServiceBluetooth_Id:
				{
					// arg1 carries the state code and arg2 the result, where 1 means success.
					Integer message = msg.arg1;
					Integer result = msg.arg2;
					if(message != null)
					{
						switch (message) 
						{
						case Service_Bluetooth.BT_STATE_B2B_GET_MENU: // menu values response
						{
							if(result == 1) // nothing error
							{
								// The menu reply ends the intercom toggle for families other than
								// M5, B5 and X5: it closes the wait alert, releases the lock,
								// allows rotation again and resets the retry counter.
								MyAlert.close();
								Service_Bluetooth.cmd_release();
								Graphics.enableRotation(Activity_Keypad.this);
								if(Service_Bluetooth.getInstance() != null)
								{
									Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse = 0;
								}
								setButtonsClickable(true);
							}
							else
							{
								if(Service_Bluetooth.getInstance() != null)
								{
									// Resends while the counter is at most 10. Starting from 0,
									// failures at counts 0 to 10 give eleven resends, and the next
									// failure, at 11, gives up.
									if (Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse <= 10) 
									{
										//-------------------------------------------------------------------------
										if(Service_Bluetooth.getInstance() != null)
										{
											Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_GET_MENU, -1, "-1").sendToTarget();
										}
										//-------------------------------------------------------------------------
										//increase number of get menu command being wrote to device
										if(Service_Bluetooth.getInstance() != null)
										{
											Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse = Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse+1;
										}
									}
									else
									{
										// too many retries: give up and unlock the keypad
										setButtonsClickable(true);
										MyAlert.close();
										if(Service_Bluetooth.getInstance() != null)
										{
											Service_Bluetooth.getInstance().numberGetMenuCommandWroteWithNoResponse = 0;
										}
										Service_Bluetooth.cmd_release();
										Graphics.enableRotation(Activity_Keypad.this);
									}
								}
							}
							break;
						}						
						case Service_Bluetooth.BT_STATE_KEYPAD_UP: // Volume +
						{
							//--------------------------a2dp_globalVolume--------------------------------
							if(result == 1 && Service_Bluetooth.getInstance() != null) 
							{
								// A confirmed step adds one to the stored volume and clamps it at
								// 9. Example: 9 becomes 10, then 9.
								if(++Service_Bluetooth.getInstance().a2dp_globalVolume > 9) 
								{
									Service_Bluetooth.getInstance().a2dp_globalVolume = 9;
								}
							}
							//-------------------------------------------------------------------------
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
						}
						case Service_Bluetooth.BT_STATE_KEYPAD_DOWN: // Volume -
						{
							//--------------------------a2dp_globalVolume--------------------------------
							if(result == 1 && Service_Bluetooth.getInstance() != null) 
							{
								// A confirmed step subtracts one and clamps it at 0. Example: 0
								// becomes -1, then 0.
								if(--Service_Bluetooth.getInstance().a2dp_globalVolume < 0) 
								{
									Service_Bluetooth.getInstance().a2dp_globalVolume = 0;
								}
							}
							//-------------------------------------------------------------------------
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
						}
						case Service_Bluetooth.BT_STATE_KEYPAD_ON: // Intercom toggle
						{
							if(result == 1)
							{
								// For M5, B5 and X5 the lock and rotation are released at once.
								// Other families keep them and show the wait alert until the 1159
								// menu reply arrives.
								Graphics.disableRotation(Activity_Keypad.this);
								// Skips the dialog and the unlocking if the activity is already
								// finishing.
								if(!Activity_Keypad.this.isFinishing() && Service_Bluetooth.getInstance() != null)
								{
									String device_family = Service_Bluetooth.getInstance().device_family();
									if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5")) 
									{
										setButtonsClickable(true);
										Service_Bluetooth.cmd_release();
										Graphics.enableRotation(Activity_Keypad.this);
									}
									else
									{
										// This alert is closed by the BT_STATE_B2B_GET_MENU
										// handling above, on success or once the retries run out.
										MyAlert.getInstance(Activity_Keypad.this, getResources().getString(R.string.BikeToBike_Wait_Toggle), MyAlert.DIALOG_TOGGLE_PENDING);
										MyAlert.show();
									}
								}
							}
							if(Service_Bluetooth.getInstance() != null)
							{
								String device_family = Service_Bluetooth.getInstance().device_family();
								// For these families the menu query is scheduled 6000 ms later
								// even when the toggle was refused, so its reply still releases
								// the lock.
								if (!device_family.equals("M5") && !device_family.equals("B5") && !device_family.equals("X5")) 
								{
									// ask the device for the menu values once the toggle has settled
									final Timer timer = new Timer();
									timer.schedule(new TimerTask()
									{
										@Override
										public void run() 
										{
											// One query only: the timer's thread ends with it.
											timer.cancel();
											// This runs on the timer's own thread; posting a
											// message to the service's handler hands the work back
											// to that handler's thread.
											if(Service_Bluetooth.getInstance() != null)
											{
												Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.B2b_Id, Service_Bluetooth.BT_COMMAND_B2B_GET_MENU, -1, "-1").sendToTarget();
											}
										}
									}, 6000);
								}
								else if(result != 1)
								{
									// A refused toggle gets no menu reply on these families.
									setButtonsClickable(true);
									Service_Bluetooth.cmd_release();
								}
							}
							break;
						}
						case Service_Bluetooth.BT_STATE_KEYPAD_READ_GLOBAL_VOLUME: // Volume key
						{
							// The lock taken by the volume click is still held; it is released
							// only when the up or down reply arrives.
							setVolumeUpDown();
							break;
						}
						// Both replies need only to re-enable the buttons and release the lock.
						case Service_Bluetooth.BT_STATE_KEYPAD_SET_VOLUME_M5: // Key command for M5 family
						case Service_Bluetooth.BT_STATE_A2DP_PLAY: // a2dp toggle
						{
							setButtonsClickable(true);
							Service_Bluetooth.cmd_release();
							break;
						}
						case Service_Bluetooth.BT_STATE_BATTERY_LEVEL: // Battery status
						{
							// Redraws the battery icon only when the service reports a successful
							// read.
							if(result.intValue() == 1)
							{
								Drawable myBatteryDrawable = Battery.getBatteryDrawable(mContext);
								imgView_battery_level.setImageDrawable(myBatteryDrawable);
							}

							break;
						}
						}
					}
				}
				// Messages with any other what value are ignored.
				break;
				}
			}
		};				
	}



	@Override
	protected void onResume() 
	{
		super.onResume();
		// Publishes this instance before anything else here, so getInstance returns it while it is
		// in the foreground.
		mContext = this;
		if(Service_Bluetooth.getInstance() != null)
		{
			// The footer logo follows the connected device's family.
			imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext, Service_Bluetooth.getInstance().device_family())); 
		}

		// The battery icon is redrawn on every resume, not only when a battery reply arrives.
		Drawable myBatteryDrawable = Battery.getBatteryDrawable(mContext);
		imgView_battery_level.setImageDrawable(myBatteryDrawable);

		if(Service_Bluetooth.getInstance() != null)
		{
			// Marks this screen as the foreground one in the service.
			Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.Keypad_Id;

			Service_Bluetooth.getInstance().appIsForeground = true;

		}
		else
		{

			// With no service, the main activity's handler reports a lost connection if it exists;
			// otherwise Activity_End is started directly with the message, and this screen closes
			// either way.
			if(Activity_Main.getInstance() != null)
			{
				Handler mainHandler = Activity_Main.getInstance().getHandler();

				if(mainHandler != null)
				{
					mainHandler.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_CONNECTION, 0, getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();
				}
			}
			else
			{						
				Intent exitIntent = new Intent(this, Activity_End.class);
				// Starts Activity_End as a new task.
				exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				exitIntent.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
				startActivity(exitIntent);
			}
			finish();
		}

		// Also runs on the no-service path, after finish has been requested.
		setButtonsClickable(true);

		try 
		{
			Thread.sleep(0);
		} 
		catch (InterruptedException e) 
		{
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		if(Service_Bluetooth.getInstance() != null)
		{
			// Clears the foreground flag that onResume set.
			Service_Bluetooth.getInstance().appIsForeground = false;
		}

		// Passing 0 for both animations turns off the transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() 
	{
		// Drops the static reference so a destroyed activity isn't handed out through getInstance.
		mContext = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Handles back only on the first key event, not on auto-repeats from a held key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
		{
			mContext.finish();
			// Releases the command lock so a command still waiting for a reply doesn't leave it
			// taken after the screen closes; returning true consumes the key.
			Service_Bluetooth.cmd_release();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Enables or disables the down, toggle and up buttons together. The a2dp button's enabled
	 * state is left as it is; for its families the reference is only fetched again.
	 */
	private void setButtonsClickable(boolean isClickable) 
	{
		imv_key_down.setEnabled(isClickable);
		imv_toggle.setEnabled(isClickable);
		imv_key_up.setEnabled(isClickable);

		if(Service_Bluetooth.getInstance() != null)
		{
			String device_family = Service_Bluetooth.getInstance().device_family();
			if (device_family.equals("M5") || device_family.equals("B5") || device_family.equals("X5") || device_family.equals("B5L")) 
			{
				imv_key_a2dp = (ImageView)findViewById(R.id.imv_key_a2dp);
			}
		}		

	}

	/**
	 * Turns the stored volume into the next level and sends it as arg1 of the up or down command;
	 * isUpCommand picks the direction. Its reply is handled under BT_STATE_KEYPAD_UP or
	 * BT_STATE_KEYPAD_DOWN.
	 */
	private void setVolumeUpDown() 
	{
		int newVolume = 0;
		if(Service_Bluetooth.getInstance() != null)
		{
			if(isUpCommand)
			{
				// Up stays at 9 from 9 or more, goes from 0 to 1, and otherwise adds one. Example:
				// 4 sends 5.
				if (Service_Bluetooth.getInstance().a2dp_globalVolume >= 9) 
				{
					newVolume = 9;
				}
				else if (Service_Bluetooth.getInstance().a2dp_globalVolume == 0) 
				{
					newVolume = 1;
				}
				else 
				{
					newVolume = Service_Bluetooth.getInstance().a2dp_globalVolume +1;
				}
				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_UP, newVolume, "-1").sendToTarget();
			}
			else 
			{
				// Down stays at 0 from 0 or less, and otherwise subtracts one. Example: 4 sends 3.
				if (Service_Bluetooth.getInstance().a2dp_globalVolume <= 0) 
				{
					newVolume = 0;
				}
				else
				{
					newVolume = Service_Bluetooth.getInstance().a2dp_globalVolume -1;
				}
				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Keypad_Id, Service_Bluetooth.BT_COMMAND_KEYPAD_DOWN, newVolume, "-1").sendToTarget();
			}
		}
	}

	/**
	 * Returns the instance set in onResume, or null before the first resume or after onDestroy.
	 */
	static public Activity_Keypad getInstance() 
	{
		return mContext;
	}

	/**
	 * Returns the handler that receives the service's replies for this screen.
	 */
	public Handler getHandler() 
	{
		return mHandler;
	}
}
