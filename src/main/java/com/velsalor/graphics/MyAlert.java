/*
 * Builds one title-less dialog at a time and picks its layout and button actions from a dialog ID.
 * The dialog, its views and the values its buttons read live in static fields, so each new dialog
 * replaces the previous one's state. Callers go through getInstance, which dismisses any earlier
 * dialog before building the next, and then call show. The radio dialogs also need setSource, and
 * the custom RDS dialog needs setTextViewRds, before OK is pressed. Many buttons post a Message to
 * the handler of Service_Bluetooth or Activity_Radio and then close.
 */
package com.velsalor.graphics;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velsalor.nolan.Activity_Radio;
import com.velsalor.nolan.R;
import com.velsalor.nolan.Service_Bluetooth;

public class MyAlert {

/**
 * Each ID selects one case of the constructor's switch; an ID with no case, such as 11, builds an
 * empty title-less dialog.
 */
public static final int DIALOG_LOGIN=1;
public static final int DIALOG_RADIO=2;
public static final int DIALOG_INFO_NAME=3;
public static final int DIALOG_FW=4;
public static final int DIALOG_B2B=5;
public static final int DIALOG_CALL_B2B=6;
public static final int DIALOG_RADIO_SCAN_BAND=7;
public static final int DIALOG_RADIO_SAVE_CUSTOM_RDS=8;
public static final int DIALOG_RECONNECTING=9;
public static final int DIALOG_TOGGLE_PENDING=10;
public static final int DIALOG_FRIENDS=12;
public static final int DIALOG_INFO_PRINCIPALPHONE=13;



	

/**
 * Shared by every MyAlert: dialog is the one built last, and minstance is what getInstance
 * returned last until close clears it.
 */
private static Dialog dialog = null;
private static MyAlert minstance = null;
private static ImageButton imgBtn_Cancel=null;
private static	ImageButton imgBtn_OK=null;
private static TextView txtViewAlertDialog=null;
private static	Button btn_Cancel=null;
private static EditText edt_DeviceName=null;
/**
 * mvalue, mfreq and mrds come from setSource and are read only when a radio OK is clicked, so they
 * must be set by then; mvalue stays -1 until set.
 */
private static String mfreq=null;
private static String mrds=null;
private static EditText edt_RdsCustom=null;
private static int mvalue=-1;
/**
 * The label that the custom RDS dialog's OK rewrites with the saved text; it is set through
 * setTextViewRds.
 */
private static TextView textView_value=null;
/**
 * Flag of the dialog built last; the Friends dialog reads it for its message and reads it again
 * when OK is clicked.
 */
private static boolean mflag=false;
/**
 * Instance fields that only the two radio dialogs assign; their OK listeners read them through the
 * enclosing instance.
 */
SharedPreferences rdsPreference;
SharedPreferences frequencyPreference;

