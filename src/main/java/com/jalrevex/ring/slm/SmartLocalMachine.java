package com.jalrevex.ring.slm;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.jalrevex.ring.android.WifiAdaptor;
import com.jalrevex.ring.ss.SystemLog;

import java.lang.reflect.Method;

public class SmartLocalMachine {

	public static void startHotP() {
		if (MainActivity.instance == null) return;
		WifiManager wifiManager = (WifiManager) MainActivity.instance
				.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifiManager, null, true);
		} catch (Exception e) {
			e.printStackTrace();
			SystemLog.appendLog("no setWifiApEnabled method");
		}
	}

	public static void stopHotP() {
		WifiAdaptor.stopHotP();
	}

	public static void reboot() {
		if (MainActivity.instance == null) return;
		PowerManager pm = (PowerManager) MainActivity.instance
				.getSystemService(Context.POWER_SERVICE);
		pm.reboot(null);
	}
}
