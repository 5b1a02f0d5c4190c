/*
 * Loads Typefaces from font files in the app's assets; nothing is cached here, so each call goes
 * back to Typeface.createFromAsset with the file path.
 */
package com.velsalor.graphics;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Fonts {
	
	
	
	/**
	 * Called for each inflated row and each dialog text; the path is relative to the assets root.
	 */
	public static Typeface getVerdanaFont(AssetManager assets)
	{
			
	    Typeface verdana = Typeface.createFromAsset(assets,"fonts/Verdana.ttf");
	    return verdana;
	}
	
	
	public static Typeface getVerdanaBoldFont(AssetManager assets)
	{
			
	    Typeface verdanaBold = Typeface.createFromAsset(assets,"fonts/Verdana Bold.ttf");
	    return verdanaBold;
	}
	public static Typeface getGood_TimesFont(AssetManager assets)
	{
			
	    Typeface good_times = Typeface.createFromAsset(assets,"fonts/Good_Times.ttf");
	    return good_times;
	}
	
	
	public static Typeface getGunShip2(AssetManager assets)
	{
			
	    Typeface gunship2 = Typeface.createFromAsset(assets,"fonts/GUNSHIP2.ttf");
	    return gunship2;
	}
	
	public static Typeface getGunV2E(AssetManager assets)
	{
			
	    Typeface gunv2e = Typeface.createFromAsset(assets,"fonts/gunv2e.ttf");
	    return gunv2e;
	}
	
	
	
	
	
	
	
	

}
