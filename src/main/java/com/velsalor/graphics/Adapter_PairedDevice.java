/*
 * Turns each PairedDevice in the list into a row that shows its name in Verdana and an icon chosen
 * from its attribute code; the row of the primary phone gets its own icon and a bold name.
 * ArrayAdapter keeps the list and asks getView for rows by position. getView inflates a row only
 * when no recycled one is offered, and keeps the row's child views in a ViewHolder stored as its
 * tag, so recycled rows skip the lookups. The icon and the name style are set again on every call,
 * because a recycled row still shows the previous device's look.
 */
package com.velsalor.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalor.nolan.R;
import com.velsalor.nolan.Service_Bluetooth;

import java.util.ArrayList;

public class Adapter_PairedDevice extends ArrayAdapter<PairedDevice>{

/**
 * Static, so every instance uses the asset manager of the adapter constructed last; getView reads
 * it for each Verdana lookup.
 */
private static AssetManager assets;
private static int attribute;





/**
 * devices_list is the backing list that getItem reads; textViewResourceId is passed to
 * ArrayAdapter, but getView inflates its own row layout.
 */
public Adapter_PairedDevice(Context context, int textViewResourceId, ArrayList<PairedDevice> devices_list) {
            
	super(context, textViewResourceId, devices_list);
	assets=context.getAssets();
	 
	
}

	/**
	 * Holds the child views found once per inflated row and is kept in that row's tag.
	 */
	private class ViewHolder {
        public ImageView image;
        public TextView name;
        public LinearLayout ll_container;
        
        
    }

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	
		
	    ViewHolder holder;  
	    if (convertView == null) {
	       
	        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.list_paired_device, null);
	       
	        holder = new ViewHolder();
	       
	        
	        holder.name = (TextView) convertView.findViewById(R.id.deviceName);
	      	holder.name.setTypeface(Fonts.getVerdanaFont(assets)); 
	      	
	        holder.image = (ImageView) convertView.findViewById(R.id.deviceImage);
	        holder.ll_container= (LinearLayout) convertView.findViewById(R.id.ll_container);
	       
	        convertView.setTag(holder);
	    }
	    else
	    {
	    holder = (ViewHolder) convertView.getTag();
	    	    
	    }
	    
	    PairedDevice c = getItem(position);
	    holder.name.setText(c.getDeviceName());
	    attribute=c.getAttribute();
	    // An attribute with no case here (10 to 43, above 44, or negative) shows the unknown
	    // device icon, as code 0 does.
	    switch (attribute)
	    {
	    
	    
	    case 0:
	    default:
	    	
	    	holder.image.setImageResource(R.drawable.ico_settings_unknow_device);
	    	
	    	break;
	    	
	    case 1:
	    	
	    	holder.image.setImageResource(R.drawable.ico_settings_phone_a2dp);
	    	
	    	break;
	    case 2:
	    	
	    	holder.image.setImageResource(R.drawable.ico_settings_phone);
	        	
	        	break;
	    case 3:
	    	holder.image.setImageResource(R.drawable.ico_settings_a2dp);
	    	
	    	break;
	    case 4:
	    	holder.image.setImageResource(R.drawable.ico_settings_n_com);
	    	
	    	break;
	    	
	    case 5:
	    	holder.image.setImageResource(R.drawable.ico_b2b_up2);

	    	
	    	break;
	    case 6:
	    	
	    	
	    	holder.image.setImageResource(R.drawable.ico_b2b_down2);
	    	
	    	break;
	    case 7:
	    	
	    	
	    	holder.image.setImageResource(R.drawable.ico_b2b_up4);
	    	
	    	break;
	    case 8:
	    	
	    	
	    	holder.image.setImageResource(R.drawable.ico_b2b_down4);
	    	
	    	break;
	    
	    case 9:
	    	
	    	
	    	holder.image.setImageResource(R.drawable.ico_settings_universal_intercom);
	    	
	    	break;
	    
	    
	    
	    case 44:
	    	
	    	holder.image.setImageResource(R.drawable.ico_keypad_wireless);
	    	
	    	break;
	    
	    }
	    
	   	    
	    // info_primaryphone holds a list position, with -1 meaning none: a value of 2 marks the
	    // third row, and the primary icon replaces the one the switch chose. The service instance
	    // is used here without a null check, so it must exist whenever the list is drawn.
	    if (Service_Bluetooth.getInstance().info_primaryphone!=-1
	    		&& Service_Bluetooth.getInstance().info_primaryphone==position)
	    {
	    	
	    	holder.image.setImageResource(R.drawable.ico_settings_principalphone);
	    	// Both branches set a style on the Verdana face set at inflation, because a recycled row
	    	// may come from the other branch.
	    	holder.name.setTypeface(Fonts.getVerdanaFont(assets),Typeface.BOLD);
	    	
	    }
	    else {holder.ll_container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		holder.name.setTypeface(Fonts.getVerdanaFont(assets),Typeface.NORMAL);}
	    
	   
	    
	    return convertView;
	
}




	
	


	
	
}
