/*
 * Static network helpers around a context stored by init: MAC lookup with a Wi-Fi fallback,
 * opening wireless settings, checking for an active network or an installed package, and finding a
 * local IPv4 address. setNetWork, isOnLineNet and checkAppExist use only the stored context, so
 * init has to run before them. getWifiMac prefers that stored context over its argument.
 */
package com.quadarix.middleware.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetWorkUtil {

	private static Context mContext;
	/**
	 * Filled only by the Wi-Fi fallback in getMacAddress; an eth0 address is never stored here.
	 */
	private static String mMacAddress = "";

	

	public static void init (Context context){
		mContext = context;
	}
	public static String getMacAddress(Context context) {
		String macAddress = "";
		// Once a fallback value is cached, it is returned without reading eth0 again; otherwise
		// eth0 is read on each call.
		if (mMacAddress!="") {
			macAddress=mMacAddress;
		}else{
			try {
				macAddress = loadFileAsString("/sys/class/net/eth0/address")
						.toUpperCase().substring(0, 17);
			
				macAddress = macAddress.replace(":", "");
			} catch (IOException e) {
				macAddress = getWifiMac(context);
				mMacAddress = macAddress;
			}
		}
		
		return macAddress;
	}
	
	/**
	 * Same eth0 read as getMacAddress but with no fallback, so an IOException returns "".
	 */
	public static String getNetWorkMacAddress() {
		String macAddress = "";
		try {
			macAddress = loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17);
		
			macAddress = macAddress.replace(":", "");
		} catch (IOException e) {
		}
		
		return macAddress;
	}

	public static String loadFileAsString(String filePath) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}
	
	public static void setNetWork() {
		// The settings screen opens through the stored context only if the com.android.settings
		// package is found.
		if (checkAppExist("com.android.settings")) {
			mContext.startActivity(new Intent(
					Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
	

	public static boolean isOnLineNet() {
		ConnectivityManager conManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// A network that is present but unavailable counts as offline.
		if (networkInfo != null && networkInfo.isAvailable()) {
			return true;
		} else {

			return false;
		}
	}


	public static boolean checkAppExist(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			mContext.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                // skip loopback and non-IPv4 addresses
	                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
	                    return inetAddress.getHostAddress().toString();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.e("WifiPreference IpAddress", ex.toString());
	    }
	    return "0.0.0.0";
	}
	
	public static String getWifiMac(Context context) {
		String macAddress = "";
		try {
			WifiManager wifiMgr = null;
			if (mContext==null) {
				wifiMgr = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
			}else{
				wifiMgr = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
				
			}
			WifiInfo info = (null == wifiMgr ? null : wifiMgr
					.getConnectionInfo());
			// A null manager or connection info throws here, and the empty catch leaves macAddress
			// as "".
			macAddress = info.getMacAddress();

			if (null == macAddress) {
				macAddress = "";
			}
		} catch (Exception e) {
		}

		// All-zero forms count as no address; colons are removed, but case is left as reported.
		if (!macAddress.equals("00:00:00:00:00:00")
				&& !macAddress.equals("0:0:0:0")
				&& !macAddress.equals("00.00.00.00.00.00")
				&& !macAddress.equals("0.0.0.0")
				&& !macAddress.equals("000000000000"))
			return macAddress.replace(":", "");
		else
			return "";
	}
}
