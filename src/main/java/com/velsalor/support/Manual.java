/*
 * Loads a device manual from a localized JSON asset and turns it into a list of Feature pages. The
 * constructor calls loadJSON, which reads the whole asset into memory and hands the text to
 * parseJson. parseJson sets model, version and firmware as a side effect and returns the Feature
 * list. Callers first use the static getManual to turn a device family and version into the
 * asset's base name.
 */
package com.velsalor.support;

import android.content.Context;
import android.content.res.AssetManager;

import com.velsalor.nolan.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manual
{
	/**
	 * Used only to reach the asset manager while loading.
	 */
	private Context ctx = null;
	
    private String model;
    private String version;
    private String firmware;
	/**
	 * Starts as an empty list in the constructor. It stays empty when the asset can't be read and
	 * becomes null when the JSON can't be parsed, so callers need to check both cases.
	 */
	private ArrayList<Feature> features_List = null;
	
	/**
	 * One swipe page of the manual: a title plus ordered categories, each mapped to its list of
	 * text lines.
	 */
	public class Feature implements Serializable
	{
		private String name;
		private HashMap<String,List<String>> features = new HashMap<String,List<String>>();
		/**
		 * Keeps the order in which categories were added, which the HashMap alone does not.
		 */
		private ArrayList<String> keys = new ArrayList<String>();
		
		public void name(String name)
		{
			this.name = name;
		}
		
		public String name()
		{
			return name;
		}
		
		/**
		 * Adding the same category twice replaces its list in the map but appends the key again,
		 * so keys() then lists it twice and both entries show the latest list.
		 */
		public void add(String category,List<String> features)
		{
			this.features.put(category,features);
			keys.add(category);
		}
		
		public ArrayList<String> keys()
		{
            return keys;
        }
		
		public HashMap<String,List<String>> getMap()
		{
			return features;	
		}
		
	}
	
    /**
     * Orders features by name with String.compareTo, which is case-sensitive lexicographic order.
     */
    public class CustomComparator implements Comparator<Feature>  
    {  
        public int compare(Feature arg0, Feature arg1) 
        {  
            return arg0.name().compareTo(arg1.name());  
        }  
    }  
    
    public void model(String model)
    {
    	this.model = model;
    }
    
    public String model()
    {
    	return model;
    }
    
    public void version(String version)
    {
    	this.version = version;
    }
    
    public String version()
    {
    	return version;
    }
    
    public void firmware(String firmware)
    {
    	this.firmware = firmware;
    }
    
    public String firmware()
    {
    	return firmware;
    }
    
    public List<Feature> features_List()
    {
    	return features_List;
    }
    
    /**
     * Throws if features_List is null, as it is after a parse failure, so check features_List()
     * first.
     */
    public int features_lenght()
    {
    	return features_List.size(); 
    }

    /**
     * FileName is the base name from getManual, and ".json" is appended here. Loading runs
     * synchronously on the calling thread, and loadJSON's return code is dropped.
     */
    public Manual(Context ctx, String FileName)
    {
		this.ctx = ctx;
		
		features_List = new ArrayList<Feature>();

		loadJSON(FileName+".json");
	}
	
    /**
     * Returns 0 on success, and -1 if the asset can't be opened or read or if parsing fails.
     */
    private int loadJSON(String FileName)
    {
        AssetManager am = ctx.getAssets();
        InputStream is = null;
        ByteArrayOutputStream outputStream;
        
        /* load json file*/
        try 
        {
            is = am.open("manuals/"+Utility.getLocalization()+"/"+FileName);

            outputStream = new ByteArrayOutputStream();
            // Copies in 1 KB chunks until read returns -1, so an asset of any size is read whole.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1)
            {
                outputStream.write(buffer,0,len);
            }
            outputStream.close();
            is.close();
        } 
        catch (IOException ex){return -1;}
        
        /* parse json file*/
        features_List = parseJson(ctx,outputStream.toString());
        if(features_List == null)
        {
        	return -1;
        }
        
        return 0;
    }
	
	  /**
	   * Expects {"Model":..,"Version":..,"Firmware":..,"Features":[...]}. Every key of each
	   * Features element becomes one Feature. That key's value is an array of objects, each
	   * mapping one category name to an array of strings. Example:
	   * {"Features":[{"Intercom":[{"Pairing":["a","b"]}]}]} gives one Feature "Intercom" whose
	   * category "Pairing" holds [a, b].
	   */
	  private ArrayList<Feature> parseJson(Context context,String jsonString)
	  {
		  // Empty text gives null, the same as a parse failure.
		  if (jsonString.equals(""))
		  {
			  return null;
		  }
	        
		  JSONObject obj = null,subElement = null;
		  JSONArray array = null;
 
		  try 
		  {
			  obj = new JSONObject(jsonString);
			  // The header fields are stored before Features is read, so they stay set even if
			  // null is returned later.
			  model(obj.getString("Model"));
			  version(obj.getString("Version"));
			  firmware(obj.getString("Firmware"));
			  
			  array = obj.getJSONArray("Features");
		  } 
		  catch (JSONException e) {return null;}
    		
		  ArrayList<Feature> result = new ArrayList<Feature>();
    		
		  for (int i=0 ;i<array.length();i++)
		  {
			  // A malformed element discards the whole result instead of being skipped.
			  try 
			  {
				  subElement = array.getJSONObject(i);
				  JSONArray lbl = subElement.names();
			
				  for (int j=0 ;j<lbl.length();j++)
				  {
					  String feature_str = lbl.getString(j);
	        			 
					  Feature ft = new Feature();
					  ft.name(feature_str);
	            		
					  JSONArray list = subElement.getJSONArray(feature_str);
	            		
					  for (int k=0;k<list.length();k++)
					  {
						  JSONObject obj2 = list.getJSONObject(k);	            		    
						  // Only the first name of each inner object is used, and any further keys
						  // in that object are ignored.
						  String str = obj2.names().getString(0);
	            		      
						  JSONArray m_jArry = obj2.getJSONArray(str);
						  List<String> features = new ArrayList<String>();
	            		      
						  for (int l=0;l<m_jArry.length();l++)
						  {
							  String value = m_jArry.getString(l);
	            		    
							  features.add(value);
						  }
	            		    	
						  ft.add(str, features);
					  }
						
					  result.add(ft);
				  }
	        		
			  } 
			  catch (JSONException e1) {return null;}
		  }
	     
		  return result;
	  }

	  /**
	   * Maps a device family and variant to a manual base name, and an unknown family yields "".
	   * For M5, B5, X5 and B5L, version "S" picks the _S manual and any other value picks the _F
	   * one, e.g. ("B5","F") gives "B5_F". The other families ignore version.
	   */
	  public static String getManual(String family,String version)
	  {
           String ret_str = "";
           
           if(family.equals("B4"))
           {
        	   ret_str = "B4_S";
           }
           else if(family.equals("B1-4"))
           {
        	   ret_str = "B1-4_S";
           }
           else if(family.equals("X4"))
           {
        	   ret_str = "X4_S";
           }
           else if(family.equals("B1-3"))
           {
        	   // B1-3 shares the B1-4_S manual.
        	   ret_str = "B1-4_S";
           }
           else if(family.equals("BT3"))
           {
        	   ret_str = "BT3_S";
           }
           else if(family.equals("M5"))
           {
        	   if(version.equals("S"))
        	   {
        		   ret_str = "M5_S";
        	   }
        	   else
        	   {
        		   ret_str = "M5_F";
        	   }
           }
           else if(family.equals("B5"))
           {
        	   if(version.equals("S"))
        	   {
        		   ret_str = "B5_S";
        	   }
        	   else
        	   {
        		   ret_str = "B5_F";
        	   }
           }
           else if(family.equals("X5"))
           {
        	   if(version.equals("S"))
        	   {
        		   ret_str = "X5_S";
        	   }
        	   else
        	   {
        		   ret_str = "X5_F";
        	   }
           }
           else if(family.equals("B3"))
           {
        	   ret_str = "B3_S";
           }
           else if(family.equals("M3"))
           {
        	   ret_str = "M3_S";
           }
           else if(family.equals("BX1"))
           {
        	   ret_str = "BX1_S";
           }
           else if(family.equals("M1"))
           {
        	   ret_str = "M1_S";
           }
           else if(family.equals("B1v04"))
           {
        	   ret_str = "B1v04_S";
           }
           else if(family.equals("B5L"))
           {
        	   if(version.equals("S"))
        	   {
        		   ret_str = "B5L_S";
        	   }
        	   else
        	   {
        		   ret_str = "B5L_F";
        	   }
           }
           
           return ret_str;
	  }
	
}
