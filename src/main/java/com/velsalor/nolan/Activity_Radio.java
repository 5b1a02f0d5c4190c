/*
 * Runs the FM radio screen of a Bluetooth remote: each control takes the Service_Bluetooth command
 * lock through cmd_lockTry, disables the button group and posts a command to the service's
 * handler. The service answers through mHandler with a state in arg1 and a result in arg2. Each
 * successful state posts the next command, for example GET_MEMORY, then GET_INFO, then
 * DATA_FLOW_ON. A failure re-enables the buttons and releases the lock. The six preset labels come
 * from the service's radio_freqMemDecoded array, cached in two SharedPreferences. The device
 * families M5, B5, X5 and B5L get their own layout, a power button and data-flow commands.
 */
package com.velsalor.nolan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalor.graphics.Fonts;
import com.velsalor.graphics.Graphics;
import com.velsalor.graphics.MyAlert;
import com.velsalor.graphics.ProgressRadioScan;

public class Activity_Radio extends Activity
{
	/**
	 * Set in onResume and cleared in onDestroy; getInstance hands it out so other code can reach
	 * this screen and its handler. It still points here between onPause and onDestroy.
	 */
	private static Activity_Radio mContext = null;
	/**
	 * Created at the end of onCreate on the main thread, so handleMessage and its Thread.sleep
	 * pauses run on that thread. Stays null if getHandler is called before onCreate finishes.
	 */
	private Handler mHandler;
	/**
	 * setButtonsEnabled switches all nine of these together.
	 */
	private ImageButton imgBtn_radio_scanBand, imgBtn_radio_scanUp, imgBtn_radio_scanDown, imgBtn_radio1, imgBtn_radio2, imgBtn_radio3, imgBtn_radio4, imgBtn_radio5, imgBtn_radio6;
	/**
	 * Looked up only for the four families with the power layout, so it stays null for every other
	 * family.
	 */
	private ImageButton imgBtn_radio_power;
	private ImageView imgView_battery_level, imgView_deviceFamily, imgView_home;
	private TextView txt_RadioMhz, txt_RadioRDS, txt_Radio1, txt_Radio2, txt_Radio3, txt_Radio4, txt_Radio5, txt_Radio6;
	/**
	 * Both files use the keys "0" to "5", one per preset slot. FREQUENCY keeps the last frequency
	 * seen in each slot. RDS keeps a label for that slot, which checkNewFrequency empties whenever
	 * the slot's frequency changes.
	 */
	private static SharedPreferences frequencyPreference, rdsPreference;
	private EditText edt_radioFrequency;
	/**
	 * Every control listener returns early while this is false. It is set in onResume and after
	 * each TURNON or TURNOFF reply.
	 */
	private boolean radioIsActive;
	/**
	 * Raised by the power button. The next successful GET_INFO reply clears it and sends TURNON or
	 * TURNOFF, chosen from the state that reply reports.
	 */
	private boolean powerStateRequest = false;
	private boolean radioOn = false;
	/**
	 * Text put back into the frequency box when a typed value falls outside the band.
	 */
	private String lastValueFreq = "";

	/**
	 * The band edges: the box falls back to minFreq when left empty, and the edge value is sent
	 * when a typed value is out of range.
	 */
	private final float minFreq = (float)87.5;
	private final float MaxFreq = (float)108.00;

    /**
     * The no-argument overloads read the RDS label and the frequency box, and the String overloads
     * write them. The writers copy the text through a char array, so a null argument throws before
     * anything is set.
     */
    public synchronized String rdsText() {return txt_RadioRDS.getText().toString();}
    public synchronized void rdsText(String params){txt_RadioRDS.setText(String.valueOf(params.toCharArray()));}
    public synchronized String freqText() {return edt_radioFrequency.getText().toString();}
    public synchronized void freqText(String params){edt_radioFrequency.setText(String.valueOf(params.toCharArray()));}

    public boolean IsRadioOn() {return radioOn;}
    public void setRadioOn(boolean radioOn) {this.radioOn = radioOn;}

	/**
	 * Presets are numbered 1 to 6. onButtonClickListener turns the number into a zero-based slot
	 * index; the two long-press listeners pass it to MyAlert unchanged.
	 */
	public static final int RADIO_CHANNEL_1 = 1;
	public static final int RADIO_CHANNEL_2 = 2;
	public static final int RADIO_CHANNEL_3 = 3;
	public static final int RADIO_CHANNEL_4 = 4;
	public static final int RADIO_CHANNEL_5 = 5;
	public static final int RADIO_CHANNEL_6 = 6;
	
