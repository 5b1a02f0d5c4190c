/*
 * Full-screen activity that shows one device manual as swipeable pages with a row of bullet
 * indicators. onCreate settles the device family and version, turns them into a manual name with
 * Manual.getManual, and builds the UI in loadGUI with one Support_Fragment_Page per Feature.
 * Tapping the family logo opens Alert_Support. Its choice comes back through OnSelected, which
 * returns family and version as the activity result and closes. Leaving through the home button or
 * back key also calls Service_Bluetooth.cmd_release.
 */
package com.velsalor.support;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.velsalor.graphics.Adapter_Pager;
import com.velsalor.nolan.R;
import com.velsalor.nolan.Service_Bluetooth;
import com.velsalor.nolan.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Support_Fragment_Container extends FragmentActivity implements Alert_Support.ManualAlertListener
{
	/**
	 * Rebuilt on every loadGUI call.
	 */
	private Manual mManual;
	public ImageView imgView_home;
	private ImageView imgView_deviceFamily;
	private TextView txtView_Friend;
	private TextView txtView_fw;
	/**
	 * Refers to this activity from inside listeners, and is cleared in onDestroy.
	 */
	private Support_Fragment_Container mContext;
	
	private ViewPager mPager;
	/**
	 * One bullet per page, with bullet i standing for page i.
	 */
	private List<ImageButton> imgBtn_Bullet_List;
	
	private String deviceFamily;
	private String deviceVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Has to run before setContentView, which follows below.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Bundle extra = getIntent().getExtras();
		if(extra != null)
		{
			deviceFamily = extra.getString("deviceFamily");
			deviceVersion = extra.getString("deviceVersion");
		}

		setContentView(R.layout.support_frame_swipe);
		
		txtView_fw = (TextView)findViewById(R.id.txtView_fw);
		imgView_deviceFamily = (ImageView)findViewById(R.id.imageFamily);
		txtView_Friend = (TextView)findViewById(R.id.txtView_Friend);
		imgView_home = (ImageView)findViewById(R.id.btn_Home);
		
		mContext = this;
		
		// Each value comes from the intent extra first, then the stored value from Utility, then a
		// fixed default (M5, S).
		if(deviceFamily == null)
		{
			if(Utility.getDeviceFamily(this).equals(""))
			{
				deviceFamily = "M5";
			}
			else
			{
				deviceFamily = Utility.getDeviceFamily(mContext);
			}
		}
		
		if(deviceVersion == null)
		{
			if(Utility.getDeviceVersion(mContext).equals(""))
			{
				deviceVersion = "S";
			}
			else
			{
				deviceVersion = Utility.getDeviceVersion(mContext);
			}
		}
		
		loadGUI(Manual.getManual(deviceFamily,deviceVersion));
		
    	imgView_deviceFamily.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				Alert_Support.getInstance(mContext);
				Alert_Support.show();
			}
		});
    	
    	imgView_home.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			finish();
    			
    			Service_Bluetooth.cmd_release();
    		}
    	});
	}
		
    private void loadGUI(String manualName)
    {
		// getManual never returns null, so this guard only matters for other callers.
		if(manualName == null)
		{
			return;
		}
		 
		mManual = null;
		imgBtn_Bullet_List = null;
	    imgBtn_Bullet_List = new ArrayList<ImageButton>();
 
		mManual = new Manual(mContext,manualName);
	    // Null means the JSON failed to parse, and zero features means the asset was not read or
	    // listed none; both close the activity.
	    if(mManual.features_List() == null)
	    {
	    	finish();
	    	return;
	    }
	    
	    if(mManual.features_lenght() == 0)
	    {
	    	finish();
	    	return;
	    }
	    
	    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	    List<Manual.Feature> features = mManual.features_List();
	    Iterator it = features.iterator();
    	int index = 0;
	    
	    // Each Feature travels to its page as a Serializable argument under "Feature", which
	    // Support_Fragment_Page reads back. The index check caps the loop at the feature count,
	    // which equals the list size.
	    while(it.hasNext())
	    {
	        Manual.Feature new_ft = (Manual.Feature)it.next(); 
	        Bundle bundle = new Bundle();
	        bundle.putSerializable("Feature", new_ft);
	        Support_Fragment_Page fragment = new Support_Fragment_Page();
	        fragment.setArguments(bundle);
	        fragments.add(fragment);
	        
	        index++;
	        if(index >= mManual.features_lenght())
	        {
	            break;
	        }
	                
	    }
    	
    	LinearLayout lay = (LinearLayout)findViewById(R.id.LinearLayout_parameters2_1);
    	lay.removeAllViews();
    	lay.setPadding(30, -1, 30, -1);

	    LinearLayout lay2 = new LinearLayout(this);
	    ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	lay2.setLayoutParams(params2);
	    lay2.setGravity(Gravity.CENTER);
    	
		for(int i=0;i<mManual.features_lenght();i++)
		{
		    ImageButton btn = new ImageButton(this);
		    // Zero width with weight 1 makes the bullets share the row equally.
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		    btn.setLayoutParams(params);
		    // The view id doubles as the page index, so the click handler jumps straight to page
		    // i.
		    btn.setId(i);
		    btn.setBackgroundColor(getResources().getColor(R.color.transparent2));
		    btn.setImageResource(R.drawable.bullet_off);
		    // Page 0 is shown first, so its bullet starts lit.
		    if(i==0)
		    {
		    	btn.setImageResource(R.drawable.bullet_on);
		    }
		    btn.setOnClickListener(new View.OnClickListener() 
		    {
		    	public void onClick(View v) 
		    	{
		    	    mPager.setCurrentItem(v.getId()); 
		    	}
			});

		    lay2.addView(btn);
		    imgBtn_Bullet_List.add(btn);
		}
    	
    	lay.addView(lay2);
    	
    	Adapter_Pager adapter = new Adapter_Pager(super.getSupportFragmentManager(),fragments);
 
    	mPager = (ViewPager)super.findViewById(R.id.pager);
        mPager.removeAllViews();
        mPager.setAdapter(adapter);
   	
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
        {
			public void onPageScrollStateChanged(int arg0) {}

			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			// Refreshes every bullet so only the current page's one is lit, whether the page
			// changed by swipe or by a bullet tap.
			public void onPageSelected(int arg0) 
			{
				setBullet(mPager.getCurrentItem());
			}
		});

        // Model, version and firmware come from the JSON header that Manual parsed, and version
        // "F" adds the Friends label.
        imgView_deviceFamily.setImageDrawable(Utility.getLogoFooter(mContext,mManual.model()));
        if(mManual.version().equals("F"))
        {
        	txtView_Friend.setText("Friends");
        }
        else
        {
        	txtView_Friend.setText("");
        }
        txtView_fw.setText(mManual.firmware());
        
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The flag is cleared only when a service instance exists.
		if(Service_Bluetooth.getInstance() != null)
		{
			Service_Bluetooth.getInstance().appIsForeground = false;
		}
		
    	// Turns off the exit transition animation.
    	overridePendingTransition(0,0);
	}
	
	@Override
	protected void onDestroy() 
	{
		mContext = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		// Only the first press of a held back key acts. It mirrors the home button and consumes
		// the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        { 
			finish();
			
			Service_Bluetooth.cmd_release();
			
            return true;
        }
        return super.onKeyDown(keyCode, event);    
    }
	
	private void setBullet(int position)
	{
		// Fetched once per call and shared by all bullets.
		Drawable off = getResources().getDrawable(R.drawable.bullet_off);
		Drawable on = getResources().getDrawable(R.drawable.bullet_on);
		ImageButton btn;
		for(int i=0;i<imgBtn_Bullet_List.size();i++)
		{
			btn = imgBtn_Bullet_List.get(i);
			
			if(i==position)
			{
			    btn.setImageDrawable(on);
			}
			else
			{
				btn.setImageDrawable(off);
			}
		}
	}

	/**
	 * Called by Alert_Support with a manual name such as "B1-4_S". The part before the first
	 * underscore becomes deviceFamily and the next part deviceVersion, giving "B1-4" and "S". The
	 * name must contain an underscore, as every getManual result does.
	 */
	public void OnSelected(String manual)
	{
		String[] dev_info = manual.split("_");
		Intent intent = new Intent();
		intent.putExtra("deviceFamily", dev_info[0]);
		intent.putExtra("deviceVersion", dev_info[1]);
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
