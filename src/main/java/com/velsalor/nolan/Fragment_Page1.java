/*
 * Settings page that lets the user pick one volume or sensitivity item, set its level with a
 * slider, and switch four option boxes, sending each change to the Bluetooth service as a chain of
 * numbered commands. onCreateView builds the controls, greys out those the connected device family
 * or firmware does not offer, and fills them from the service's stored settings. Each slider
 * release or box change takes the service's command lock, disables the other boxes and sends the
 * first command of a chain. The device's replies arrive at mHandlerPage1, which either sends the
 * chain's next step or refreshes the control from the service, releases the lock and re-enables
 * the boxes. The selected item and the value being sent live in static fields of
 * Fragment_Container, so they carry over from the listeners to the reply handler.
 */
package com.velsalor.nolan;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsalor.graphics.Fonts;
import com.velsalor.graphics.MyAlert;

public class Fragment_Page1 extends Fragment {

	/**
	 * Its background picture is swapped together with the slider's maximum, so the scale drawn
	 * always matches the slider's range.
	 */
	private ImageButton imgBtn_scale;
	private SeekBar seekBar_Volume;
	
	/**
	 * Its children are reached by index in the radio listener, so the order of views in the layout
	 * must match the _ITEM constants below.
	 */
	private RadioGroup radioGroup1;
	private RadioButton
		radio0FM,
		radio1A2DP,
		radio2MicPhoneSensitivity,
		radio3MicInterSensitivity,
		radio4BTVolumeAudio,
		radBtn_RadioSearchSensitivity;

	private TextView 
		txt_setting_sensitivy,
		txt_setting_volume,
		txt_setting_options;
	
	private CheckBox 
		checkBox_RDS,
		checkBox_Mono,
		checkBox_Single,
		checkBox_B2b;
	
    /**
     * Set anew in each onCreateView, so replies always go to the controls of the most recently
     * created view.
     */
    public static Handler mHandlerPage1;
    
    /**
     * Values stored in Fragment_Container.currentRadioItemSelected; they index
     * setting_volumesDecoded and choose the first command sent from the slider.
     */
    private static final int
    	POSITION_FM = 0,
    	POSITION_A2DP = 1,
    	POSITION_MICPHONE = 2,
    	POSITION_MICINTERPHONE = 3,
    	POSITION_BLUETOOTH_AUDIO = 4,
    	POSITION_SEARCHSENSITIVITY = 5;
    
    /**
     * Child indexes inside radioGroup1: 0, 4 and 5 are the titles and the separator, the rest are
     * the radio buttons in layout order.
     */
    private static final int
    	TITLE_1_ITEM = 0,
    	BLUETOOTH_AUDIO_VOLUME_ITEM = 1,
    	A2DP_VOLUME_ITEM = 2,
    	RADIO_VOLUME_ITEM = 3,
    	BAR_1_ITEM = 4,
    	TITLE_2_ITEM = 5,
    	MIC_INTERPHONE_SENSITIVITY_ITEM = 6,
    	MIC_PHONE_SENSITIVITY_ITEM = 7,
    	RADIO_SEARCH_SENSITIVITY_ITEM = 8;
    
    /**
     * Opacity passed to Utility.setAlphaForView for every control greyed out below.
     */
    private static final float ALPHA_VALUE = 0.5f;
    
