/*
 * Broadcast receiver that starts PushService on boot or on the custom push-start action, and
 * passes the Play install referrer to MainActivity. On connectivity actions it only looks up the
 * wifi service. Static helpers switch the ringer to vibrate and back, and save in default shared
 * preferences whether vibrate was set here. Because that flag is saved, setPhoneNormal restores
 * the ringer only after a matching setPhoneVibrate, even in a new process. Two instance helpers
 * read the connected SSID and go through wifi scan results.
 */
package com.melberen.staatsopernapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melberen.culturalllibrary.CultLogger;

import java.util.List;

public class WifiListener extends BroadcastReceiver
{
    /**
     * This field is static because BroadcastReceiver instances are short-lived. setPhoneVibrate
     * and setPhoneNormal fetch it themselves if onReceive has not run yet in this process.
     */
    static AudioManager myAudioManager;
    /**
     * Mirrors the stored preference; setPhoneNormal reloads it from preferences before acting, so
     * the static value is not relied on across processes.
     */
    static boolean ringerModeSet;
    /**
     * Records the mode seen before switching to vibrate, which given the check in setPhoneVibrate
     * can only be RINGER_MODE_NORMAL.
     */
    static int ringerModeStore = AudioManager.RINGER_MODE_NORMAL;
	
	final int CULT_REQUEST_CODE_FINE_LOCATION = 103;  

	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		try
		{
			if(myAudioManager == null)
				myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// An intent without an action makes getAction() return null, and equals then throws
			// into the catch.
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") || intent.getAction().equals("android.net.wifi.STATE_CHANGE") || intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) 
			{
				WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			
			if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
			{
				String referrer = intent.getExtras().getString("referrer");
	
				MainActivity.handleReferrer(referrer);
			}
			
			// The push-start action matches both this check and the next one, so it issues two
			// startService calls; a service that is already running receives each as a separate
			// start request.
			if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("com.melberen.pushStart"))
			{
				context.startService(new Intent(context, PushService.class));
			}

			if(intent.getAction().equals("com.melberen.pushStart"))
				context.startService(new Intent(context, PushService.class));
		}
		catch (Exception e)
		{
			CultLogger.addRecordToLog("TicketListViewAdapter Exception = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1),Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), context);
		}
	}

    /**
     * Acts only when the ringer is currently normal; if it is silent or already vibrating, nothing
     * changes and the stored flag keeps its earlier value.
     */
    public static void setPhoneVibrate (Context ctx)
    {
    	if(myAudioManager == null)
    		myAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    	int actualRingerMode = myAudioManager.getRingerMode();
    	if(actualRingerMode == AudioManager.RINGER_MODE_NORMAL)
    	{
    		myAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    		ringerModeSet = true;
    		ringerModeStore = actualRingerMode;
    		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Persisted so that setPhoneNormal, possibly in a later process, knows the vibrate
			// mode came from here.
			prefs.edit().putBoolean("ringerModeSet", ringerModeSet).apply();

           	Log.i("CULT", "V ringerModeSet = " + ringerModeSet);
    	}
    }
    
    public static void setPhoneNormal (Context ctx)
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Because the default is true, a device with no stored flag still gets its ringer set back
		// to normal on the first call.
		ringerModeSet = prefs.getBoolean("ringerModeSet", true); //default = true, falls noch nichts gespeichert
       	Log.i("CULT", "N ringerModeSet = " + ringerModeSet);
		
		if(ringerModeSet)
		{
			if(myAudioManager == null)
				myAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    		myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		// Clearing and saving the flag makes a second call a no-op until setPhoneVibrate
    		// switches the ringer again.
    		ringerModeSet = false;
		    
			prefs.edit().putBoolean("ringerModeSet", ringerModeSet).apply();
        }
    }

    
	/**
	 * Returns the connected network's SSID only when the wifi network reports connected and the
	 * SSID is not empty, and null otherwise. The status text built below does not affect the
	 * return value.
	 */
	public String getCurrentSsid(Context context) 
	{
	    String ssid = null;

	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    if (networkInfo.isConnected()) 
	    {
	    	int i = 1;
	        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	        if (connectionInfo != null && !connectionInfo.getSSID().equals(""))
	        	ssid = connectionInfo.getSSID();
	        
	        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        String allWifiStr = "\n\nWiFi Status: " + wifiInfo.toString();
	         
	        String bss = wifiInfo.getBSSID();
	        String mac = wifiInfo.getMacAddress();
	         
	        List<ScanResult> scanResults = wifiManager.getScanResults();
	        String newLine = "";
	        // Scan results are numbered from 1 in the order WifiManager returns them.
	        for (ScanResult result: scanResults ) 
	        {
	        	newLine = i + ". " + result.SSID + " : " + result.level + "\n" + result.BSSID + "\n" + result.capabilities + "\n\n=======================\n";
	        	allWifiStr += newLine;
	        	i++;
	        }
	             
	        List<WifiConfiguration> wifiConfiguredNetworks = wifiManager.getConfiguredNetworks();
	        for (WifiConfiguration item : wifiConfiguredNetworks) 
	        	allWifiStr += "\n\n" + item.toString();
	    }

	    return ssid;
	}
    
	public void logAvailableWifis(Context context)
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	
		List<ScanResult> results = wifi.getScanResults();
		String newLine = "";
	
		int i = 1;
	
		for (ScanResult result: results ) 
		{
			// calculateSignalLevel maps the RSSI onto five buckets, so the printed level runs from
			// 0 (weakest) to 4 (strongest).
			newLine = i + ". " + result.SSID + " : " + result.level + "\nlevel = " + WifiManager.calculateSignalLevel(result.level, 5) + "\n" + result.BSSID + "\n" + result.capabilities + "\n\n=======================\n";
	
			i++;
		}
	}
}
