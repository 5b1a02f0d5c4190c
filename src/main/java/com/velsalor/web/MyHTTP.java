/*
 * Static network helpers: a connectivity test, an email format test, a form POST and a GET that
 * send HTTP requests, and a firmware check entry point that ties them together. getFirmwareVersion
 * reads the firmware and hardware versions from the Bluetooth service singleton and checks for a
 * network with CheckInternet. It then calls Nolan.checkFirmware and turns its exceptions into
 * user-facing strings. Both HTTP methods relax StrictMode on the calling thread and use 6-second
 * timeouts. They report most outcomes by throwing Nolan exception types rather than by return
 * value.
 */
package com.velsalor.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.StrictMode;

import com.velsalor.nolan.Nolan;
import com.velsalor.nolan.R;
import com.velsalor.nolan.Service_Bluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHTTP {
	
	/**
	 * Only Wi-Fi and mobile data are consulted; a null NetworkInfo, as on a device without that
	 * radio, counts as not connected, and any other network type yields false.
	 */
	public static boolean CheckInternet(Context ctx)
    {
       ConnectivityManager connec =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    
        // Recupero informazioni sulla connessione WiFi
        android.net.NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Recupero informazioni sulla connessione dati
        android.net.NetworkInfo dati = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    
        // Controllo sulla connettività WiFi
        if(  wifi != null && wifi.isConnected() )
          return true;
        // Controllo sulla connettività mobile dati
        else if( dati != null && dati.isConnected() )
          return true;
        return false;
    
    }
	
	public static boolean isEmailValid(CharSequence email) {
        // matches() requires the whole sequence to fit the platform email pattern, not just a
        // substring of it.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
	
	/**
	 * Sends a request only when credentials is non-null; with null credentials it returns null at
	 * once. post_params must hold at least two entries. A 200 response with a body throws
	 * NolanFirmwareCheckExceptions carrying the status and body. Any other status shuts down the
	 * connection manager and throws with -1 and an empty string. A response without an entity
	 * falls through to return null.
	 */
	public static String HttpPostProcess(Context context, String url, String[] credentials, String[] post_params) throws ClientProtocolException, IOException, Nolan.NolanFirmwareCheckExceptions {
		
		// permitAll lets network calls run on whatever thread this is, including the main thread,
		// and the relaxed policy stays on that thread after the method returns.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);

	    }
		
		// Both limits are 6000 ms: one for opening the connection, one for waiting on data from
		// the socket.
		int timeoutConnection = 6000;
		int timeoutSocket = 6000;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        
        if(credentials != null) {
        	// The credentials are registered for that host on any port (-1), so they apply only to
        	// requests to that host.
        	client.getCredentialsProvider().setCredentials(new AuthScope("www.firmware-server.example",-1), new UsernamePasswordCredentials(credentials[0],credentials[1]));
        	HttpPost httppost = new HttpPost(url);
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	nameValuePairs.add(new BasicNameValuePair("vfirmware", post_params[0]));
        	nameValuePairs.add(new BasicNameValuePair("vhardware", post_params[1]));
        	// The body is URL-encoded as UTF-8 with fields vfirmware and vhardware taken from
        	// post_params[0] and post_params[1].
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        	HttpResponse response = client.execute(httppost);
        	HttpEntity entity = response.getEntity();
        	
        	// The outcome is always reported through the exception
        	if (entity != null) {
        		int statusCode = response.getStatusLine().getStatusCode();
        		if(statusCode == 200) {
        			String result = EntityUtils.toString(entity);
        			throw new Nolan.NolanFirmwareCheckExceptions(context, statusCode, result);
        		}
        		else {
        			client.getConnectionManager().shutdown();
        			throw new Nolan.NolanFirmwareCheckExceptions(context, -1, "");
        		}        	      
        	}	        	
        }
        return null;
	}
	
	/**
	 * Any failure while executing the request, such as a timeout, becomes
	 * NolanRegistrationExceptions(-1, null), and a non-200 status carries the status and body. On
	 * success it returns {name, surname, country} from the "results" object, or null when the JSON
	 * is malformed or a key is missing.
	 */
	public static String[] HttpGetProcess(String url, String[] credentials) throws IOException, Nolan.NolanRegistrationExceptions {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);

	    }
		
		int timeoutConnection = 6000;
		int timeoutSocket = 6000;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        
        // Unlike the POST, the request is sent even when no credentials are given.
        if(credentials != null) {
        	client.getCredentialsProvider().setCredentials(new AuthScope("www.firmware-server.example",-1), new UsernamePasswordCredentials(credentials[0],credentials[1]));
        }

        HttpResponse response;
        HttpEntity entity;
        try {

        	HttpGet httpGet = new HttpGet(url);

        	response = client.execute(httpGet);
        	entity = response.getEntity();
        } 
        catch(Exception e) {
        	throw new Nolan.NolanRegistrationExceptions(-1, null);
        }

        if (entity == null) {
        	throw new Nolan.NolanRegistrationExceptions(-1, null);
        }

        int statusCode = response.getStatusLine().getStatusCode();
        // The body is read before the status test so that an error response's body can travel in
        // the exception.
        String result = EntityUtils.toString(entity);
        if(statusCode != 200) {
        	throw new Nolan.NolanRegistrationExceptions(statusCode, result);
        }

        String name = null;
        String surname = null;
        String country = null;
        try {
        	// getString throws on a missing key, so earlier fields can be set while later ones
        	// stay null; the all-non-null test below rejects such partial results.
        	JSONObject json_base = new JSONObject(result);
        	JSONObject json_results = json_base.getJSONObject("results");
        	
        	name = json_results.getString("name");
        	
        	surname = json_results.getString("surname");
        	
        	country = json_results.getString("country");
        	
        	
        } catch (JSONException e) {
        	// Malformed answer: reported as null below
        }
        
        if(name != null && surname != null && country != null) {
        	String[] response_JSON = { name, surname, country };
        	return response_JSON;
        }
        else {
        	return null;
        }
	}
	
	/**
	 * Returns null when Nolan.checkFirmware returns normally, otherwise a message string for
	 * display.
	 */
	static public String getFirmwareVersion(Context context) {
        	
        String parameters[] = new String[2];
        
        // If the service instance is null, both entries stay null and are still passed to
        // checkFirmware.
        if(Service_Bluetooth.getInstance() != null) {
        	parameters[0] = Service_Bluetooth.getInstance().setting_firmwareVersion;
        	parameters[1] = Service_Bluetooth.getInstance().setting_hardwareVersion;
        }
  
        if(MyHTTP.CheckInternet(context) == true)
        {
                try {
                	Nolan.checkFirmware(context, parameters);
        			return null;
        		} catch (ClientProtocolException e) {
        			return context.getResources().getString(R.string.Info_Popup_Error_ServerError);
        		} catch (IOException e) {
        			return context.getResources().getString(R.string.Info_Popup_Error_ServerError);
        		} catch (Nolan.NolanFirmwareCheckExceptions e) {
        			// The exception's own message is returned unchanged, so that exception type
        			// decides the text shown.
        			return e.getMessage();
        		} 
        }

        else
        {
                return context.getResources().getString(R.string.Info_Popup_Error_Missing_Network_Connection);
                
        }
	}

};
