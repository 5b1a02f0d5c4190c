/*
 * Builds a support email with the user's name and country, device details and the connected unit's
 * hardware and firmware versions, and hands it to an email app. sendEmail returns an empty string
 * when an app was started and email_Alert when none can take the intent, so callers show any
 * non-empty result.
 */
package com.velsalor.support;

import android.content.Context;
import android.content.Intent;

import com.velsalor.nolan.Service_Bluetooth;
import com.velsalor.nolan.Utility;

public class Email
	{

		private static String email_Header = "Android APP";
		private static String email_Subject = "N-COM APP";
		private static String email_Address = "info@support.example";
		
		public static String email_Alert = "No email clients installed";

		public static String sendEmail( Context context )
			{
				String email = Utility.getEmailAddress( context );
				String username = Utility.getUsername( context );
				String country = Utility.getCountry( context );
				
				String message = "";
				// Placeholders are used if either value is empty, so a partly filled profile shows
				// neither value.
				if ( username.equals( "" ) || country.equals( "" ) )
					{
						message = "Username: X Y" + "\n" + 	"Country: ZZ" + "\n\n";
					}
				else
					{
						message = "Username: " + username + "\n" + 	"Country: " + country + "\n\n";
					}

				message += email_Header + "\n\n"; 
				message += "Mobile: " + getDeviceDebugInfo( ) + "\n\n";

				// Version fields are read from the Bluetooth service only when its instance
				// exists; otherwise XX is sent.
				if ( Service_Bluetooth.getInstance() != null )
					{
						message += "HW: " + Service_Bluetooth.getInstance().setting_hardwareVersion + "\n\n";
						message += "FW: " + Service_Bluetooth.getInstance().setting_firmwareVersion + "\n\n";
					}
				else
					{
						message += "HW: " + "XX" + "\n\n";
						message += "FW: " + "XX" + "\n\n";
					}
				
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "message/rfc822" );
				
				// With no user address, or one equal to the support address, mail goes only to
				// support; otherwise it goes to the user with support in CC.
				if (email.equals("") || email.equals(email_Address))
					{
					intent.putExtra( Intent.EXTRA_EMAIL, new String[]
							{email_Address} );
					}
				else
					{
					intent.putExtra( Intent.EXTRA_EMAIL, new String[] {email} );
					intent.putExtra( Intent.EXTRA_CC, new String[] {email_Address} );
					}
									
				intent.putExtra( Intent.EXTRA_SUBJECT, email_Subject );
				intent.putExtra( Intent.EXTRA_TEXT, message );

				// Checked first because startActivity throws when no activity can handle the
				// intent.
				if ( intent.resolveActivity( context.getPackageManager( ) ) == null )
					{
						return email_Alert;
					}
				else
					{
						context.startActivity( intent );
					}

				return "";
			}

		public static String getDeviceDebugInfo( )
			{
				// The os.version property holds the kernel version on Android.
				String debugInfo = "\n OS Version: " + System.getProperty( "os.version" ) + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
				debugInfo += "\n OS API Level: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")";
				debugInfo += "\n Device: " + android.os.Build.DEVICE;
				debugInfo += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
				debugInfo += "\n Manufacturer: " + android.os.Build.MANUFACTURER;


				return debugInfo;
			}

	}
