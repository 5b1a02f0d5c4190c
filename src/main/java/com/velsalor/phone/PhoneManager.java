/*
 * Keeps a list of favourite phone contacts stored in the default SharedPreferences in numbered
 * slots, each slot holding a name, a number and a contact photo id. The constructor loads the
 * list. user_Add builds a contact-picker intent, and the Uri it returns goes to
 * addUserInPosition_Callback, which reads the contact from ContactsContract, writes it to the
 * chosen slot and reloads. user_Del clears a slot and reloads. Photos come from the contacts Data
 * table and are scaled to the size of the contact button drawable, and user_Call and
 * user_CallPhoneNumber build intents that dial a number.
 */
package com.velsalor.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velsalor.nolan.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneManager {

	private Context ctx;
	
    /**
     * This is the highest slot number read back by sharedPref_LoadUser; slots above it can be
     * written but are never loaded.
     */
    private int maxNumbContactList=200; 
    
    /**
     * These are defaults only: the constructor replaces both with the button_contact_off bitmap's
     * dimensions, which become the size of every contact photo.
     */
    private int resize_w = 480;
    private int resize_h = 640;
    
    /**
     * sharedPref_LoadUser refills this list in place, so the list object handed to callers changes
     * whenever a slot is added or deleted.
     */
    private List<PhoneCaller> pCList;
    
    public interface AsyncPhoneListener
    {
	     void onComplete( List<PhoneCaller> pList );
    }
    
    public List<PhoneCaller> userList_Get()
    {
    	if(pCList==null)
    		return null;
    	
    	return this.pCList;
    }
     
    /*
     * +.+.+.+.+.+.+.+.+.+.+.+
     * . . . PUBLIC PART  . . .
     * +.+.+.+.+.+.+.+.+.+.+.+
     */
    private static SharedPreferences app_preferences;
    public PhoneManager(Context ctx){
    	// The resource is decoded twice, once per dimension; a 96x96 button, for example, makes
    	// every contact photo 96x96 whatever its aspect ratio.
    	resize_w=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.button_contact_off).getWidth();
    	resize_h=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.button_contact_off).getHeight();
    	
    	this.ctx = ctx;
        
    	// app_preferences is static, so the most recently constructed PhoneManager sets the
    	// preferences that the add and delete methods of every instance write to.
    	app_preferences = PreferenceManager.getDefaultSharedPreferences(this.ctx);
    	// The list must exist before sharedPref_LoadUser runs, because that method clears and
    	// refills pCList rather than creating it.
    	this.pCList = new ArrayList<PhoneCaller>();
    	this.pCList = this.sharedPref_LoadUser();
    }
    
    /*
     * +.+.+.+.+.+.+.+.+.+.+.+
     * . .  USER MANAGER  . . .
     * +.+.+.+.+.+.+.+.+.+.+.+
     */
    public Intent user_Add(){
        // The picker returns a Uri for one phone data row; that Uri is what
        // addUserInPosition_Callback expects.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        return intent;
    }
    
    public List<PhoneCaller> user_Del(String pos){
        return this.sharedPref_DelUser(pos);
    }
    
    public Intent user_Call(PhoneCaller caller){
    	// ACTION_CALL places the call directly instead of opening the dialer, which on Android
    	// needs the CALL_PHONE permission.
    	Intent intent = new Intent(Intent.ACTION_CALL);
    	Uri uri = Uri.parse("tel:"+caller.mcontactNumber());
        intent.setData(uri);
        return intent;
    }
	
    /**
     * Builds an intent that calls the given phone number directly
     */
    public Intent user_CallPhoneNumber(String phoneNumber){
    	Intent intent = new Intent(Intent.ACTION_CALL);
		Uri uri = Uri.parse("tel:"+phoneNumber);
		intent.setData(uri);
		return intent;
    }
	
    private PhoneCaller query_ContactName(Uri uri)
    {
        Cursor cursor = null;
        PhoneCaller pCaller = null;
        try {
            // The projection order fixes the column indexes read below: 0 is the name, 1 the
            // number and 2 the photo id.
            cursor = ctx.getContentResolver().query(uri,  new String[]{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID }, null, null, null);
            if((cursor != null) && (cursor.moveToFirst())){
            	pCaller = new PhoneCaller( cursor.getString(0), cursor.getString(1));        
            	pCaller.mcontactImageId(cursor.getInt(2));
            	// The photo id is kept so it can be stored in preferences later, and it is also
            	// used now to load the bitmap; id 0 gives no image.
            	pCaller.mcontactImage(this.getImage(cursor.getInt(2)));
            	
            }
            else {
                // An empty result returns null, and the finally block still closes the cursor; any
                // exception during the query or reads also yields null.
                return null;
            }
        } catch (Exception e) {
            pCaller = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pCaller;
    }
    
    public PhoneCaller query_ContactPhoneNumber(Uri uri, String phoneNumberCalled)
    {
        Cursor cursor = null;
        PhoneCaller pCaller = null;
        try {
            cursor = ctx.getContentResolver().query(uri,  new String[]{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID }, null, null, null);
            if((cursor != null) && (cursor.moveToFirst())){
            	while(true)
                {
                	// Rows are scanned from the first, and the number must match character for
                	// character, so "+39 123" and "39123" do not match. The first matching row
                	// wins; if none matches, pCaller stays null.
                	if(cursor.getString(1).equals(phoneNumberCalled))
                	{
                		pCaller = new PhoneCaller(cursor.getString(0), cursor.getString(1));        
                		pCaller.mcontactImageId(cursor.getInt(2));
                		pCaller.mcontactImage(this.getImage(cursor.getInt(2)));
                    	
                		break;
                	}
                	
                	if(!cursor.moveToNext())
	            		break;
                }
            }
            else {
                return null;
            }
        } catch (Exception e) {
            pCaller = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pCaller;
    }
    
    private Bitmap getImage(int photoId)
    {
    	Bitmap photo = null;
    	// Photo id 0 means no photo, so no query is made; a failure while loading is swallowed and
    	// also gives null.
    	if(photoId != 0)
    	{
	    	try
	    	{
	    		photo = queryContactImage(photoId);
	    	}
	    	catch(Exception e)
	    	{
	    	}
    	}
    	return photo;
    }
    
	public Bitmap photo_byteArrayToBitmap(byte[] photo) {
		Bitmap image = null;
		if(photo!=null)
		{
			// decode the photo bytes
			Bitmap decodedImage = BitmapFactory.decodeByteArray(photo , 0, photo.length);
			// scale the image
			image = Bitmap.createScaledBitmap(decodedImage, resize_w, resize_h, true);
		}
		return image;
	}
	
	public Bitmap queryContactImage(int imageDataRow) {
	    // The photo id is the _ID of the contacts Data row whose PHOTO column holds the image
	    // bytes. No matching row leaves imageBytes null, so the result is null.
	    Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
	        ContactsContract.CommonDataKinds.Photo.PHOTO
	    }, ContactsContract.Data._ID + "=?", new String[] {
	        Integer.toString(imageDataRow)
	    }, null);
	    byte[] imageBytes = null;
	    if (c != null) {
	        if (c.moveToFirst()) {
	            imageBytes = c.getBlob(0);
	        }
	        c.close();
	    }
	    return photo_byteArrayToBitmap(imageBytes);
	}

    private boolean user_Exists(PhoneCaller mNewCaller){
    	// A contact counts as already saved only when both name and number equal a stored entry;
    	// the same name with another number is accepted.
    	for(int ix=0; ix<pCList.size(); ix++)
    		if(mNewCaller.mcontactName().equals(pCList.get(ix).mcontactName()))
    			if(mNewCaller.mcontactNumber().equals(pCList.get(ix).mcontactNumber()))
    	    		return true;
    	return false;
    }
    
     
    
    /* 
     * Result from Activity
     */
    public List<PhoneCaller> addUserInPosition_Callback(Uri contactUri, String position){
        // A null Uri leaves the stored list unchanged.
        if (contactUri != null) 
        {
            // Query the picked contact for its name, number and photo
        	PhoneCaller selected = query_ContactName(contactUri);
        	// The outcomes are: no contact row shows the not-saved toast; an empty name or a
        	// duplicate returns the current list without a message; an empty number shows the
        	// toast; otherwise the contact is written to position and the list is reloaded.
        	if(selected!=null){
	        	if(selected.mcontactName()!=null && !selected.mcontactName().equals("")){
	        		if(!this.user_Exists(selected)){
	        			if(selected.mcontactNumber()!=null && !selected.mcontactNumber().equals("")){
	        				return this.sharedPref_AddUserInPosition(selected, position);
	        			} else {
		        			Toast toast = Toast.makeText(this.ctx, this.ctx.getResources().getString(R.string.Phone_Toast_Contact_Not_Saved), Toast.LENGTH_SHORT);
		                    View view = toast.getView();
		                    view.setBackgroundResource(R.drawable.background_popup);

		                    toast.setGravity(Gravity.CENTER, 0, 0);
		                    toast.setView(view);
		                    toast.show();
		        		}
		        	}
	                return this.userList_Get();
	        	}
        	} else {
    			Toast toast = Toast.makeText(this.ctx, this.ctx.getResources().getString(R.string.Phone_Toast_Contact_Not_Saved), Toast.LENGTH_SHORT);
                View view = toast.getView();
                view.setBackgroundResource(R.drawable.background_popup);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(view);
                toast.show();
    		}
        } 
        return this.userList_Get();
    }	
    
    //
    //	Sharepreferences SECTION
    //    
    private List<PhoneCaller> sharedPref_LoadUser(){
    	SharedPreferences app_preferences;
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this.ctx);

        pCList.clear();
        // Every slot from 1 to 200 is read, and the slot number becomes the caller's position. A
        // missing photo id becomes "0", so no image lookup happens, and each load re-queries
        // photos for every stored contact.
        for (int i = 1; i <= maxNumbContactList; i++) {
            String name = app_preferences.getString("n_caller_name"+String.valueOf(i), "");
            String phone = app_preferences.getString("n_caller_phoneNumber"+String.valueOf(i), "");
            String photo = app_preferences.getString("n_caller_Image_Id"+String.valueOf(i), "");
            if(photo.equals(""))
            	photo="0";
            // A missing name or number leaves getString's default "" literal, and that slot is
            // skipped.
            if (name != "" && phone != "") {
            	PhoneCaller mCCaller = new PhoneCaller(name, phone);
            	mCCaller.mcontactImage(this.getImage(Integer.valueOf(photo).intValue()));
                mCCaller.position(String.valueOf(i));
                
                pCList.add(mCCaller);
            }
        }
        return(pCList);
    }
    
    private List<PhoneCaller>  sharedPref_AddUserInPosition(PhoneCaller _pc, String position){
        SharedPreferences.Editor editor = app_preferences.edit();

        // Writing overwrites whatever contact held this slot. position is the slot number as a
        // string, so "3" gives the key n_caller_name3, and only 1 to 200 are read back.
        editor.putString("n_caller_name"+position, _pc.mcontactName());
        editor.putString("n_caller_phoneNumber"+position, _pc.mcontactNumber());
        editor.putString("n_caller_Image_Id"+position, String.valueOf(_pc.mcontactImageId()));

        editor.commit();
        pCList = this.sharedPref_LoadUser();
        return(pCList);
    }
    
    private List<PhoneCaller> sharedPref_DelUser(String position){
        SharedPreferences.Editor editor = app_preferences.edit();
        // Only this slot's keys are removed; other slots keep their numbers, so the positions of
        // the remaining contacts do not shift.
        editor.remove("n_caller_name"+position);
        editor.remove("n_caller_phoneNumber"+position);
        editor.remove("n_caller_Image_Id"+position);
        editor.commit();

        pCList = this.sharedPref_LoadUser();
        return(pCList);
    }
}