    /** Creates the dialog with an appropriate layout and logic, according to
     *  <code>dialogID</code> parameter.
     */
    public MyAlert(Context context,String msg,int dialogID,boolean flag,final int position) {
    	   // With a null context nothing is built, so the static dialog keeps whatever it held
    	   // before.
    	   if (context==null) return;
    	
    	   // Dialog's default Back handling begins in onKeyDown; returning false for every key
    	   // keeps key presses, Back included, from being handled by the dialog.
    	   dialog =new Dialog(context){@Override 
	        public boolean onKeyDown(int keyCode, KeyEvent event){
	            return false;
	        }};
	        // Must come before setContentView, because window features cannot be requested once
	        // content is set.
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // A ColorDrawable of 0 is fully transparent, so only the layout's own drawing shows.
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	        
	        mflag=flag;
	       switch (dialogID){

	    
	        // Shows msg with a single close button.
	        case DIALOG_LOGIN:
	        	dialog.setContentView(R.layout.activity_dialog_login);	    
	        	txtViewAlertDialog =(TextView) dialog.findViewById(R.id.txtViewAlertDialog);
	        	txtViewAlertDialog.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	txtViewAlertDialog.setText(msg);
	        	btn_Cancel = (Button) dialog.findViewById(R.id.dialogButtonX);
	        	// Swaps the close button's background on press and on release to give a pressed
	        	// look; returning false leaves the event unconsumed, so the click listener below
	        	// still fires.
	        	btn_Cancel.setOnTouchListener(new OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_DOWN)
						{		
							btn_Cancel.setBackgroundResource(R.drawable.button_close_popup_active);	
						
						}
						if(event.getAction() == MotionEvent.ACTION_UP)
						{
							btn_Cancel.setBackgroundResource(R.drawable.button_close_popup);	
							
						}
						return false;
					}
				});
	        	
	        	
	        	
	        	
	        	
	        	btn_Cancel.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						close();
						
						
						
					}
				});
	        	
	        	break;
	        case DIALOG_RADIO:
	        	dialog.setContentView(R.layout.activity_dialog_radio);
	        	txtViewAlertDialog =(TextView) dialog.findViewById(R.id.txtViewAlertDialog);
	        	txtViewAlertDialog.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	txtViewAlertDialog.setText(msg);
	        	// Mode 0 is MODE_PRIVATE; the two files keep RDS names and frequencies under
	        	// matching channel keys.
	        	rdsPreference= context.getSharedPreferences("RDS",0);
	    		frequencyPreference=context.getSharedPreferences("FREQUENCY",0);
	    		
	        	        	
	        	imgBtn_OK =(ImageButton) dialog.findViewById(R.id.imgBtn_OK);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						
						SharedPreferences.Editor frequencyPreferenceEditor = frequencyPreference.edit();
						SharedPreferences.Editor rdsPreferenceEditor= rdsPreference.edit();
						
						
						// The string-resource placeholder means there is no real RDS name, so an
						// empty string is stored instead.
						if (mrds.equals(dialog.getContext().getResources().getString(R.string.Radio_Rds_Default_Value)))
						{
							// Keys are one lower than mvalue: with mvalue 3, the RDS name and the
							// frequency go under key "2", while the service message below still
							// carries 3.
							rdsPreferenceEditor.putString(String.valueOf(mvalue-1),"");
						}
						else
						{
							rdsPreferenceEditor.putString(String.valueOf(mvalue-1),mrds);
						}
						
						frequencyPreferenceEditor.putString(String.valueOf(mvalue-1),mfreq);
						
						// commit writes synchronously, so both preferences are on disk before the
						// tuner message is posted.
						frequencyPreferenceEditor.commit();
						rdsPreferenceEditor.commit();
						
									
						//Set the new frequency on the tuner
						if (Service_Bluetooth.getInstance()!=null)
          					Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Radio_Id, Service_Bluetooth.BT_COMMAND_RADIO_SAVE_CH, mvalue, mfreq).sendToTarget();
                  			
						close();
						
						
						
					}
				});
	
				// Cancel leaves both preference files unchanged.
				imgBtn_Cancel =(ImageButton) dialog.findViewById(R.id.imgBtn_Cancel);
				imgBtn_Cancel.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						//Send -1 value to Activity_Radio
						
						if (Activity_Radio.getInstance()!=null)
          					Activity_Radio.getInstance().getHandler().obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_RADIO_SAVE_CH, 0, "-1").sendToTarget();
						
						
						close();
												
						
					}
				});
				
	        	break;
	        case DIALOG_INFO_NAME:	
	        	dialog.setContentView(R.layout.activity_dialog_b2b);  
	        	TextView txt_errorMessage =(TextView) dialog.findViewById(R.id.txt_errorMessage);
	        	txt_errorMessage.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	edt_DeviceName=(EditText)dialog.findViewById(R.id.edt_DeviceName);
	        	edt_DeviceName.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	// Prefilled with the service's display name; with no service, the field keeps the
	        	// layout's text.
	        	if (Service_Bluetooth.getInstance()!=null)
	        	edt_DeviceName.setText(Service_Bluetooth.getInstance().setting_username4Display);
	        	edt_DeviceName.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
					edt_DeviceName.setSelection(0,edt_DeviceName.getText().length()); //select the whole text
					}
				});
	        	imgBtn_OK =(ImageButton) dialog.findViewById(R.id.btn_OKDialog);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
					String devName=edt_DeviceName.getText().toString();
	        	    char[] devNameCharArray=devName.toCharArray();
	        	    boolean isError=false;
	        	    // Every character must fall in 32..127 inclusive: "Bike 1" passes, while
	        	    // "Café" fails at é (233) and shows the error instead. An empty name passes,
	        	    // because the loop has nothing to check.
	        	    for (char c:devNameCharArray)
	        	    {
	        	    	if ( c >= 32 && c <= 127)
	        	    	{
	        	    		
	        	    	}
	        	    	else
	        	    	{
	        	    		isError=true;
	        	    		break;
	        	    	}
	        	    }
	               	if (!isError)
	        	    {
	                   
	        	    	//send to bluetooth to change name of device
	        	    	
	        	    	
	        	    	if (Service_Bluetooth.getInstance()!=null)
	        	    	{
	        	    		// The service gets the typed text behind a fixed prefix and the device
	        	    		// family, not the raw text alone.
	        	    		devName="N-Com "+Service_Bluetooth.getInstance().device_family()+" "+devName;
	        	    		Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1034, -1, devName).sendToTarget();
	        	    	}
	        	    	
	        	    	// Closes even when there is no service, in which case nothing is sent.
	        	    	close();
	        	        
	        	    }
	        	    
	        	    else
	        	    {
	        	    	
	        	    	// The dialog stays open so the name can be corrected.
	        	    	txt_errorMessage.setText(dialog.getContext().getResources().getString(R.string.Info_Error_Device_Name));
	        	    
	        	    }
	        	    
					}
				});
	        	
	        	imgBtn_Cancel =(ImageButton) dialog.findViewById(R.id.btn_CancelDialog);
				imgBtn_Cancel.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
					
					// Re-reads the name, as the other dialogs' Cancel does, so the chain's last
					// reply releases the command lock taken before the dialog was shown.
					if (Service_Bluetooth.getInstance()!=null)
						Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1032, -1, "-1").sendToTarget();
					close();	
					}
				});
	        break;
	        // The FW and B2B dialogs share one layout and differ only in msg; their OK only
	        // closes.
	        case DIALOG_FW:	
	        	dialog.setContentView(R.layout.activity_dialog_fw); 
	        	txtViewAlertDialog =(TextView) dialog.findViewById(R.id.txt_fwVersion);
	        	txtViewAlertDialog.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	txtViewAlertDialog.setText(msg);
	        	imgBtn_OK=(ImageButton) dialog.findViewById(R.id.btn_OK);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
					close();	
					}
				});
	        	
	        break;
	        case DIALOG_B2B:	
	        	dialog.setContentView(R.layout.activity_dialog_fw); 
	        	txtViewAlertDialog =(TextView) dialog.findViewById(R.id.txt_fwVersion);
	        	txtViewAlertDialog.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	txtViewAlertDialog.setText(msg);
	        	imgBtn_OK=(ImageButton) dialog.findViewById(R.id.btn_OK);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						close();
						
					}
				});
	        	
	        break;
	        // A busy dialog with no buttons: it stays up until close() runs, since key presses are
	        // not handled either.
	        case DIALOG_RADIO_SCAN_BAND:	
	        	dialog.setContentView(R.layout.activity_dialog_radio_scan_band); 
	        	TextView loadingText=(TextView) dialog.findViewById(R.id.txtLoading);
	        	loadingText.setText(msg);
	        	loadingText.setTypeface(Fonts.getVerdanaBoldFont(dialog.getContext().getAssets()));
	        	
	        break;
	        case DIALOG_RADIO_SAVE_CUSTOM_RDS:	
	        	dialog.setContentView(R.layout.activity_dialog_radio_rds_custom); 
	        	rdsPreference= context.getSharedPreferences("RDS",0);
	    		frequencyPreference=context.getSharedPreferences("FREQUENCY",0);
	        	
	    		edt_RdsCustom=(EditText) dialog.findViewById(R.id.edt_RdsCustom);
	    		edt_RdsCustom.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	    		edt_RdsCustom.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						edt_RdsCustom.setTextColor(Color.BLACK);
						edt_RdsCustom.setSelection(0,edt_RdsCustom.getText().length()); //select the whole text
						
		        	}
				});
	    		        	
	        	imgBtn_OK =(ImageButton) dialog.findViewById(R.id.btn_OKDialog);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
					
						SharedPreferences.Editor rdsPreferenceEditor= rdsPreference.edit();
						
						// An empty text is stored as it is and overwrites any earlier custom name
						// under key mvalue-1.
						String value=edt_RdsCustom.getText().toString();
													
						rdsPreferenceEditor.putString(String.valueOf(mvalue-1),value);
						rdsPreferenceEditor.commit();
									
						// Needs setTextViewRds to have been called, because textView_value is used
						// without a check.
						textView_value.setText(value);
	        	    	
	        	    	close();
	        	    	
	        	       
					}
				});
	        	
	        	imgBtn_Cancel =(ImageButton) dialog.findViewById(R.id.btn_CancelDialog);
				imgBtn_Cancel.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
					close();	
					}
				});
	        	
	        break;
	        case DIALOG_RECONNECTING :	
	        	// Sets only a layout; msg and flag are not used.
	        	dialog.setContentView(R.layout.activity_dialog_reconnecting); 
	        break;
	        case DIALOG_TOGGLE_PENDING:	
	        	// Reuses the scan layout to show msg as a busy notice.
	        	dialog.setContentView(R.layout.activity_dialog_radio_scan_band); 
	        	TextView loadingText2=(TextView) dialog.findViewById(R.id.txtLoading);
	        	loadingText2.setText(msg);
	        	loadingText2.setTypeface(Fonts.getVerdanaBoldFont(dialog.getContext().getAssets()));
	        	
	        	break;
	        case DIALOG_FRIENDS:	
	        	dialog.setContentView(R.layout.activity_dialog_friends); 
	        	TextView txt_message=(TextView) dialog.findViewById(R.id.txt_message);
	        	txt_message.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	// mflag true asks to enable and false asks to disable; OK sends "1" or "0" to
	        	// match.
	        	txt_message.setText(mflag ? context.getResources().getString(R.string.Settings_Friends_Alert_Enable) : 
	        		context.getResources().getString(R.string.Settings_Friends_Alert_Disable));
	        	
	        	imgBtn_OK=(ImageButton) dialog.findViewById(R.id.btn_OK);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
					
	        		public void onClick(View v) {
					//Send to Friends Alert 
	        		if (mflag){
            			if (Service_Bluetooth.getInstance()!=null)
            				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 236, -1, "1").sendToTarget();  					
            		}
            		else
            		{
            			if (Service_Bluetooth.getInstance()!=null)
            				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 236, -1, "0").sendToTarget();
            		}								
					close();
					
					
					}
				});
	        	imgBtn_Cancel=(ImageButton) dialog.findViewById(R.id.btn_Cancel);
	        	imgBtn_Cancel.setOnClickListener(new OnClickListener() {
					
					
	        		public void onClick(View v) {
	        			
					// Cancel sends message 238 with "-1" instead of a value.
					if (Service_Bluetooth.getInstance()!=null)
           				Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Settings_Id, 238, -1, "-1").sendToTarget();
	        			
	        			close();
				
					}
				});
	        	
	        	break;	
	        	
	        case DIALOG_INFO_PRINCIPALPHONE:	
	        	dialog.setContentView(R.layout.activity_dialog_info_principalphone); 
	        	TextView txt_Message=(TextView) dialog.findViewById(R.id.txt_Message);
	        	txt_Message.setTypeface(Fonts.getVerdanaFont(dialog.getContext().getAssets()));
	        	// The fixed message ignores msg; position, captured from the constructor,
	        	// identifies the device for both buttons.
	        	txt_Message.setText(context.getResources().getString(R.string.Info_Principal_Phone));
	        		        	
	        	imgBtn_OK=(ImageButton) dialog.findViewById(R.id.btn_OKDialog);
	        	imgBtn_OK.setOnClickListener(new OnClickListener() {
					
	        		public void onClick(View v) {
					//Send to bluetooth
					
	        		if (Service_Bluetooth.getInstance()!=null)
	        			Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1036, -1, String.valueOf(position)).sendToTarget();
	        		
	        		close();
					
					}
				});
	        	imgBtn_Cancel=(ImageButton) dialog.findViewById(R.id.btn_CancelDialog);
	        	imgBtn_Cancel.setOnClickListener(new OnClickListener() {
					
					
	        		public void onClick(View v) {
	        			
	        			if (Service_Bluetooth.getInstance()!=null)
	        			Service_Bluetooth.getInstance().getHandler().obtainMessage(Service_Bluetooth.Info_Id, 1038, -1, String.valueOf(position)).sendToTarget();
					
	        			close();
					
					}
				});
	        		        	
	        	break;	
	        	
	        	

	        	
	        	
	        	
	        	
	        }

    }
    
    
