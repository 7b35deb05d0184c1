/*
 * Checks reachability by sending a blocking GET to the configured base URL. Only HTTP 200 counts
 * as available. Because the network I/O is synchronous, Android requires it to run off the main
 * thread.
 */
package it.brinotor.utils;

import android.util.Log;

import it.brinotor.target.TargetCostants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class NetSyncConnectionChecker {
	private final String SERVICE_TYPE_REQUEST = "GET";
	private final int	 OK = 200;			  
	/**
	 * In milliseconds. It applies only to connecting; no read timeout is set.
	 */
	private final int 	 TIMEOUT = 5000;
	private final String mBaseUrl = TargetCostants.BASE_URL;
		
	public NetSyncConnectionChecker(){
	}
	
	public boolean isConnectionAvailable(){
		boolean responseResult = false;
				
		try{
			URL urlObj = new URL(mBaseUrl);

			HttpURLConnection httpUrlConnection =  (HttpURLConnection) urlObj.openConnection();
	        httpUrlConnection.setConnectTimeout(TIMEOUT);
	        
	        httpUrlConnection.setRequestMethod(SERVICE_TYPE_REQUEST);
	        int responseCode = httpUrlConnection.getResponseCode();
	        Log.d("NetworkUtils", "Response code = " + Integer.toString(responseCode));
	        
	        // Any other code, such as a redirect or 204, counts as unavailable.
	        if(responseCode == OK)
	        	responseResult = true;
			
		} 
		catch (SocketTimeoutException tOut){
			responseResult = false;
			Log.d("NetworkUtils", "Time out");			
		} 
		catch (UnknownHostException unknownHost) {
			responseResult = false;
			Log.d("NetworkUtils", "Unknown host");
		} 
		catch (IOException ioe) {
			responseResult = false;
			Log.d("NetworkUtils", "Something going wrong");
			ioe.printStackTrace();
		}
						
		return responseResult;
	}
}
