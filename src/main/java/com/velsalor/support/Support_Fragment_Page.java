/*
 * Fragment for one manual page. It takes the Feature passed in its arguments, shows the feature
 * name as the title, and lists each category with its text lines through Adapter_Support.
 */
package com.velsalor.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsalor.graphics.Fonts;
import com.velsalor.nolan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Support_Fragment_Page extends Fragment
{

	private Adapter_Support adapter;
	private ArrayList<String> categories;
	private HashMap<String,List<String>> features;
	
	private View view_page1;	
	private String title;
	
	private Context mContext;
	
	public Support_Fragment_Page(){}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Without a parent there is nothing to inflate into, so no view is created.
		if (container == null) 
        {
            return null;
        }
		
		Bundle args = getArguments();
		// Set by Support_Fragment_Container under the key "Feature".
		Manual.Feature ft = (Manual.Feature)args.getSerializable("Feature");
		
		mContext = container.getContext();
		
		categories = new ArrayList<String>();
		features = new HashMap<String,List<String>>();
		
		title = ft.name();
		// keys() gives the display order and getMap() the lines per category; the adapter uses
		// these lists directly.
		categories = ft.keys();
		features = ft.getMap();
		
		adapter = new Adapter_Support(mContext,R.layout.support_list_features, categories, features);
		
		
		view_page1 = (LinearLayout)inflater.inflate(R.layout.support_page1, container, false);
		TextView txtView = (TextView) view_page1.findViewById(R.id.txt_category);
		txtView.setText(title);
		txtView.setTypeface(Fonts.getVerdanaBoldFont(mContext.getAssets()));
		
		
		ListView main_list = (ListView)view_page1.findViewById(R.id.list_feature);
		main_list.invalidate();
		main_list.setAdapter(adapter);
		// A zero cache hint avoids a solid colour behind the list while it scrolls.
		main_list.setCacheColorHint(0);
		main_list.setSelector(R.drawable.support_selector_feature);
		
		return view_page1;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Marks the fragment as visible to the user each time its state is saved.
		setUserVisibleHint(true);
	}

}
