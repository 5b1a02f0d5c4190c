/*
 * Shows a title-less dialog with one radio button per manual found in the localized assets folder,
 * and reports the chosen manual's ID to the hosting context. The dialog, context, radio group and
 * instance live in static fields, so only the latest dialog is kept. getInstance builds a new one
 * after closing any previous dialog, and show and close act on that static dialog, so callers call
 * getInstance and then show. Picking a button closes the dialog and turns the button label back
 * into an ID such as "B1-4_F". It then passes that ID to the context, which must implement
 * ManualAlertListener.
 */
package com.velsalor.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.velsalor.nolan.R;
import com.velsalor.nolan.Utility;

import java.io.IOException;

public class Alert_Support
	{
		private static Alert_Support instance = null;
		private static Dialog dialog;
		private static Context context;
		/**
		 * Implemented by the context given to the constructor; it receives the ID of the selected
		 * manual.
		 */
		public static interface ManualAlertListener
			{
				void OnSelected(String selection);
			}
		private ManualAlertListener listener;
		
		
		/**
		 * Root assets folder; the subfolder below it is named by Utility.getLocalization().
		 */
		String manualRootFolder = "manuals";
		String manualLocalFolder = "en";
		
		/**
		 * Each manual has an ID, used in asset file names and in the reported selection, and a
		 * label shown on its button. B1-4, BT3, M3, X4 and X5 are the only ones whose label
		 * differs from the ID.
		 */
		private static String MANUAL_BT3_ID = "BT3";
		private static String MANUAL_BT3_TEXT = "BLUETOOTH KIT3";
		private static String MANUAL_M3_ID = "M3";
		private static String MANUAL_M3_TEXT = "MULTI 3";
		private static String MANUAL_B1_ID = "B1-4";
		private static String MANUAL_B1_TEXT = "B1/B1.4";
		private static String MANUAL_B4_ID = "B4";
		private static String MANUAL_B4_TEXT = "B4";
		private static String MANUAL_B5_ID = "B5";
		private static String MANUAL_B5_TEXT = "B5";
		private static String MANUAL_M5_ID = "M5";
		private static String MANUAL_M5_TEXT = "M5";		
		private static String MANUAL_X4_ID = "X4";
		private static String MANUAL_X4_TEXT = "BX4";
		private static String MANUAL_X5_ID = "X5";
		private static String MANUAL_X5_TEXT = "BX5";
		private static String MANUAL_B3_ID = "B3";
		private static String MANUAL_B3_TEXT = "B3";		
		private static String MANUAL_BX1_ID = "BX1";
		private static String MANUAL_BX1_TEXT = "BX1";
		private static String MANUAL_B5L_ID = "B5L";
		private static String MANUAL_B5L_TEXT = "B5L";
		private static String MANUAL_M1_ID = "M1";
		private static String MANUAL_M1_TEXT = "M1";
		private static String MANUAL_B1v04_ID = "B1v04";
		private static String MANUAL_B1v04_TEXT = "B1v04";
		
		/**
		 * File names carry F or S after an underscore, reported IDs end in _F or _S, and friends
		 * manuals get " Friends" appended to their label.
		 */
		private static String MANUAL_FRIEND_ID = "_F";	
		private static String MANUAL_FRIEND_TEXT = " Friends";
		private static String MANUAL_STANDARD_ID = "_S";
		private static RadioGroup radGrp_Manuals;
		
		/**
		 * A null context leaves everything unchanged. Otherwise the context is cast to
		 * ManualAlertListener, which throws if it does not implement it, and the dialog is built
		 * and filled before any show call.
		 */
		public Alert_Support( Context context )
			{
				if ( context == null )
					{
						return;
					}
					
				Alert_Support.context = context;
				listener = (ManualAlertListener)context;
				
				dialog = new Dialog( Alert_Support.context )
					{
						// Any key press, including back, closes the dialog and clears the
						// instance; returning false leaves the key unconsumed.
						@Override
						public boolean onKeyDown( int keyCode, KeyEvent event )
							{
								Alert_Support.close();
								return false;
							}
					};
				
				dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
				dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
				dialog.setContentView( R.layout.activity_dialog_support );
				
				radGrp_Manuals = (RadioGroup)dialog.findViewById( R.id.radGrp_Manuals );
				listAssetFiles(manualRootFolder);
			}
            
		/**
		 * Always returns a fresh instance; an existing one is closed first so its dialog is not
		 * left on screen when the static fields are replaced.
		 */
		public static Alert_Support getInstance( Context context )
			{
				
				if ( instance == null )
					{
						instance = new Alert_Support( context );
					}
				else
					{
						Alert_Support.close();
						instance = new Alert_Support(context );
					}
					
				return instance;
			}
			
		/**
		 * Requires a prior getInstance call with a non-null context, or dialog is still null.
		 */
		public static void show()
			{
				dialog.show();
			}

		/**
		 * Dismiss errors are ignored, and the instance is cleared in every case, so the next
		 * getInstance call takes its first branch.
		 */
		public static void close()
			{
				if ( dialog != null )
					{
						try
							{
								if ( dialog != null )
									{
										dialog.dismiss();
									}
							}
						catch ( Exception e )
							{
							}
						finally
							{
								instance = null;
							}
					}
			}	

		
		// adds one radio button for each manual found in the localized assets folder
		private boolean listAssetFiles( String path )
			{

				// Returns false only when the folder cannot be listed; an empty folder returns
				// true with no buttons and no listener.
				String[] list;

				try
					{
						list = Alert_Support.context.getAssets().list( path + "/" + Utility.getLocalization() );
						
						if ( list.length > 0 )
							{
								int color = context.getResources().getColor( R.color.transparent2 );

								for ( String file : list )
									{
								
										RadioButton rb = new RadioButton( context );
										   
										if (!file.equals(""))
											{
											// Each asset name must contain a dot, with an
											// underscore before it: "B1-4_F.pdf" gives ID "B1-4"
											// and flag "F". A name without them throws here or at
											// splitfile[1], and that exception is not the
											// IOException caught below.
											String manualName = file.substring( 0, file.indexOf( "." ) );
											String[] splitfile = manualName.split("_");
											
											manualName = splitfile[0];
											
											
											// Only these five IDs get a different label; for the
											// others the ID is shown as it is. Example: B1-4 with
											// flag F is shown as "B1/B1.4 Friends".
											if (manualName.equals(MANUAL_B1_ID))
												{
												manualName = MANUAL_B1_TEXT;													
												}
											if (manualName.equals(MANUAL_BT3_ID))
												{
												manualName = MANUAL_BT3_TEXT;													
												}
											if (manualName.equals(MANUAL_M3_ID))
												{
												manualName = MANUAL_M3_TEXT;													
												}
											if (manualName.equals(MANUAL_X4_ID))
												{
												manualName = MANUAL_X4_TEXT;													
												}
											if (manualName.equals(MANUAL_X5_ID))
												{
												manualName = MANUAL_X5_TEXT;													
												}
											if (splitfile[1].equals("F"))
												{
												manualName += MANUAL_FRIEND_TEXT;													
												}
											
											rb.setText( manualName);
											rb.setPadding( 10, 0, 0, 0 );
											rb.setBackgroundColor( color );
												
											rb.setButtonDrawable( R.drawable.my_selector_support_manualselection );
											
											rb.setPadding( 15, 5, 0, 5 );
    										
											radGrp_Manuals.addView( rb );
											}
	    							}
							
								// Set once after the buttons exist; it reads the selection from
								// the checked button's label, so the label format built above is
								// what it parses.
								radGrp_Manuals.setOnCheckedChangeListener( new OnCheckedChangeListener()
									{
	    
										@Override
										public void onCheckedChanged( RadioGroup group, int checkedId )
											{
												// The dialog is closed before the label is read; the
												// button stays reachable through the group passed
												// in.
												Alert_Support.close();
												
												String selectedmanual = ( (RadioButton)group.findViewById( checkedId ) ).getText().toString();
												
												// Friends labels are cut at " Friends" to get back
												// the plain label, then mapped to ID plus _F, e.g.
												// "B1/B1.4 Friends" gives "B1-4_F".
												if (selectedmanual.contains("Friend"))
													{
													selectedmanual = selectedmanual.substring( 0, selectedmanual.indexOf( MANUAL_FRIEND_TEXT ) );
														
													if (selectedmanual.equals(MANUAL_B1_TEXT))
														{
														selectedmanual = MANUAL_B1_ID + MANUAL_FRIEND_ID;
														}
													
													if (selectedmanual.equals(MANUAL_BT3_TEXT))
													{
														selectedmanual = MANUAL_BT3_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_M3_TEXT))
														{
														selectedmanual = MANUAL_M3_ID + MANUAL_FRIEND_ID;
														}
													if (selectedmanual.equals(MANUAL_X4_TEXT))
													{
														selectedmanual = MANUAL_X4_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_X5_TEXT))
													{
														selectedmanual = MANUAL_X5_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_B4_TEXT))
													{
														selectedmanual = MANUAL_B4_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_B5_TEXT))
													{
														selectedmanual = MANUAL_B5_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_M5_TEXT))
													{
														selectedmanual = MANUAL_M5_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_B3_TEXT))
													{
													selectedmanual = MANUAL_B3_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_BX1_TEXT))
													{
													selectedmanual = MANUAL_BX1_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_B5L_TEXT))
													{
													selectedmanual = MANUAL_B5L_ID + MANUAL_FRIEND_ID;
													}
													if (selectedmanual.equals(MANUAL_M1_TEXT))
													{
													selectedmanual = MANUAL_M1_ID + MANUAL_FRIEND_ID;
													}
													
													}
												else
													{
													// Standard labels map to ID plus _S, e.g. "BX5"
													// gives "X5_S". A label with no branch here is
													// reported unchanged, so a new manual needs a branch
													// in both lists.
													if (selectedmanual.equals(MANUAL_B1_TEXT))
														{
														selectedmanual = MANUAL_B1_ID + MANUAL_STANDARD_ID;
														}
													
													if (selectedmanual.equals(MANUAL_BT3_TEXT))
													{
														selectedmanual = MANUAL_BT3_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_M3_TEXT))
														{
														selectedmanual = MANUAL_M3_ID + MANUAL_STANDARD_ID;
														}
													if (selectedmanual.equals(MANUAL_X4_TEXT))
													{
														selectedmanual = MANUAL_X4_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_X5_TEXT))
													{
														selectedmanual = MANUAL_X5_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_B4_TEXT))
													{
														selectedmanual = MANUAL_B4_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_B5_TEXT))
													{
														selectedmanual = MANUAL_B5_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_M5_TEXT))
													{
														selectedmanual = MANUAL_M5_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_B3_TEXT))
													{
														selectedmanual = MANUAL_B3_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_BX1_TEXT))
													{
														selectedmanual = MANUAL_BX1_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_B5L_TEXT))
													{
														selectedmanual = MANUAL_B5L_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_M1_TEXT))
													{
													selectedmanual = MANUAL_M1_ID + MANUAL_STANDARD_ID;
													}
													if (selectedmanual.equals(MANUAL_B1v04_TEXT))
													{
													selectedmanual = MANUAL_B1v04_ID + MANUAL_STANDARD_ID;
													}
													}
												
												if ( listener != null )
													{
														listener.OnSelected( selectedmanual);
													}
											}
									} );
							}
					}
				catch (IOException e1)
					{
						return false;
					}
				return true;
			}

	}
