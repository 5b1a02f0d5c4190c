package com.velsalor.graphics;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.velsalor.nolan.Activity_Radio;
import com.velsalor.nolan.R;
import com.velsalor.nolan.Service_Bluetooth;

/**
 * Timed progress bar for a radio band scan. It fills on a one-second timer, not on real scan
 * progress.
 */
public class ProgressRadioScan   {
	

   
    private ProgressDialog mProgressDialog;
    /**
     * maxValue is the bar's scale; interval is the number of one-second steps.
     */
    private int maxValue=10;
    private int interval; 
    private Context context;
    private static ProgressRadioScan minstance=null;   
  
    /**
     * 
     * Singleton Implementation for Custom Radio Progress
     * 
     * @param context
     * @param interval
     */
    public static ProgressRadioScan getInstance(Context context,int interval)
    {
    	// A call with another context or interval makes a new instance, so each radio screen's
    	// scan shows its own dialog. Calls with the same ones return the same instance.
    	if (minstance==null || minstance.context!=context || minstance.interval!=interval)
    	{
    		minstance=new ProgressRadioScan(context,interval);
    	}
    	return minstance;
    }    
    
    
    /** Constructor of implementation for Custom Progress Dialog
     *  
     * 
     * @param context
     * @param interval
     */
    private ProgressRadioScan(Context context,int interval)
    {
    	// With no context, mProgressDialog stays null and run() would throw.
    	if (context==null) return;
    	mProgressDialog = new ProgressDialog(context);
    	mProgressDialog.setMessage(context.getResources().getString(R.string.Radio_Scanning_Band));
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	// Not cancelable by the user; it closes only in onPostExecute.
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setTitle(context.getResources().getString(R.string.Radio_Progress_Title));
    	mProgressDialog.setMax(maxValue);
    	this.interval=interval;
    	this.context=context;
    }
    
    
    /**
     * 
     * Show and execute the Progress Dialog
     * 
     */
    
    public void run()
    {
    	mProgressDialog.show();
    	
     	// A fresh task is needed per run, since an AsyncTask executes only once.
     	DownloadFileAsync downloader=new DownloadFileAsync();
    	downloader.execute();
        
    }
    
    
        
   

    /**
     * 
     * 
     * Background AsynTask
     *
     */
    class DownloadFileAsync extends AsyncTask<String, String, String>
    {
    
    Float countValue=0.0f;
    
    	
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
           
        }
     
        @Override
        protected String doInBackground(String... value) {
           // countValue is a Float, so the division is fractional. With interval 4, steps 0 to 3
           // give 0, 3, 5 and 8, and the bar never shows 10. An interval of 0 or less skips the
           // loop.
           while (countValue<interval){
        	   //Publish progress to update the Progress Value
        	   publishProgress(""+ Integer.toString((Math.round(countValue/interval*maxValue)))  );
        	   // An interrupt only shortens that step; the count still advances.
        	   try {
        		    Thread.sleep(1000);
        			} 
        		catch (InterruptedException e) 
        		{
        		}
           
           		countValue++;
	            
	        
	            
           }
           
	            
            
           return null;
        }
 
        
        
        protected void onProgressUpdate(String... progress) {
        	
        	try    
            {
        		
               // Runs on the UI thread.
               mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        	   
            }
            catch (Exception e)     
            {
               // If app leave the screen the mProgressDialog will cause error on progress update
            }
           
        	
        }
 
        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(String result) {
        	
        	// The scan is over: the static instance no longer holds this dialog and its screen.
        	minstance=null;
        
        	try{
        	
	            Activity_Radio activity_radio=Activity_Radio.getInstance();
	        	
	        	
	            if (activity_radio!=null)
	            {
	            	// Rotation is enabled again once the timer ends.
	            	Graphics.enableRotation(activity_radio);
	            }
	            
	            mProgressDialog.dismiss();
	            // Tells Activity_Radio the scan finished: arg1 27, arg2 1.
	            if (Activity_Radio.getInstance()!=null)
            	  Activity_Radio.getInstance().getHandler().obtainMessage(Service_Bluetooth.ServiceBluetooth_Id, Service_Bluetooth.BT_STATE_RADIO_SCAN_PROGRESS, 1, "-1").sendToTarget();
        	}
        	catch (Exception e)
        	{//If app leave the screen the mProgressDialog will cause error on postexecute
        	}
        	
        	
        
        	
        }
 
    }
}