	//*******************************************************************************************************
	/**
	 * Builds the layout and wires the listeners
	 * 
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to come before setContentView, which is called
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Stays empty when no service is running, which selects the generic layout and leaves the
		// power button unbound.
		String deviceFamily = "";
		if (Service_Bluetooth.getInstance() != null)
		{
			deviceFamily = Service_Bluetooth.getInstance().device_family();
		}

		// The same four-name test recurs in onCreate, the handler, onResume, onPause and
		// setButtonsImageEnabled. Every copy must match this one, because only the layout chosen
		// here contains imgBtn_radio_power.
		if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L"))
		{
			setContentView(R.layout.activity_radio_m5);
		} else
		{
			setContentView(R.layout.activity_radio);
		}

		imgView_battery_level 	= (ImageView) findViewById(R.id.BatteryImg);
		imgView_deviceFamily  	= (ImageView) findViewById(R.id.imageFamily);
		imgBtn_radio1			= (ImageButton) findViewById(R.id.btnRadio1);
		imgBtn_radio2			= (ImageButton) findViewById(R.id.btnRadio2);
		imgBtn_radio3			= (ImageButton) findViewById(R.id.btnRadio3);
		imgBtn_radio4			= (ImageButton) findViewById(R.id.btnRadio4);
		imgBtn_radio5			= (ImageButton) findViewById(R.id.btnRadio5);
		imgBtn_radio6			= (ImageButton) findViewById(R.id.btnRadio6);
		txt_Radio1				= (TextView) 	findViewById(R.id.textRadio1);
		txt_Radio2				= (TextView) 	findViewById(R.id.textRadio2);
		txt_Radio3				= (TextView) 	findViewById(R.id.textRadio3);
		txt_Radio4				= (TextView) 	findViewById(R.id.textRadio4);
		txt_Radio5				= (TextView) 	findViewById(R.id.textRadio5);
		txt_Radio6				= (TextView) 	findViewById(R.id.textRadio6);
		txt_RadioMhz 			= (TextView) 	findViewById(R.id.txt_RadioMhz);
		txt_RadioRDS 			= (TextView) 	findViewById(R.id.txt_RadioRDS);
		edt_radioFrequency 		= (EditText) 	findViewById(R.id.edt_RadioFrequency);
		imgView_home 			= (ImageView) 	findViewById(R.id.btn_Home);
		imgBtn_radio_scanBand 	= (ImageButton) findViewById(R.id.imgBtn_radio_scanBand);
		imgBtn_radio_scanUp 	= (ImageButton) findViewById(R.id.imageRadioScanUp);
		imgBtn_radio_scanDown 	= (ImageButton) findViewById(R.id.imageRadioScanDown);

		if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L"))
		{
			imgBtn_radio_power		= (ImageButton) findViewById(R.id.imgBtn_radio_power);
		}

		Typeface verdanaBoldFont = Fonts.getVerdanaBoldFont(getAssets());
		
		txt_Radio1.setTypeface(verdanaBoldFont);
		txt_Radio2.setTypeface(verdanaBoldFont);
		txt_Radio3.setTypeface(verdanaBoldFont);
		txt_Radio4.setTypeface(verdanaBoldFont);
		txt_Radio5.setTypeface(verdanaBoldFont);
		txt_Radio6.setTypeface(verdanaBoldFont);
		txt_RadioMhz.setTypeface(verdanaBoldFont);
		txt_RadioRDS.setTypeface(verdanaBoldFont);
		edt_radioFrequency.setTypeface(verdanaBoldFont);
		
		txt_Radio1.setTextColor(Color.DKGRAY);
		txt_Radio2.setTextColor(Color.DKGRAY);
		txt_Radio3.setTextColor(Color.DKGRAY);
		txt_Radio4.setTextColor(Color.DKGRAY);
		txt_Radio5.setTextColor(Color.DKGRAY);
		txt_Radio6.setTextColor(Color.DKGRAY);
		txt_RadioMhz.setTextColor(Color.BLACK);
		edt_radioFrequency.setTextColor(Color.BLACK);
		
		// RDS text starts black when the service has RDS turned on, light grey otherwise, or when
		// there is no service.
		if(Service_Bluetooth.getInstance() != null && Service_Bluetooth.getInstance().setting_rdsEnabled)
		{
			txt_RadioRDS.setTextColor(Color.BLACK);
		}
		else
		{
			txt_RadioRDS.setTextColor(Color.LTGRAY);
		}

		// Everything starts disabled. Controls come back when a service reply re-enables them or
		// when onResume reads an active radio state.
		setButtonsEnabled(false);

		// Mode 0 is MODE_PRIVATE.
		rdsPreference 		= getSharedPreferences("RDS", 0);
		frequencyPreference = getSharedPreferences("FREQUENCY", 0);

		// A long press on a preset's label opens a type-8 MyAlert bound to that label, so it can
		// change the label's text.
		txt_Radio1.setOnLongClickListener(new onChannerListener(RADIO_CHANNEL_1));
		txt_Radio2.setOnLongClickListener(new onChannerListener(RADIO_CHANNEL_2));
		txt_Radio3.setOnLongClickListener(new onChannerListener(RADIO_CHANNEL_3));
		txt_Radio4.setOnLongClickListener(new onChannerListener(RADIO_CHANNEL_4));
		txt_Radio5.setOnLongClickListener(new onChannerListener(RADIO_CHANNEL_5));
		txt_Radio6.setOnLongClickListener(new onChannerListener(RADIO_CHANNEL_6));

		if (Service_Bluetooth.getInstance() != null)
		{
			// Resets the service's current frequency to "87.5" each time this screen is created.
			Service_Bluetooth.getInstance().radio_freq 	= String.valueOf(minFreq);
		}

		imgView_home.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The lock is released on the way out so a command still in progress does not keep
				// it held.
				finish();
				Service_Bluetooth.cmd_release();
			}
		});

		if (deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L"))
		{
			imgBtn_radio_power.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// When the lock is busy nothing happens, so the buttons the touch-down
					// disabled stay disabled. On success the toggle itself waits for the GET_INFO
					// reply, which knows the current power state.
					if (Service_Bluetooth.cmd_lockTry())
					{
						powerStateRequest = true;
						if (Service_Bluetooth.getInstance() != null)
						{
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_INFO, -1, "-1").sendToTarget();
						}
						setButtonsEnabled(false);
					}
				}
			});

			imgBtn_radio_power.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Only swaps the pressed and normal backgrounds; returning false lets the
					// click listener still fire.
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							setButtonsEnabled(false);
							imgBtn_radio_power.setBackgroundDrawable( getResources().getDrawable(R.drawable.button_radiopower_active) );
							break;
						case MotionEvent.ACTION_UP:
							imgBtn_radio_power.setBackgroundDrawable( getResources().getDrawable(R.drawable.button_radiopower) );
							break;
					}
					return false;
				}
			});
		}

		imgBtn_radio_scanBand.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the RDS label before taking the lock, so the label resets even when the
				// scan cannot start.
				if(radioIsActive == false)
					return;
				
				rdsText(getResources().getString(R.string.Radio_Rds_Default_Value));
				
				if(isFinishing())
				{
					return;
				}
					
				if(Service_Bluetooth.cmd_lockTry())
				{
					if (Service_Bluetooth.getInstance() != null)
					{
						// Screen rotation is turned off before the auto scan starts. The SCAN_AUTO
						// reply then runs ProgressRadioScan, and its SCAN_PROGRESS reply reloads
						// the presets.
						Graphics.disableRotation(Activity_Radio.this);
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_SCAN_AUTO, -1, "-1").sendToTarget();
					}
					setButtonsEnabled(false);
				}
			}
		});
		
		// Pressing disables every control and re-enables only this one, so its own click still
		// fires. Sliding off it re-enables everything.
		imgBtn_radio_scanBand.setOnTouchListener(new View.OnTouchListener()
		{
			// Holds the button's bounds in parent coordinates, captured at touch-down. Move events
			// report x and y relative to the view, so left and top are added before the test.
			// Example: bounds 100,50 to 180,90 and a move to x=90 gives 190, which is outside, so
			// the group is enabled again.
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				switch (ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio_scanBand.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
					break;
				
					case MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
					{
						setButtonsEnabled(true);
					}
				}
				return false;
			}
		});
		
		// Focusing the box selects all its text, so the first key typed replaces the old
		// frequency.
		edt_radioFrequency.setSelectAllOnFocus(true);
		edt_radioFrequency.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(radioIsActive == false)
					return;
				
				// A tap also selects all the text, which covers a tap on a box that already has
				// focus.
				edt_radioFrequency.setSelection(0, freqText().length());
			}
		});
		
		// Rejects typed characters that cannot lead to a frequency inside the FM band
		edt_radioFrequency.addTextChangedListener(new TextWatcher()
		{
			// freqText is called inside onTextChanged, which fires this watcher again. The flag
			// makes that nested call return at once instead of filtering a second time.
			private boolean freqValueIsProcessing = false;
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(freqValueIsProcessing)
					return;

				freqValueIsProcessing = true;
				// The whole field is re-checked on each change, with the rule chosen by its
				// length, so the filter assumes typing happens at the end of the text.
				String newFrequency 	= freqText();
				int length 				= newFrequency.length();

				switch(length)
				{
					case 1:  // . , 2 , 3 , 4 , 5 , 6 , 7 , 0
					{
						// Among digits and the dot, only a first character of 1, 8 or 9 survives,
						// because every value in 87.5 to 108 starts with one of those.
						if(newFrequency.equals(".") || newFrequency.equals("0") || newFrequency.equals("2") || newFrequency.equals("3") || newFrequency.equals("4") || newFrequency.equals("5") || newFrequency.equals("6") || newFrequency.equals("7"))
						{
							freqText("");
						}
						break;
					}
					case 2:
					{
						// Second-character rules: "1" must be followed by 0 (100 to 108), "8" by
						// 7, 8 or 9, and "9." is cut back to "9". Example: "12" becomes "1". Each
						// rule tests the original text, so only one of them matches.
						if(newFrequency.charAt(0) == '1' && newFrequency.charAt(1) != '0')
						{
							freqText("1");
							edt_radioFrequency.setSelection(1, 1);
						}

						if(newFrequency.charAt(0) == '8' && (newFrequency.charAt(1) != '7' && newFrequency.charAt(1) != '8' && newFrequency.charAt(1) != '9'))
						{
							freqText("8");
							edt_radioFrequency.setSelection(1, 1);
						}

						if(newFrequency.charAt(0) == '9' && newFrequency.charAt(1) == '.')
						{
							freqText("9");
							edt_radioFrequency.setSelection(1, 1);
						}
						break;
					}
					case 3:
					{
						// "1" values allow only 100 to 108 here, so "109" and "10." go back to
						// "10". An 8x or 9x value needs a dot as its third character, so "875"
						// becomes "87".
						if(newFrequency.charAt(0) == '1' && (newFrequency.charAt(2) == '9' || newFrequency.charAt(2) == '.'))
						{
							freqText("10");
							edt_radioFrequency.setSelection(2, 2);
						}

						if((newFrequency.charAt(0) == '8' || newFrequency.charAt(0) == '9') && newFrequency.charAt(2) != '.')
						{
							freqText(newFrequency.substring(0, 2));
							edt_radioFrequency.setSelection(2, 2);
						}
						break;
					}
					case 4:
					{
						// A three-digit value must be followed by a dot, so "1001" becomes "100".
						// "87." followed by 0 to 4 would fall below 87.5, so "87.3" goes back to
						// "87.".
						if(newFrequency.charAt(0) == '1' && newFrequency.charAt(3) != '.')
						{
							freqText(newFrequency.substring(0, 3));
							edt_radioFrequency.setSelection(3, 3);
						}

						boolean startsWith87 = false;
						if(newFrequency.charAt(0) == '8' && newFrequency.charAt(1) == '7')
						{
							startsWith87 = true;
						}
						boolean decimalBelow5 = false;
						if(newFrequency.charAt(3) == '0' || newFrequency.charAt(3) == '1' || newFrequency.charAt(3) == '2' || newFrequency.charAt(3) == '3' || newFrequency.charAt(3) == '4')
						{
							decimalBelow5 = true;
						}

						if(startsWith87 && decimalBelow5) // below 87.5
						{
							freqText(newFrequency.substring(0, 3));
							edt_radioFrequency.setSelection(3, 3);
						}
						break;
					}
					case 5:
					{
						// For 8x.x values the fifth character is the second decimal and must be 0
						// or 5, so "87.53" becomes "87.5". For "1?8." the only first decimal kept
						// is 0, so "108.5" becomes "108.", which keeps 108.0 as the top.
						if((newFrequency.charAt(0) == '8' || newFrequency.charAt(0) == '9') && (newFrequency.charAt(4) != '5' && newFrequency.charAt(4) != '0'))
						{
							freqText(newFrequency.substring(0, 4));
							edt_radioFrequency.setSelection(4, 4);
						}

						if(newFrequency.charAt(0) == '1' && newFrequency.charAt(2) == '8' && newFrequency.charAt(4) != '0')
						{
							freqText(newFrequency.substring(0, 4));
							edt_radioFrequency.setSelection(4, 4);
						}
					    break;
					}
					case 6:
					{
						// An 8x or 9x value has at most five characters ("99.95"), so a sixth is
						// always dropped. For 1xx values the second decimal must be 0 or 5, e.g.
						// "101.23" becomes "101.2", and after "108." only "0" is kept.
						if(newFrequency.charAt(0) == '8' || newFrequency.charAt(0) == '9')
						{
							freqText(newFrequency.substring(0, 5));
							edt_radioFrequency.setSelection(5, 5);
						}

						if(newFrequency.charAt(0) == '1' && newFrequency.charAt(5) != '5' && newFrequency.charAt(5) != '0')
						{
							freqText(newFrequency.substring(0, 5));
							edt_radioFrequency.setSelection(5, 5);
						}

						if(newFrequency.charAt(0) == '1' && newFrequency.charAt(2) == '8' && newFrequency.charAt(5) != '0')
						{
							freqText(newFrequency.substring(0, 5));
							edt_radioFrequency.setSelection(5, 5);
						}
						break;
					}
				}
				// Cleared only after every nested freqText call has returned, so those calls are
				// skipped while it is up.
				freqValueIsProcessing = false;
			}
		});
		
		edt_radioFrequency.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the keyboard's Done action sends a frequency. The listener returns true for
				// every action, so each editor action is reported as handled.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					rdsText(getResources().getString(R.string.Radio_Rds_Default_Value));
					
					// An empty box becomes "87.5", so the parse below always gets text.
					if(freqText().equals(""))
					{
						freqText(String.valueOf(minFreq));
					}

					String 	 freqNumber  = freqText();
					Float    freqFloat  = Float.parseFloat(freqNumber);
					// The value actually sent to the service; it starts as the typed text and is
					// replaced by the nearer band edge when out of range.
					String   veriffreq  = new String(freqNumber);
					
					// Both bounds are strict, but the edges themselves fail neither inner test, so
					// "87.5" and "108.0" are sent as typed. Example: "87" passes the watcher,
					// parses to 87 < 87.5, so the box shows lastValueFreq and "87.5" is sent.
					if(!(minFreq < freqFloat && freqFloat < MaxFreq)) // controllo sui bordi
					{
						if(freqFloat < minFreq) // imposto la mia freq alla min
						{
							freqText(lastValueFreq);
							veriffreq = String.valueOf(minFreq);
						}
						else if(freqFloat > MaxFreq) // imposto la mia freq alla max
						{
							freqText(lastValueFreq);
							veriffreq = String.valueOf(MaxFreq);
						}
					}
					
					// When the lock is busy nothing is sent, but the keyboard is still hidden
					// below.
					if(Service_Bluetooth.cmd_lockTry())
					{
						setButtonsEnabled(false);
						if(Service_Bluetooth.getInstance() != null)
						{
							// The BT_STATE_RADIO_SET_FROM_EDIT_BOX reply copies the box text into
							// radio_freq and then asks for GET_INFO.
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_SET_FROM_EDIT_BOX, -1, veriffreq).sendToTarget();
						}
					}
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( edt_radioFrequency.getWindowToken(), 0);
				}
				
				// Runs for every editor action, not just Done.
				edt_radioFrequency.setSelectAllOnFocus(true);
				return true;
			}
		});
		
		imgBtn_radio_scanUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(radioIsActive == false)
					return;
				
				// This click does not disable the group itself; the ACTION_DOWN handler below has
				// already disabled every button except this one.
				if(Service_Bluetooth.cmd_lockTry())
				{
					if(Service_Bluetooth.getInstance() != null)
					{
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_SCAN_UP, -1, "-1").sendToTarget();
					}
					rdsText(getResources().getString(R.string.Radio_Rds_Default_Value));
				}
			}
		});
		
		imgBtn_radio_scanUp.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				// The same press-and-slide handling as the scan-band button, written with if tests
				// instead of a switch.
				if(ev.getAction() == MotionEvent.ACTION_DOWN)
				{
					setButtonsEnabled(false);
					imgBtn_radio_scanUp.setEnabled(true);
					rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
				}

				if(ev.getAction() == android.view.MotionEvent.ACTION_MOVE)
				{
					if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
					{
						setButtonsEnabled(true);
					}
				}
				return false;
			}
		});
		
		imgBtn_radio_scanDown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(radioIsActive == false)
					return;
				
				if(Service_Bluetooth.cmd_lockTry())
				{
					if(Service_Bluetooth.getInstance() != null)
					{
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_SCAN_DOWN, -1, "-1").sendToTarget();
					}
					rdsText(getResources().getString(R.string.Radio_Rds_Default_Value));
				}
			}
		});
		
		imgBtn_radio_scanDown.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				if(ev.getAction() == MotionEvent.ACTION_DOWN)
				{
					setButtonsEnabled(false);
					imgBtn_radio_scanDown.setEnabled(true);
					rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
				}

				if(ev.getAction() == android.view.MotionEvent.ACTION_MOVE)
				{
					if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
					{
						setButtonsEnabled(true);
					}
				}
				return false;
			}
		});
		
		// For each preset, a click tunes to the stored slot, a long press opens the delete dialog
		// and the touch listener uses the shared press-and-slide handling.
		imgBtn_radio1.setOnClickListener(new onButtonClickListener(RADIO_CHANNEL_1));
		imgBtn_radio1.setOnLongClickListener(new onButtonLongClickListener(RADIO_CHANNEL_1));
		imgBtn_radio1.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio1.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
					break;

					case android.view.MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
						{
							setButtonsEnabled(true);
						}
				}
				return false;
			}
		});
		
		imgBtn_radio2.setOnClickListener(new onButtonClickListener(RADIO_CHANNEL_2));
		imgBtn_radio2.setOnLongClickListener(new onButtonLongClickListener(RADIO_CHANNEL_2));
		imgBtn_radio2.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				// Unlike the other presets, any action other than down or move returns here. Down
				// also reaches the bounds test below, but a touch-down point lies inside the
				// button, so it changes nothing.
				switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio2.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
					break;

					case android.view.MotionEvent.ACTION_MOVE:
					break;

					default:
						return false;
				}

				if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
				{
					setButtonsEnabled(true);
				}
				return false;
			}
		});
		
		imgBtn_radio3.setOnClickListener(new onButtonClickListener(RADIO_CHANNEL_3));
		imgBtn_radio3.setOnLongClickListener(new onButtonLongClickListener(RADIO_CHANNEL_3));
		imgBtn_radio3.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio3.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
				    break;

					case android.view.MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
						{
							setButtonsEnabled(true);
						}
				}
				return false;
			}
		});
		
		imgBtn_radio4.setOnClickListener(new onButtonClickListener(RADIO_CHANNEL_4));
		imgBtn_radio4.setOnLongClickListener(new onButtonLongClickListener(RADIO_CHANNEL_4));
		imgBtn_radio4.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio4.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
					break;

					case android.view.MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
						{
							setButtonsEnabled(true);
						}
				}
				return false;
			}
		});
		
		imgBtn_radio5.setOnClickListener(new onButtonClickListener(RADIO_CHANNEL_5));
		imgBtn_radio5.setOnLongClickListener(new onButtonLongClickListener(RADIO_CHANNEL_5));
		imgBtn_radio5.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio5.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
				    break;

					case android.view.MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
						{
							setButtonsEnabled(true);
						}
				}
				return false;
			}
		});
		
		imgBtn_radio6.setOnClickListener(new onButtonClickListener(RADIO_CHANNEL_6));
		imgBtn_radio6.setOnLongClickListener(new onButtonLongClickListener(RADIO_CHANNEL_6));
		imgBtn_radio6.setOnTouchListener(new View.OnTouchListener()
		{
			private Rect rect = null;
			@Override
			public boolean onTouch(View vi, MotionEvent ev)
			{
				if(radioIsActive == false)
					return false;
				
				switch(ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setButtonsEnabled(false);
						imgBtn_radio6.setEnabled(true);
						rect = new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom());
				    break;

					case android.view.MotionEvent.ACTION_MOVE:
						if(rect != null && !rect.contains(vi.getLeft() + (int) ev.getX(), vi.getTop() + (int) ev.getY()))
						{
							setButtonsEnabled(true);
						}
				}
				return false;
			}
		});
		// The anonymous Handler below can only read final locals, so the family string is copied
		// into one.
		final String deviceFamily2 = deviceFamily;

		// Handles only messages tagged ServiceBluetooth_Id. arg1 carries the reply state and arg2
		// the result, where 1 means success. The lock taken by the control that started a chain
		// stays held through every success step; a failed step, a DATA_FLOW reply or the final
		// GET_INFO branches release it.
		mHandler = new Handler()
		{
		    public void handleMessage(Message msg)
		    {
		    	if(msg.what != Service_Bluetooth.ServiceBluetooth_Id)
		    		return;
		    	
		    	Integer  command 	= msg.arg1;
		    	Integer  result 	= msg.arg2;
				// Read before the command is checked, so every message sent to this handler needs
				// a non-null obj.
				String   ret 		= msg.obj.toString();
		    	Drawable batIcon 	= null;

		    	if(command==null)
		    		return;

				small:
				switch(command)
				{
					case Service_Bluetooth.BT_STATE_MENU_SET_RADIOFM:
					{
						// On success the service's currentMenu is set, and after a 500 ms pause
						// the presets are requested. Their reply then asks for GET_INFO.
						if(result == 1)
						{
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().currentMenu = Nolan.NOLAN_COMMAND_MENU_SET_RADIOFM[1];
							}
							
							try{Thread.sleep(500);}catch(InterruptedException e){}
							
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_MEMORY, -1, "-1").sendToTarget();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						
						break;
					}

					case Service_Bluetooth.BT_STATE_RADIO_SCAN_AUTO:
					{
						if(result == 1)
						{
							// Starts the scan progress display, passing it this screen and 24. The
							// lock is not released here; the chain continues when SCAN_PROGRESS
							// arrives.
							if(ProgressRadioScan.getInstance(Activity_Radio.this, 24) != null)
							{
								ProgressRadioScan.getInstance(Activity_Radio.this, 24).run();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}

					// Tuning replies share one path: a 600 ms pause, then GET_INFO so the box and
					// the button states match the device.
					case Service_Bluetooth.BT_STATE_RADIO_SCAN_UP:
					case Service_Bluetooth.BT_STATE_RADIO_SCAN_DOWN:
					case Service_Bluetooth.BT_STATE_RADIO_SET_FREQ:
					{
						if(result == 1)
						{
							try{Thread.sleep(600);}catch(InterruptedException e){}
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_INFO, -1, "-1").sendToTarget();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}

					case Service_Bluetooth.BT_STATE_RADIO_SET_FROM_EDIT_BOX:
					{
						if(result == 1)
						{
							if(Service_Bluetooth.getInstance() != null)
							{
								// Stores the box's text, not the value that was sent, as the
								// service's current frequency.
								Service_Bluetooth.getInstance().radio_freq = freqText();
							}
							
							try{Thread.sleep(600);}catch(InterruptedException e){}
							
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_INFO, -1, "-1").sendToTarget();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}

					// A saved channel changes the device's memory, so the presets are read again,
					// and their reply triggers GET_INFO.
					case Service_Bluetooth.BT_STATE_RADIO_SAVE_CH:
					{
						if(result == 1)
						{
							try{Thread.sleep(600);}catch(InterruptedException e){}
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_MEMORY, -1, "-1").sendToTarget();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}

					case Service_Bluetooth.BT_STATE_RADIO_SET_CH:
					{
						if(result == 1)
						{
							try{Thread.sleep(600);}catch(InterruptedException e){}
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_INFO, -1, "-1").sendToTarget();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						// Set after a channel change whether it succeeded or failed.
						if(Service_Bluetooth.getInstance() != null)
						{
							Service_Bluetooth.getInstance().writedRdsOnce = true;
						}
						break;
					}

					case Service_Bluetooth.BT_STATE_RADIO_GET_MEMORY:
					{
						if(result == 1)
						{
							// The labels are rebuilt from the freshly decoded memory before the
							// frequency and power state are requested.
							refreshRadioChannelOnDisplay(Activity_Radio.this);
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_INFO, -1, "-1").sendToTarget();
							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}

					case Service_Bluetooth.BT_STATE_BATTERY_LEVEL:
					{
						if(result == 1)
						{
							// Uses the static mContext set in onResume.
							batIcon =  Battery.getBatteryDrawable(mContext);
							imgView_battery_level.setImageDrawable(batIcon);
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}


					case Service_Bluetooth.BT_STATE_RADIO_RDS:
					{
						if(result==1)
						{
							rdsText(ret);
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}
						break;
					}


					// Ends a chain: buttons come back and the lock is released whatever arg2
					// reports.
					case Service_Bluetooth.BT_STATE_RADIO_DATA_FLOW_ON:
					case Service_Bluetooth.BT_STATE_RADIO_DATA_FLOW_OFF:
					{
						setButtonsEnabled(true);
						Service_Bluetooth.cmd_release();
						break small;
					}

					case Service_Bluetooth.BT_STATE_RADIO_SCAN_PROGRESS:
					{
						// Has no failure branch, so on a failed result the buttons and lock stay
						// as they are. On success the presets are reloaded after the auto scan.
						if(result == 1 && Service_Bluetooth.getInstance() != null)
						{
							Service_Bluetooth.getInstance().writedRdsOnce = true;
							Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_MEMORY, -1, "-1").sendToTarget();
						}
						break;
					}

					// The hub of every chain. The box shows radio_freq and the controls follow
					// radio_isActive. A pending power request then sends TURNON or TURNOFF.
					// Otherwise an active radio on the four families starts DATA_FLOW_ON, whose
					// reply releases the lock. An inactive radio releases the lock.
					case Service_Bluetooth.BT_STATE_RADIO_GET_INFO:
					{
						if(result == 1)
						{
							// A missing service leaves the switch here and skips the family step
							// below.
							if(Service_Bluetooth.getInstance() == null)
								break;

							freqText(Service_Bluetooth.getInstance().radio_freq);

							if(Service_Bluetooth.getInstance().radio_isActive)
							{
								setButtonsEnabled(true);
								setButtonsImageEnabled(true);
							}
							else
							{
								setButtonsEnabled(false);
								setButtonsImageEnabled(false);
							}

							if(powerStateRequest)
							{
								powerStateRequest = false;
								if(Service_Bluetooth.getInstance().radio_isActive)
								{
									Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_TURNOFF, -1, "-1").sendToTarget();
								}
								else
								{
									Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_TURNON, -1, "-1").sendToTarget();
								}
							}
							else
							{
								if(Service_Bluetooth.getInstance().radio_isActive)
								{
									if(deviceFamily2.equals("M5") || deviceFamily2.equals("B5") || deviceFamily2.equals("X5") || deviceFamily2.equals("B5L") )
									{
										Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_DATA_FLOW_ON, -1, "-1").sendToTarget();
									}
									else
									{
										setButtonsEnabled(true);
										Service_Bluetooth.cmd_release();
									}
								}
								else
								{
									Service_Bluetooth.cmd_release();
								}

							}
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}

						// Families outside the four get the buttons back and the lock released
						// after every GET_INFO reply, even when a branch above already did so. The
						// four families leave that to the branches above or to the data-flow
						// reply.
						if(deviceFamily2.equals("M5") || deviceFamily2.equals("B5") || deviceFamily2.equals("X5") || deviceFamily2.equals("B5L") )
						{
						}
						else
						{
							setButtonsEnabled(true);
							Service_Bluetooth.cmd_release();
						}

						break;
					}

					// The local flag and the controls follow the inverse of the service's
					// radio_isActive as read at this moment. The GET_INFO sent after the pause
					// then refreshes the state, and because powerStateRequest is already cleared,
					// that reply ends the chain.
					case Service_Bluetooth.BT_STATE_RADIO_TURNON:
					case Service_Bluetooth.BT_STATE_RADIO_TURNOFF:
					{
						if(result==1 && Service_Bluetooth.getInstance() != null)
						{
							if(Service_Bluetooth.getInstance().radio_isActive == false)
							{
								radioIsActive = !Service_Bluetooth.getInstance().radio_isActive;
								setButtonsImageEnabled(true);
								setButtonsEnabled(true);
							}
							else
							{
								radioIsActive = !Service_Bluetooth.getInstance().radio_isActive;
								setButtonsImageEnabled(false);
								setButtonsEnabled(false);
							}

							try{Thread.sleep(600);}catch(InterruptedException e){}
							if(Service_Bluetooth.getInstance() != null)
							{
								Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_INFO, -1, "-1").sendToTarget();
							}
						}
						break;
					}

					default:
						break;
			}
		    }
		};
	}
	//*******************************************************************************************************
	/**
	 * Window control
	 */
	protected void onResume()
	{
		super.onResume();
		// getInstance returns null until the first resume.
		mContext = this;
		if(Service_Bluetooth.getInstance() != null)
		{
			// The footer logo and the battery icon are refreshed on each resume.
			imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext, Service_Bluetooth.getInstance().device_family()));
		}
		imgView_battery_level.setImageDrawable(Battery.getBatteryDrawable(mContext));
		
		if(Service_Bluetooth.getInstance() != null)
		{
			// Tells the service that the app is in front and that the radio screen is the
			// foreground activity.
			Service_Bluetooth.getInstance().appIsForeground = true;
			Service_Bluetooth.getInstance().foregroundActivity = Service_Bluetooth.Radio_Id;
			
			String deviceFamily = Service_Bluetooth.getInstance().device_family();
			if(deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L") )
			{
				
				if(Service_Bluetooth.getInstance() != null)
				{
					// For the four families, a free lock starts the memory, info and data-flow
					// chain. The controls are set right away from the service's cached state
					// rather than waiting for the reply.
					if(Service_Bluetooth.cmd_lockTry())
					{
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_GET_MEMORY, -1, "-1").sendToTarget();
					}
				}
				
				radioIsActive = Service_Bluetooth.getInstance().radio_isActive;
				
				if(Service_Bluetooth.getInstance().radio_isActive == true)
				{
					setButtonsEnabled(true);
					setButtonsImageEnabled(true);
				}
				else
				{
					setButtonsEnabled(false);
					setButtonsImageEnabled(false);
				}
				
			}
			else
			{
				// Other families have no power control, so the radio is treated as active. The
				// service is asked to switch the device menu to FM radio, and the MENU_SET_RADIOFM
				// reply starts the memory chain.
				radioIsActive = true; 
				if(Service_Bluetooth.cmd_lockTry())
				{
					Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_MENU_SET_RADIOFM, -1, "-1").sendToTarget();
				}
			}
				
			if(Service_Bluetooth.getInstance() != null)
			{
				Service_Bluetooth.getInstance().writedRdsOnce = true;
			}
			try{Thread.sleep(0);}catch(InterruptedException e){}
		}
		else
		{
			// With no service the screen cannot work. The not-connected message goes to the main
			// activity's handler when one exists, or to a new Activity_End in its own task, and
			// this screen closes.
			if(Activity_Main.getInstance()!=null)
			{
		    	Handler handler = Activity_Main.getInstance().getHandler();
     			if(handler!=null)
     			{
     				handler.obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_CONNECTION, 0, getString(R.string.End_Explain_Message_Not_Connect)).sendToTarget();
     			}
			}
			else
			{
				Intent end = new Intent(this, Activity_End.class);
				end.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				end.putExtra("message", getString(R.string.End_Explain_Message_Not_Connect));
				startActivity(end);
			}
			finish();
		}
	}
	public void onPause()
	{
		super.onPause();
		
		Service_Bluetooth r = Service_Bluetooth.getInstance();
		if(r!=null)
		{
			String deviceFamily = Service_Bluetooth.getInstance().device_family();
			// The four families stop the radio data flow on leaving the screen. This message is
			// posted without taking the command lock.
			if(deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L") )
			{
				r.getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_DATA_FLOW_OFF, -1, "-1").sendToTarget();
			}
		}
		if(Service_Bluetooth.getInstance() != null)
		{
			Service_Bluetooth.getInstance().appIsForeground = false;
		}
		// Passing 0 for both animations turns off the exit transition.
		overridePendingTransition(0,0);
	}
	protected void onDestroy()
	{
		mContext = null;
		super.onDestroy();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Only the first back press, with repeat count 0, is handled: it closes the screen and
	    // releases the lock. Repeats go to the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	    {
	        finish();
	        Service_Bluetooth.cmd_release();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	//*******************************************************************************************************
	/**
	 * CLASS BUTTONS
	 */
    class onButtonClickListener implements View.OnClickListener
    {
        private int source;

        onButtonClickListener(int radioChannel)
        {
            source = radioChannel-1;
        }

        @Override
        public void onClick(View v)
        {
        	if(Service_Bluetooth.getInstance() != null)
        	{
        		
        		// While the radio is inactive the touch listener does nothing, so no buttons were
        		// disabled and none need re-enabling.
        		if(radioIsActive == false)
        			return;

        		// An empty memory slot, or a busy command lock, sends nothing and gives back the
        		// buttons that the touch disabled.
        		if(!Service_Bluetooth.getInstance().radio_freqMemDecoded[source].equals("")
        				&& Service_Bluetooth.cmd_lockTry())
        		{
        			setButtonsEnabled(false);
        			Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_SET_CH, -1, String.valueOf(source)).sendToTarget();
        			rdsText(getResources().getString(R.string.Radio_Rds_Default_Value));
        		}
        		else
        			setButtonsEnabled(true);
        	}
        }
    }
    
    /**
     * Opens a type-2 MyAlert to delete a preset, given the one-based channel, the current
     * frequency and the RDS text. The dialog opens only when the lock is free. Returning true
     * consumes the long press, so no click follows.
     */
    class onButtonLongClickListener implements View.OnLongClickListener
    {
        private int source;

        onButtonLongClickListener(int radioChannel)
        {
            source = radioChannel;

        }
        
	    @Override
	    public boolean onLongClick(View v)
	    {
      		if(radioIsActive == false)
      			return false;
        	
	    	if(isFinishing())
	    		return true;
	    	
    		if(Service_Bluetooth.cmd_lockTry())
    		{
            	MyAlert.getInstance(Activity_Radio.this, getString(R.string.Radio_Popup_Delete_Channel), 2);
            	MyAlert.setSource(source, freqText(), rdsText());
            	MyAlert.show();
    		}
    		return true;
	    }
    }
    
    /**
     * Unlike the delete dialog, this one opens without taking the command lock. It returns false
     * in every case, so the long press is not consumed.
     */
    class onChannerListener implements View.OnLongClickListener
    {
        private int source;

        onChannerListener(int radioChannel)
        {
            source = radioChannel;
        }
        
	    @Override
	    public boolean onLongClick(View v)
	    {
	    	if(radioIsActive == false)
      			return false;
	    	
	    	if(isFinishing())
	    		return false;

    		MyAlert.getInstance(Activity_Radio.this,"",8);
    		MyAlert.setSource(source, "", "");
    		MyAlert.setTextViewRds((TextView) v);
    		MyAlert.show();
	    	
    		return false;
	    }
    }
	//*******************************************************************************************************
    /**
     * Check frequency
     */
    public void refreshRadioChannelOnDisplay(Context context)
    {
    	// checkNewFrequency decides, slot by slot, whether each label shows a frequency or a
    	// stored label.
    	String[] decoded = checkNewFrequency(frequencyPreference, rdsPreference);
    	txt_Radio1.setText(decoded[0]);
    	txt_Radio2.setText(decoded[1]);
    	txt_Radio3.setText(decoded[2]);
    	txt_Radio4.setText(decoded[3]);
    	txt_Radio5.setText(decoded[4]);
    	txt_Radio6.setText(decoded[5]);
    }
    /**
     * For each slot 0 to 5: a frequency that differs from the stored one is saved, its RDS label
     * is emptied and the frequency is shown. An unchanged frequency shows its stored label, or the
     * frequency when that label is empty. Example: slot "0" stored "98.5" and the service now
     * reports "101.0", so "101.0" is stored and shown. With no service the array stays all null.
     */
    private static String[] checkNewFrequency(SharedPreferences frequencyPreference, SharedPreferences rdsPreference)
	{
        SharedPreferences.Editor editorFreq = frequencyPreference.edit();
       	SharedPreferences.Editor editorRds 	= rdsPreference.edit();
        String[] formattedFrequency = new String[6];
    	if(Service_Bluetooth.getInstance() != null)
    	{
	        for(int i=0; i<6; i++)
	        {
		        String oldFrequency = frequencyPreference.getString(String.valueOf(i), "");
		        if(!Service_Bluetooth.getInstance().radio_freqMemDecoded[i].equals(oldFrequency))
		        {
		            editorFreq.putString(String.valueOf(i), Service_Bluetooth.getInstance().radio_freqMemDecoded[i]);
			        editorRds.putString (String.valueOf(i), "");
	            	formattedFrequency[i] = Service_Bluetooth.getInstance().radio_freqMemDecoded[i];
		        }
		        else
		        {
		        	if(rdsPreference.getString(String.valueOf(i), "").equals(""))
		        	{
		        		formattedFrequency[i] = Service_Bluetooth.getInstance().radio_freqMemDecoded[i];
		        	}
		        	else
		        	{
		        		formattedFrequency[i] = rdsPreference.getString(String.valueOf(i), "");
		        	}
		        }
	        }
    	}
        // commit writes synchronously, even when the loop changed nothing.
        editorFreq.commit();
    	editorRds.commit();
    	return formattedFrequency;
	}
	//*******************************************************************************************************
    /**
     * Set Enabled
     */
    private void setButtonsEnabled(boolean enabled)
	{
		imgBtn_radio_scanBand.setEnabled(enabled);
		imgBtn_radio_scanUp.setEnabled(enabled);
		imgBtn_radio_scanDown.setEnabled(enabled);
		imgBtn_radio1.setEnabled(enabled);
		imgBtn_radio2.setEnabled(enabled);
		imgBtn_radio3.setEnabled(enabled);
		imgBtn_radio4.setEnabled(enabled);
		imgBtn_radio5.setEnabled(enabled);
		imgBtn_radio6.setEnabled(enabled);
	}
    private void setButtonsImageEnabled(boolean enabled)
    {
		// Greying only happens for the four families. Any exception, such as a missing service
		// instance, is swallowed and leaves the colours unchanged.
		if(enabled == false)
		{
			try {
				String deviceFamily = Service_Bluetooth.getInstance().device_family();
				if(deviceFamily.equals("M5") || deviceFamily.equals("B5") || deviceFamily.equals("X5") || deviceFamily.equals("B5L")) {
					edt_radioFrequency.setTextColor(Color.GRAY);
					txt_RadioRDS.setTextColor(Color.GRAY);
					txt_RadioMhz.setTextColor(Color.GRAY);
					txt_Radio1.setTextColor(Color.GRAY);
					txt_Radio2.setTextColor(Color.GRAY);
					txt_Radio3.setTextColor(Color.GRAY);
					txt_Radio4.setTextColor(Color.GRAY);
					txt_Radio5.setTextColor(Color.GRAY);
					txt_Radio6.setTextColor(Color.GRAY);
					// 100 of 255 makes the buttons look dimmed; the enabled branch restores 255
					// for every family.
					imgBtn_radio1.setAlpha(100);
					imgBtn_radio2.setAlpha(100);
					imgBtn_radio3.setAlpha(100);
					imgBtn_radio4.setAlpha(100);
					imgBtn_radio5.setAlpha(100);
					imgBtn_radio6.setAlpha(100);
					imgBtn_radio_scanBand.setAlpha(100);
					imgBtn_radio_scanDown.setAlpha(100);
					imgBtn_radio_scanUp.setAlpha(100);
				}
			} catch (Exception e) {}
		}
    	else
		{
    		edt_radioFrequency.setTextColor(Color.BLACK);
    		txt_RadioRDS.setTextColor(Color.BLACK);
			txt_RadioMhz.setTextColor(Color.BLACK);
			txt_Radio1.setTextColor(Color.DKGRAY);
			txt_Radio2.setTextColor(Color.DKGRAY);
			txt_Radio3.setTextColor(Color.DKGRAY);
			txt_Radio4.setTextColor(Color.DKGRAY);
			txt_Radio5.setTextColor(Color.DKGRAY);
			txt_Radio6.setTextColor(Color.DKGRAY);
    		imgBtn_radio1.setAlpha(255);
			imgBtn_radio2.setAlpha(255);
			imgBtn_radio3.setAlpha(255);
			imgBtn_radio4.setAlpha(255);
			imgBtn_radio5.setAlpha(255);
			imgBtn_radio6.setAlpha(255);
    		imgBtn_radio_scanBand.setAlpha(255);
			imgBtn_radio_scanDown.setAlpha(255);
			imgBtn_radio_scanUp.setAlpha(255);
		}
    }
    //*******************************************************************************************************
    /**
     * get Instance
     */
    public static Activity_Radio getInstance()
    {
    	return mContext;
    }
    
    /**
     * The handler the service posts replies to; null until onCreate has finished.
     */
    public Handler getHandler() 
    {
        return mHandler;
    }    
}
