/*
 * Static helpers used across the app: they pick a logo drawable for a device family string, map
 * the default locale's language to a supported code or language-region tag, and check whether
 * Service_Bluetooth is among the running services. They also decide from a family and version
 * string whether a change applies, dim a view, and read and write single string values in two
 * SharedPreferences files. getLogo reads the family from the live Service_Bluetooth instance,
 * while getLogoFooter takes it as an argument. Every preference getter returns an empty string
 * when its key was never written.
 */
package com.velsalor.nolan;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.Locale;

public class Utility {
	
	public static Drawable getLogo(Context ctx)
	{
		// With no Service_Bluetooth instance there is no family to look up, so the method returns
		// null without touching the service.
		if(Service_Bluetooth.getInstance()==null)
			return null;
		
		final String curDevFam = Service_Bluetooth.getInstance().device_family();
		// The checks below are independent ifs, not else-if, but the literals all differ, so at
		// most one matches. An unlisted family, e.g. "B6", leaves mDrawable null, so callers must
		// handle a null logo. "B1-3" and "B1-4" both map to the same bone logo.
		Drawable mDrawable = null;
		if(curDevFam.equals("B4")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bfour_full);
		if(curDevFam.equals("B1-4")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bone_full);
		if(curDevFam.equals("X4")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bxfour_full);
		if(curDevFam.equals("B1-3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bone_full);
		if(curDevFam.equals("BT3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_btthree_full);
		if(curDevFam.equals("M5")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_mfive_full);
		if(curDevFam.equals("B5")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bfive_full);
		if(curDevFam.equals("X5")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bxfive_full);
		if(curDevFam.equals("B3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bthree_full);
		if(curDevFam.equals("M3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_mthree_full);
		if(curDevFam.equals("BX1")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bxone_full);
		if(curDevFam.equals("M1")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_mone_full);
		if(curDevFam.equals("B1v04")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bonefour_full);
		if(curDevFam.equals("B5L")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bfivel_full);
		
		return mDrawable;
	}
	
	public static Drawable getLogoFooter(Context ctx, String family)
	{
		// This uses the same family-to-resource table as getLogo, but with footer drawables.
		// family must be non-null because equals is called on it, and an unlisted family returns
		// null.
		Drawable mDrawable = null;
		if(family.equals("B4")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bfour_footer);
		if(family.equals("B1-4")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bone_footer);
		if(family.equals("X4")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bxfour_footer);
		if(family.equals("B1-3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bone_footer);
		if(family.equals("BT3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_btthree_footer);
		if(family.equals("M5")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_mfive_footer);
		if(family.equals("B5")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bfive_footer);
		if(family.equals("X5")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bxfive_footer);
		if(family.equals("B3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bthree_footer);
		if(family.equals("M3")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_mthree_footer);
		if(family.equals("BX1")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bxone_footer);
		if(family.equals("M1")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_mone_footer);
		if(family.equals("B1v04")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bonefour_footer);
		if(family.equals("B5L")) mDrawable= ctx.getResources().getDrawable(R.drawable.logo_bfivel_footer);
		
		return mDrawable;
	}
	
	public static String getLocalization()
	{
		String curLang = Locale.getDefault().getLanguage();
		String usedLang = "";
		
		// Listed codes pass through unchanged and anything else falls back to "en", so a
		// Portuguese device ("pt") gets "en".
		if(curLang.equals("it")) usedLang = curLang;
		else if(curLang.equals("es")) usedLang = curLang;
		else if(curLang.equals("fr")) usedLang = curLang;
		else if(curLang.equals("de")) usedLang = curLang;
		else if(curLang.equals("sl")) usedLang = curLang;
		else if(curLang.equals("us")) usedLang = curLang;
		else if(curLang.equals("ca")) usedLang = curLang;
		else usedLang = "en";
		
		return usedLang;
	}
	
	public static String getLocalizationISO()
	{
		String curLang = Locale.getDefault().getLanguage();
		String usedLang = "";
		
		// Only the language is read, so each supported language maps to a fixed language-region
		// tag whatever the device's country; "fr" on a Canadian locale still yields "fr-FR". Both
		// "us" and any unlisted language give "en-US".
		if(curLang.equals("it")) usedLang = "it-IT";
		else if(curLang.equals("es")) usedLang = "es-ES";
		else if(curLang.equals("fr")) usedLang = "fr-FR";
		else if(curLang.equals("de")) usedLang = "de-DE";
		else if(curLang.equals("sl")) usedLang = "sl-SI";
		else if(curLang.equals("us")) usedLang = "en-US";
		else if(curLang.equals("ca")) usedLang = "ca-IT";
		else usedLang = "en-US";
		
		return usedLang;
	}
	
	public static boolean isMyServiceRunning(Context ctx) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Services are matched by fully qualified class name, so the result is true only while
	        // a service of exactly the Service_Bluetooth class is reported as running.
	        if (Service_Bluetooth.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	  
	public static boolean checkIfCvcHaveToChange(String version, String device_type)
	{
		// Only the families B4, X4 and BT3 are candidates; for any other family the version string
		// is never parsed and the result is false.
		if((device_type.equals("B4") || device_type.equals("X4") || device_type.equals("BT3")))
		{
			// version must be a decimal number string: "4.0" or "4.2" returns true, "3.9" returns
			// false, and a non-numeric value throws NumberFormatException to the caller.
			if(Float.valueOf(version)>=4.0f)
				return true;
		}
		return false;
	}
	
	public static void setAlphaForView( View v, float alpha ) 
	{
	    // A zero-length AlphaAnimation from alpha to alpha with fill-after keeps the view drawn at
	    // that opacity without changing its alpha property; clearing or replacing the view's
	    // animation removes the effect.
	    AlphaAnimation animation = new AlphaAnimation( alpha, alpha );
	    animation.setDuration( 0 );
	    animation.setFillAfter( true );
	    v.startAnimation( animation );
	}
	
	//Shared Preferences manipulation for Device
		public static void setPrefDev(Context cntx, String code) {
			// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously on the calling thread,
			// and its success flag is ignored.
			SharedPreferences pref = cntx.getSharedPreferences("nolan_pref_device", 0);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putString("nolan_pref_device_key", code);
	        editor.commit();
	      }
		
		public static String getPrefDev(Context cntx) {
			SharedPreferences pref = cntx.getSharedPreferences("nolan_pref_device", 0);
			return pref.getString("nolan_pref_device_key", "");
		}
		
		//Shared Preferences manipulation for Device Family
		public static void setDeviceFamily(Context cntx, String code) {
			// The "Registration" file holds family, version, email, username and country under
			// separate keys, so each setter overwrites only its own key.
			SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putString("devicefamily", code);
	        editor.commit();
	      }
		
		public static String getDeviceFamily(Context cntx) {
			SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
			return pref.getString("devicefamily", "");
		}
		
		//Shared Preferences manipulation for Device Version
		public static void setDeviceVersion(Context cntx, String code) {
			SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putString("deviceversion", code);
	        editor.commit();
	      }
		
		public static String getDeviceVersion(Context cntx) {
			SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
			return pref.getString("deviceversion", "");
		}
		
		// Shared Preferences manipulation for Email
			public static void setEmailAddress(Context cntx, String code) {
				SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
		        SharedPreferences.Editor editor = pref.edit();
		        editor.putString("email", code);
		        editor.commit();
		      }
			
			public static String getEmailAddress(Context cntx) {
				SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
				return pref.getString("email", "");
			}
			
			// Shared Preferences manipulation for Username
			public static void setUsername(Context cntx, String code) {
				SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
		        SharedPreferences.Editor editor = pref.edit();
		        editor.putString("username", code);
		        editor.commit();
		      }
			
			public static String getUsername(Context cntx) {
				SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
				return pref.getString("username", "");
			}
			
			// Shared Preferences manipulation for Country
			public static void setCountry(Context cntx, String code) {
				SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
		        SharedPreferences.Editor editor = pref.edit();
		        editor.putString("country", code);
		        editor.commit();
		      }
			
			public static String getCountry(Context cntx) {
				SharedPreferences pref = cntx.getSharedPreferences("Registration", 0);
				return pref.getString("country", "");
			}
}
