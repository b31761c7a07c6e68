/*
 * Finds a device MAC address with colons removed. It reads the eth0 sysfs file first and falls
 * back to the Wi-Fi connection info only when that read throws an IOException.
 */
package com.quadarix.middleware.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class NetworkUtil {
	public static String getMacAddress(Context context) {
		String macAddress = "";
		try {
			macAddress = loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17);
			macAddress = macAddress.replace(":", "");
		} catch (IOException e) {
			macAddress = getWifiMac(context);
		}
		return macAddress;
	}

	public static String getWifiMac(Context context) {
		String macAddress = "";
		try {
			WifiManager wifiMgr = null;
			if (context == null) {
				wifiMgr = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
			} else {
				wifiMgr = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);

			}
			WifiInfo info = (null == wifiMgr ? null : wifiMgr
					.getConnectionInfo());
			// A null context or connection info throws here, and the empty catch leaves macAddress
			// as "".
			macAddress = info.getMacAddress();

			if (null == macAddress) {
				macAddress = "";
			}
		} catch (Exception e) {
		}

		// All-zero forms count as no address, and the Wi-Fi value is not uppercased, unlike the
		// eth0 one.
		if (!macAddress.equals("00:00:00:00:00:00")
				&& !macAddress.equals("0:0:0:0")
				&& !macAddress.equals("00.00.00.00.00.00")
				&& !macAddress.equals("0.0.0.0")
				&& !macAddress.equals("000000000000"))
			return macAddress.replace(":", "");
		else
			return "";
	}

	private static String loadFileAsString(String filePath) throws IOException {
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
}