/**
 * 
 * Provides singleton implementation for 
 * my dialog. 
 * 
 * Any dialog created before is dismissed
 * and a new one is created.
 * 
 */
    public static MyAlert getInstance(Context context,String msg,int dialogID){
        // close() must run before the new object is built: the constructor overwrites the static
        // dialog, so closing afterwards would dismiss the new dialog and leave the old one on
        // screen.
        if (minstance == null) {
            minstance = new MyAlert(context,msg,dialogID,false,-1);
        } else {
            close();
            minstance = new MyAlert(context,msg,dialogID,false,-1);
        }

        return minstance;
	    }
    
    /**
     * Same as the three-argument form but passes flag through; position is -1.
     */
    public static MyAlert getInstance(Context context,String msg,int dialogID,boolean flag){
        if (minstance == null) {
            minstance = new MyAlert(context,msg,dialogID,flag,-1);
        } else {
            close();
            minstance = new MyAlert(context,msg,dialogID,flag,-1);
        }

        return minstance;
	    }
    
    /**
     * The full form, needed by DIALOG_INFO_PRINCIPALPHONE, whose buttons send position.
     */
    public static MyAlert getInstance(Context context,String msg,int dialogID,boolean flag,int position){
        if (minstance == null) {
            minstance = new MyAlert(context,msg,dialogID,flag,position);
        } else {
            close();
            minstance = new MyAlert(context,msg,dialogID,flag,position);
        }

        return minstance;
	    }
    
    
    /**
     * Stores a radio channel for the next OK click: value 1 keys the preferences as "0". Call it
     * before the dialog's OK can be pressed.
     */
    public static void setSource(int value,String freq,String rds)
    {
    	mvalue=value;
    	mfreq=freq;
    	mrds=rds;
    }
    
    /**
     * Target label for the custom RDS OK; the reference is held until it is replaced.
     */
    public static void setTextViewRds(TextView value)
    {
    	textView_value=value;
    }
    
	
	/**
	 * show dialog 
	 */
	public static void show(){
		// Shows the static dialog; a constructor must first have run with a non-null context, or
		// dialog is null here.
		dialog.show();
	}
	
	/**
	 * Close already active dialog.
	 */
	public static void close(){
          // Exceptions from dismiss are swallowed. minstance is cleared but dialog keeps its
          // reference, so show() after close shows that same dialog again.
          if (dialog != null) {
               try {
                    dialog.dismiss();
               } catch (Exception e) { }

               minstance = null;
         }
	}


}
