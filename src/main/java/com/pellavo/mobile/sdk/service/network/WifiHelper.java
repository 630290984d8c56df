/*
 * Reads Wi-Fi details through the platform services. The constructor fetches the WifiManager and
 * takes one WifiInfo snapshot. The SSID, BSSID, RSSI and signal-level getters all read from that
 * snapshot, so they reflect the connection at construction time rather than at call time.
 * isConnected instead asks ConnectivityManager again on every call.
 */
package com.pellavo.mobile.sdk.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Provides utility methods related to the wifi connection.
 */
public class WifiHelper {
	static public int typeWifi = 1;
	static public int typeMobile = 2;
	static public int typeNone = 0;

    final public int slot0;
    final public int slot1;
    final public int slot2;
    final public int slot3;
    final public int slot4;
    final public int slot5;
    final public int slot6;
    final public int slot7;
    final public int slot8;
	
    Context context;
	
    WifiManager wifiManager;
    WifiInfo wifiInfo;
    
    public WifiHelper(Context _context) {
    	slot0 = 0;
    	slot1 = 1;
    	slot2 = 2;
    	slot3 = 3;
    	slot4 = 4;
    	slot5 = 5;
    	slot6 = 6;
    	slot7 = 7;
    	slot8 = 8;
    	context = _context;
    	wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	// The connection info is captured only once here; a later change of network is not seen by
    	// the getters unless a new instance is built.
    	wifiInfo = wifiManager.getConnectionInfo();
    }
    
    public boolean isConnected() {
    	boolean isOnline = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connManager != null) {
            // Only the Wi-Fi network type is asked for, so a device that is online over mobile
            // data still yields false.
            NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(netInfo != null && netInfo.isConnected()) {
            	isOnline = true;
            } 
        }
    
        return isOnline;
    }
    
    public String getSsid() {
    	String result = null;

    	if(wifiManager != null) 
    		result = wifiInfo.getSSID();
    	
    	return result;
    }
    
    public String getBssid() {
    	String result = null;

    	if(wifiManager != null) 
			result = wifiInfo.getBSSID();
    	
    	return result;
    }
    
    public int getRssi() {
    	int result = 0;
    	
    	if(wifiManager != null) 
    		result = wifiInfo.getRssi();
    	
    	return result;
    }
    
    public int getSignalLevel() {
    	int result = 0;
    	
    	if(wifiManager != null) 
    		result = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    	
    	return result;
    }
}