    /**
     * Creation Callback
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container the fragment shows no view, and none of the controls or the
        // reply handler are set up.
        if (container == null) {
        	return null;
        }
        
        // Used only to load the fonts below.
        AssetManager assetManager = getActivity().getAssets();
        
        View v = inflater.inflate(R.layout.page1, container, false);
        
        imgBtn_scale = (ImageButton) v.findViewById(R.id.settingScale);
        seekBar_Volume = (SeekBar) v.findViewById(R.id.seekBar_Volume);
	    
        // Eight-step scale with maximum 7 matches the Bluetooth audio item, which is made the
        // selected item at the end of this method.
        imgBtn_scale.setBackgroundResource(R.drawable.scala_eight);
        seekBar_Volume.setMax(7);

	    radioGroup1 = (RadioGroup) v.findViewById(R.id.radioGroupSettings);
	    
	    radio0FM = (RadioButton) v.findViewById(R.id.radio0FM);
	    radio1A2DP = (RadioButton) v.findViewById(R.id.radio1A2DP);
	    radio2MicPhoneSensitivity = (RadioButton) v.findViewById(R.id.radio2MicPhoneSens);
	    radio3MicInterSensitivity = (RadioButton) v.findViewById(R.id.radio3MicInterSensi);
	    radio4BTVolumeAudio = (RadioButton) v.findViewById(R.id.radio4BTVlumeAudio);
	    radBtn_RadioSearchSensitivity = (RadioButton) v.findViewById(R.id.radioRadioSearchSensitivity);
	    
	    txt_setting_sensitivy = (TextView) v.findViewById(R.id.txt_setting_sensitivy);
	    txt_setting_volume    = (TextView) v.findViewById(R.id.txt_setting_volume);
	    txt_setting_options   = (TextView) v.findViewById(R.id.txt_setting_options);
			
	    checkBox_RDS          = (CheckBox) v.findViewById(R.id.checkBox_RDS);
	    checkBox_Mono         = (CheckBox) v.findViewById(R.id.checkBox_Mono);
	    checkBox_Single       = (CheckBox) v.findViewById(R.id.checkBox_Single);
	    checkBox_B2b          = (CheckBox) v.findViewById(R.id.checkBox_B2b);

	    radio0FM.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    radio1A2DP.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    radio2MicPhoneSensitivity.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    radio3MicInterSensitivity.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    radio4BTVolumeAudio.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    radBtn_RadioSearchSensitivity.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    
	    txt_setting_sensitivy.setTypeface(Fonts.getGood_TimesFont(assetManager));
	    txt_setting_volume.setTypeface(Fonts.getGood_TimesFont(assetManager));
	    txt_setting_options.setTypeface(Fonts.getGood_TimesFont(assetManager));
	    
	    checkBox_RDS.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    checkBox_Mono.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    checkBox_Single.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
	    checkBox_B2b.setTypeface(Fonts.getVerdanaBoldFont(assetManager));
		    
	    // The boxes are filled here before any listener is attached, so these setChecked calls
	    // send no commands to the device.
	    if (Service_Bluetooth.getInstance() != null) {

            checkBox_RDS.setChecked(Service_Bluetooth.getInstance().setting_rdsEnabled);
	    	checkBox_B2b.setChecked(Service_Bluetooth.getInstance().setting_b2bEnabled);
	    	checkBox_Mono.setChecked(Service_Bluetooth.getInstance().setting_mono);
	    	checkBox_Single.setChecked(Service_Bluetooth.getInstance().setting_single);

	    	// For these families FM, search sensitivity, RDS and B2b are greyed out and RDS and
	    	// B2b are shown unchecked.
	    	if (
	    		(Service_Bluetooth.getInstance().device_family().equals("B1-4")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("B1-3")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("BX1")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("M1")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("B1v04"))
	    	) {
	    		radio0FM.setEnabled(false);
	    		radio0FM.setTextColor(Color.GRAY);
	    		Utility.setAlphaForView(radio0FM, ALPHA_VALUE);
	    		
	    		radBtn_RadioSearchSensitivity.setEnabled(false);
	    		radBtn_RadioSearchSensitivity.setTextColor(Color.GRAY);
	    		Utility.setAlphaForView(radBtn_RadioSearchSensitivity, ALPHA_VALUE);

	    		// RDS is also made non-clickable, so setButtonsClickable skips it and it cannot be
	    		// re-enabled by a finished command.
	    		checkBox_RDS.setEnabled(false);
	    		checkBox_RDS.setClickable(false);
	    		checkBox_RDS.setTextColor(Color.GRAY);
	    		checkBox_RDS.setChecked(false);
	    		Utility.setAlphaForView(checkBox_RDS, ALPHA_VALUE);
	    		
	    		checkBox_B2b.setEnabled(false);
	    		checkBox_B2b.setTextColor(Color.GRAY);
	    		checkBox_B2b.setChecked(false);
	    		Utility.setAlphaForView(checkBox_B2b, ALPHA_VALUE);
	    	}
	    	
	    	// For these families the B2b box is reused as the friends option, and Mono, A2DP and
	    	// both microphone sensitivities are greyed out.
	    	if (
	    		(Service_Bluetooth.getInstance().device_family().equals("M5")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("B5")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("X5")) ||
	    		(Service_Bluetooth.getInstance().device_family().equals("B5L"))
	    	) {

		        checkBox_B2b.setText(getResources().getString(R.string.Settings_Friends));
		        // setting_friendsEnabled is read from the class, not from the instance.
		        checkBox_B2b.setChecked(Service_Bluetooth.setting_friendsEnabled);
				
		        // Non-clickable, so setButtonsClickable never re-enables it.
		        checkBox_Mono.setEnabled(false);
		        checkBox_Mono.setClickable(false);
		        checkBox_Mono.setTextColor(Color.GRAY);
		        Utility.setAlphaForView(checkBox_Mono, ALPHA_VALUE);
		        
				radio1A2DP.setEnabled(false);
				radio1A2DP.setClickable(false);
				radio1A2DP.setTextColor(Color.GRAY);
				Utility.setAlphaForView(radio1A2DP, ALPHA_VALUE);
				
				radio2MicPhoneSensitivity.setEnabled(false);
				radio2MicPhoneSensitivity.setClickable(false);
				radio2MicPhoneSensitivity.setTextColor(Color.GRAY);
				Utility.setAlphaForView(radio2MicPhoneSensitivity, ALPHA_VALUE);

				radio3MicInterSensitivity.setEnabled(false);
				radio3MicInterSensitivity.setClickable(false);
				radio3MicInterSensitivity.setTextColor(Color.GRAY);
				Utility.setAlphaForView(radio3MicInterSensitivity, ALPHA_VALUE);
				
	        }

	        // A version string that cannot be parsed as a float throws, and the catch leaves both
	        // microphone items as they are; for example "4.1" gives 4.1, which is at least 4.0, so
	        // the hardware flag is then checked.
	        try {
		        if (Float.valueOf(Service_Bluetooth.getInstance().setting_firmwareVersionNumber) >= 4.0f) {
		        	if (Service_Bluetooth.getInstance().setting_hardwareSpecialChar_d) {
				        radio2MicPhoneSensitivity.setEnabled(false);
						radio2MicPhoneSensitivity.setTextColor(Color.GRAY);
						Utility.setAlphaForView(radio2MicPhoneSensitivity, ALPHA_VALUE);

						radio3MicInterSensitivity.setEnabled(false);
						radio3MicInterSensitivity.setTextColor(Color.GRAY);
						Utility.setAlphaForView(radio3MicInterSensitivity, ALPHA_VALUE);
		        	}
		        }
	        } catch(Exception e) {
	        	
	        }
	    }
		
	    // Runs when the checked radio changes; when the group is cleared checkedId is -1, no child
	    // matches and nothing changes.
	    radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	@Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
				int k=-1;
				//find which radioButton is checked by id
				for (int i = 0; i < group.getChildCount(); i++) {
					// titles and separator are not radio buttons
					if (i == TITLE_1_ITEM || i == BAR_1_ITEM || i == TITLE_2_ITEM) continue;
					// Reset for every child, so a child index not listed in the switch leaves k at
					// -1.
					k=-1;
					// Example: child 3 is the radio volume item and maps to POSITION_FM, 0; child
					// 1 maps to POSITION_BLUETOOTH_AUDIO, 4.
					switch(i) {
						case RADIO_VOLUME_ITEM:k=POSITION_FM;break;
						case MIC_PHONE_SENSITIVITY_ITEM:k=POSITION_MICPHONE;break;
						case MIC_INTERPHONE_SENSITIVITY_ITEM:k=POSITION_MICINTERPHONE;break;
						case RADIO_SEARCH_SENSITIVITY_ITEM:k=POSITION_SEARCHSENSITIVITY;break;
						case A2DP_VOLUME_ITEM:k=POSITION_A2DP;break;
						case BLUETOOTH_AUDIO_VOLUME_ITEM:k=POSITION_BLUETOOTH_AUDIO;break;
					}
					// Every index not skipped above must hold a RadioButton, or this cast fails.
					RadioButton child = (RadioButton)group.getChildAt(i);
	                if (child.getId() == checkedId) {
	                    // The item is chosen by child index, while the scale below is chosen by
	                    // comparing button ids, so a reordered layout changes the first but not
	                    // the second.
	                    Fragment_Container.currentRadioItemSelected = k;
	                    // change scale image and range for the checked item
	                    if (radBtn_RadioSearchSensitivity.getId() == child.getId()) {
    				    	imgBtn_scale.setBackgroundResource(R.drawable.scala_small);
		    				seekBar_Volume.setMax(4);
	                    } else {
	                    	if (radio4BTVolumeAudio.getId() == child.getId()) {
	    				    	imgBtn_scale.setBackgroundResource(R.drawable.scala_eight);
	    	    				seekBar_Volume.setMax(7);
		                    } else {
		                    	if (radio1A2DP.getId() == child.getId()) {
		    				    	imgBtn_scale.setBackgroundResource(R.drawable.scala2_nine);
		    	    				seekBar_Volume.setMax(8);
		    				    } else {
		    				    	imgBtn_scale.setBackgroundResource(R.drawable.scala);
		    	    				seekBar_Volume.setMax(10);
		    				    }
		                    }
	                    }
	                    // setMax runs before setProgress because the slider clamps progress to its
	                    // maximum; switching from search sensitivity (max 4) to FM with a stored 9
	                    // shows 9, while the other order would show 4.
	                    if (Service_Bluetooth.getInstance() != null) {
			            	seekBar_Volume.setProgress(Service_Bluetooth.getInstance().setting_volumesDecoded[Fragment_Container.currentRadioItemSelected]);
	                	}
	                    break;
	                }
	            }
			}
	    });
	    
	    seekBar_Volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress reported to onProgressChanged, which also fires for values
            // set by code, so releasing the slider without moving it sends the value already
            // shown.
            int progressChanged = 0;

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	            // Only one command chain runs at a time. The lock taken here is released in
	            // mHandlerPage1 when the chain's final reply arrives. The value is recorded only
	            // with the lock, since the reply handler resends it in the chain's second step.
	            // The boxes stay disabled until the chain's final reply re-enables them.
	            if (Service_Bluetooth.cmd_lockTry()) {
	                Fragment_Container.currentRadioItemValue = progressChanged;
	                setButtonsClickable(false);
            	    if (Service_Bluetooth.getInstance() != null) {
			        	switch (Fragment_Container.currentRadioItemSelected) {
                            // Example for FM at level 6: 192 is sent with 6, reply 193 makes the
                            // handler send 198 with the same 6, and reply 199 refreshes the slider
                            // and ends the chain.
                            case POSITION_FM:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 192, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
                            // A2DP, both microphone items and Bluetooth audio each start with
                            // their own code but share the second step 194, ending at reply 195.
                            case POSITION_A2DP:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 200, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
                            case POSITION_MICPHONE:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 204, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
                            case POSITION_MICINTERPHONE:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 208, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
                            case POSITION_BLUETOOTH_AUDIO:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 212, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
                            case POSITION_SEARCHSENSITIVITY:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 216, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
                            // Position 6, SET_VOX, has no POSITION_ constant here. It sends 1120, whose chain
                            // ends at reply 1123.
                            case Service_Bluetooth.SET_VOX:Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 1120, -1, Fragment_Container.currentRadioItemValue).sendToTarget();break;
			        	}
            	    }
            	}
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	            
	        }

	        // fromUser is not checked, so values set by setProgress also update progressChanged.
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            progressChanged = progress;
	        }
	    });  
	    
	    // Chain 220, reply 221, then 222, ending at reply 223; the box state goes as the string
	    // "1" or "0", while the slider sends an integer level.
	    checkBox_RDS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (Service_Bluetooth.cmd_lockTry()) {
        		    if (Service_Bluetooth.getInstance() != null) {
		            	if (isChecked) {
			                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 220, -1, "1").sendToTarget();
		            	} else {
			                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 220, -1, "0").sendToTarget();
		            	}
        		    }
	        	}
	        }
	    });  
	    
	    // On press, the other boxes are disabled and this one kept enabled, so no second box can
	    // start a chain while this one is being toggled; they are re-enabled by the chain's final
	    // reply.
	    checkBox_RDS.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:break;
                    case MotionEvent.ACTION_UP:break;
                    case MotionEvent.ACTION_DOWN:
                        setButtonsClickable(false);
                        checkBox_RDS.setEnabled(true);
		              break;
	    		}
	            // Returning false lets the box handle the touch itself, so it still toggles and
	            // fires its change listener.
	            return false;
	        }
	    });
	    
	    // Chain 224, reply 225, then 226, ending at reply 227, which reads back the mono setting.
	    checkBox_Mono.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (Service_Bluetooth.cmd_lockTry()) {
        		    if (Service_Bluetooth.getInstance() != null) {
		            	if (isChecked) {
			                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 224, -1, "1").sendToTarget();
		            	} else {
			                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 224, -1, "0").sendToTarget();
		            	}
        		    }
	        	}
	        }
	    });
	    
	    checkBox_Mono.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:break;
                    case MotionEvent.ACTION_UP:break;
                    case MotionEvent.ACTION_DOWN:
                        setButtonsClickable(false);
                        checkBox_Mono.setEnabled(true);
		              break;
	    		}
	            return false;
	        }
	    });
	    
	    // Chain 228, reply 229, then 230, ending at reply 231, which reads back the single
	    // setting.
	    checkBox_Single.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (Service_Bluetooth.cmd_lockTry()) {
        		    if (Service_Bluetooth.getInstance() != null) {
		            	if (isChecked) {
			                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 228, -1, "1").sendToTarget();
		            	} else {
			                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 228, -1, "0").sendToTarget();
		            	}
        		    }
	        	}
	        }
	    });
	    
	    checkBox_Single.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:break;
                    case MotionEvent.ACTION_UP:break;
                    case MotionEvent.ACTION_DOWN:
                        setButtonsClickable(false);
                        checkBox_Single.setEnabled(true);
		              break;
	    		}
	            return false;
	        }
	    });
	    
        // A click listener is used instead of a change listener, so the setChecked calls in the
        // reply handler never send a command for this box.
        checkBox_B2b.setOnClickListener(new CheckBox.OnClickListener() {
            @Override
            public void onClick(View v) {

	            // The click has already toggled the box, so this is the new state.
	            boolean isChecked = checkBox_B2b.isChecked();
	            if(Service_Bluetooth.cmd_lockTry()) {
	        		if (Service_Bluetooth.getInstance() != null) {
	        			// The families whose box is labelled friends go through the friends dialog.
	        			if(
	        	    	    (Service_Bluetooth.getInstance().device_family().equals("M5")) ||
	        	    	    (Service_Bluetooth.getInstance().device_family().equals("B5")) ||
	        	    	    (Service_Bluetooth.getInstance().device_family().equals("X5")) ||
	        	    	    (Service_Bluetooth.getInstance().device_family().equals("B5L"))
	        		    ) {
	            		    // No command is sent here and the lock taken above stays held while
	            		    // the dialog is shown; the friends chain ends at reply 239, which
	            		    // releases it.
	            		    MyAlert.getInstance(Fragment_Container.mContext, "", MyAlert.DIALOG_FRIENDS, isChecked);
	            		    MyAlert.show();
	        			} else {
	        				if (isChecked) {
			   	                // Chain 232, reply 233, then 234, ending at reply 235.
			   	                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 232, -1, "1").sendToTarget();
			            	} else {
			   	                Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 232, -1, "0").sendToTarget();
			            	}
	        			}
	        		}
	            }
	        }
	    });  
	    // setOnClickListener made the box clickable, so one greyed out above is made non-clickable
	    // again and setButtonsClickable leaves it disabled.
	    if (!checkBox_B2b.isEnabled()) checkBox_B2b.setClickable(false);
		    
	    // Unlike the other three boxes, lifting the finger re-enables all boxes, and this happens
	    // before the click is performed, so the boxes are usable again while B2b's chain is still
	    // running.
	    checkBox_B2b.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:break;
                    case MotionEvent.ACTION_UP:setButtonsClickable(true);break;
                    case MotionEvent.ACTION_DOWN:
                        setButtonsClickable(false);
            		    checkBox_B2b.setEnabled(true);
		              break;
	    		}
	            return false;
	        }
	    });

        // Created on the thread running onCreateView, so replies are handled on that thread and
        // can update the views directly.
        mHandlerPage1 = new Handler() {
        	
        	@Override
            public void handleMessage(Message msg) {
                // Messages other than Frame_Id are ignored; msg.arg1 holds the reply code, and
                // each case treats it as the answer to the command one below it.
                if (msg.what == Service_Bluetooth.Frame_Id) {
                	switch (msg.arg1) {
                		case 193:
                			if (Service_Bluetooth.getInstance() != null) {
                				// The second step resends the value recorded when the slider was
                				// released.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 198, -1, Fragment_Container.currentRadioItemValue).sendToTarget();
                			}
                			break;
                		// Final replies of the slider chains: the slider shows the value the
                		// service decoded for the selected item, and the chain ends.
                		case 195:
                		case 199:
                		case 219:
                		case 1123:
                			if (Service_Bluetooth.getInstance() != null) {
                				seekBar_Volume.setProgress(Service_Bluetooth.getInstance().setting_volumesDecoded[Fragment_Container.currentRadioItemSelected]);
                			}
                			// Releasing before re-enabling the boxes means any box usable again
                			// can take the lock at once.
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 201:
                		case 205:
                		case 209:
                		case 213:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Shared second step for A2DP, both microphone items and Bluetooth
                				// audio.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 194, -1, Fragment_Container.currentRadioItemValue).sendToTarget();
                			}
                			break;
                		case 217:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Search sensitivity uses its own second step, 218, ending at
                				// reply 219.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 218, -1, Fragment_Container.currentRadioItemValue).sendToTarget();
                			}
                			break;
                		case 221:
                			if (Service_Bluetooth.getInstance() != null) {
                				// The read-back steps send "-1" instead of a value.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 222, -1, "-1").sendToTarget();
                			}
                			break;
                		case 223:
                			if (Service_Bluetooth.getInstance() != null) {
                				// setChecked runs while the lock is still held, so if it fires the
                				// box's change listener, that listener's cmd_lockTry does not
                				// start a new chain.
                				checkBox_RDS.setChecked(Service_Bluetooth.getInstance().setting_rdsEnabled);
                			}
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 225:
                			if (Service_Bluetooth.getInstance() != null) {
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 226, -1, "-1").sendToTarget();
                			}
                			break;
                		case 227:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Same order as for RDS: the box is refreshed before the lock is
                				// released.
                				checkBox_Mono.setChecked(Service_Bluetooth.getInstance().setting_mono);
                			}
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 229:
                			if (Service_Bluetooth.getInstance() != null) {
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 230, -1, "-1").sendToTarget();
                			}
                			break;
                		case 231:
                			if (Service_Bluetooth.getInstance() != null) {
                				checkBox_Single.setChecked(Service_Bluetooth.getInstance().setting_single);
                			}
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 233:
                			if (Service_Bluetooth.getInstance() != null) {
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 234, -1, "-1").sendToTarget();
                			}
                			break;
                		case 235:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Only a mismatch is corrected, so a box already showing the
                				// device's state is left untouched.
                				if (checkBox_B2b.isChecked() != Service_Bluetooth.getInstance().setting_b2bEnabled) {
                					checkBox_B2b.setChecked(Service_Bluetooth.getInstance().setting_b2bEnabled);
                				}
                			}
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 237:
                			// 238 is sent one second later, without holding the handler's queue.
                			postDelayed(new Runnable() {
                				@Override
                				public void run() {
                					// Checked again when the delay runs, since the service may no
                					// longer exist a second later.
                					if (Service_Bluetooth.getInstance() != null) {
                						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 238, -1, "-1").sendToTarget();
                					}
                				}
                			}, 1000);
                			break;
                		case 239:
                			// Same check as reply 235, but against the friends setting, so no
                			// instance is needed.
                			if (checkBox_B2b.isChecked() != Service_Bluetooth.setting_friendsEnabled) {
                				checkBox_B2b.setChecked(Service_Bluetooth.setting_friendsEnabled);
                			}
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 1121:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Second step of the SET_VOX chain, resending the recorded slider
                				// value.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 1122, -1, Fragment_Container.currentRadioItemValue).sendToTarget();
                			}
                			break;
                		case 1125:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Reply 1125 is answered with 1126, and its final reply 1127 is
                				// handled below.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 1126, -1, "-1").sendToTarget();
                			}
                			break;
                		case 1127:
                		case 1131:
                			// These boxes are on page 2, which shows the value read back.
                			Fragment_Page2.mHandlerPage2.obtainMessage(Service_Bluetooth.Frame_Id, msg.arg1, msg.arg2, "-1").sendToTarget();
                			Service_Bluetooth.cmd_release();
                			setButtonsClickable(true);
                			break;
                		case 1129:
                			if (Service_Bluetooth.getInstance() != null) {
                				// Reply 1129 is answered with 1130, and its final reply 1131 is
                				// handled above.
                				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 1130, -1, "-1").sendToTarget();
                			}
                			break;
                	}
                }
            }
        };	        
	    // Each new view starts on Bluetooth audio, matching the eight-step scale and maximum 7 set
	    // earlier, and shows its stored level.
	    Fragment_Container.currentRadioItemSelected = POSITION_BLUETOOTH_AUDIO;
	    if (Service_Bluetooth.getInstance() != null) {
        	seekBar_Volume.setProgress(Service_Bluetooth.getInstance().setting_volumesDecoded[Fragment_Container.currentRadioItemSelected]);
    	}
	    
	    return v;
        
    }

     /**
     * Save Instance State Callback
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, so the selected item is not kept and onCreateView sets it back
        // to Bluetooth audio.
        super.onSaveInstanceState(outState);
    }
   
    
    /**
     * Boxes made non-clickable, such as Mono for the M5/B5/X5/B5L families and RDS and B2b for the
     * older families, are skipped, so they stay disabled.
     */
    private void setButtonsClickable(boolean state) {
	    // Only the four boxes are switched; the radio buttons and the slider stay usable while a
	    // chain runs, and the slider relies on cmd_lockTry to refuse a second chain.
	    if (checkBox_Mono.isClickable()) checkBox_Mono.setEnabled(state);
	    if (checkBox_Single.isClickable()) checkBox_Single.setEnabled(state);
	    if (checkBox_RDS.isClickable()) checkBox_RDS.setEnabled(state);
	    if (checkBox_B2b.isClickable()) checkBox_B2b.setEnabled(state);
    }
}
