/*
 * Controls the device's Wi-Fi through the WifiManager of the running MainActivity instance. It
 * switches the hotspot on or off, reports whether Wi-Fi is on, and joins a WPA2 network. Each
 * method that needs the manager returns quietly when MainActivity.instance is null. startWIFI
 * turns the hotspot off, waits for Wi-Fi to finish enabling, adds and enables the network, then
 * polls until the connection reports the requested SSID. Because of its one-second sleeps it can
 * block the calling thread for over a minute.
 */
package com.jalrevex.ring.android;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalrevex.ring.slm.MainActivity;
import com.jalrevex.ring.ss.SystemLog;

import java.lang.reflect.Method;

public class WifiAdaptor {
	public static void stopHotP() {
		setHotP(false);
	}

	/** Turns the Wi-Fi hotspot on or off. */
	public static void setHotP(boolean enabled) {
		if (MainActivity.instance == null) return;
		WifiManager wifiManager = (WifiManager) MainActivity.instance
				.getSystemService(Context.WIFI_SERVICE);
		try {
			// setWifiApEnabled is looked up by reflection; if it is absent or the call throws, the
			// exception is logged and the hotspot state is left unchanged.
			Method method = wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifiManager, null, enabled);
		} catch (Exception e) {
			e.printStackTrace();
			SystemLog.appendLog("no setWifiApEnabled method");
		}
	}

	private static void sleepOneSecond() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean isWifiEnabled() {
		if (MainActivity.instance == null) return false;
		WifiManager mWifiManager = (WifiManager) MainActivity.instance
				.getSystemService(Context.WIFI_SERVICE);
		return mWifiManager.isWifiEnabled();
	}

	public static void startWIFI(String ssid, String psd) {
		if (MainActivity.instance == null) return;
		// The hotspot is switched off before client Wi-Fi is turned on and configured.
		stopHotP();

		WifiManager mWifiManager = (WifiManager) MainActivity.instance
				.getSystemService(Context.WIFI_SERVICE);

		// Enabling is asynchronous, so after the one-second pause the loop below keeps waiting
		// while the state is still ENABLING.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SystemLog.appendLog("enable wifi...");
		}

		// The loop ends on any state other than ENABLING, including DISABLED or UNKNOWN, so Wi-Fi
		// is not guaranteed to be on afterwards.
		while (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		WifiConfiguration wifiConfig = new WifiConfiguration();

		// The bit sets are cleared so that only the flags set below apply.
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();

		// WifiConfiguration expects both values wrapped in double quotes, so the SSID home becomes
		// "home" and the key is read as a passphrase.
		wifiConfig.SSID = '"' + ssid + '"';
		wifiConfig.preSharedKey = '"' + psd + '"';

		// With hiddenSSID set, the device probes for the network even when it does not broadcast
		// its name.
		wifiConfig.hiddenSSID = true;

		wifiConfig.status = WifiConfiguration.Status.ENABLED;

		wifiConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		// addNetwork returns -1 on failure, so up to ten more attempts follow, one second apart;
		// if all fail, enableNetwork is still called with -1.
		int netId = mWifiManager.addNetwork(wifiConfig);

		int tryCount = 0;
		while (tryCount < 10 && netId == -1) {
			netId = mWifiManager.addNetwork(wifiConfig);
			tryCount++;
			sleepOneSecond();
		}
		for (int i = 0; i < 10; i++) {
			// The true argument asks the platform to disable the other configured networks; up to
			// ten attempts are made, one second apart.
			boolean enableRet = mWifiManager.enableNetwork(netId, true);
			SystemLog.appendLog("enableNetwork " + netId);
			if (enableRet) {
				break;
			} else {
				sleepOneSecond();
			}
		}
		// Polls up to 50 times, roughly one second apart, and returns as soon as the reported SSID
		// matches; if none matches, the method still returns normally, so callers cannot tell
		// success from timeout.
		for (int i = 0; i < 50; i++) {

			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			if (mWifiInfo == null) {
				SystemLog.appendLog("can't get connection...");
				sleepOneSecond();
			} else {
				String newConn = mWifiManager.getConnectionInfo().getSSID();
				SystemLog.appendLog("connect " + newConn);
				// getSSID may return the name bare or in quotes, so both forms are accepted; for
				// example, home matches both home and "home".
				if (newConn != null
						&& (ssid.equals(newConn) || ('"' + ssid + '"')
								.equals(newConn))) {
					return;
				}
				sleepOneSecond();
			}

		}

	}
}
