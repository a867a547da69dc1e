/*
 * Static box controls: the Wi-Fi hotspot is switched on and off through WifiAdaptor, and reboot
 * uses the PowerManager of the running MainActivity, doing nothing until onCreate has set the
 * instance.
 */
package com.jalrevex.ring.slm;

import android.content.Context;
import android.os.PowerManager;

import com.jalrevex.ring.android.WifiAdaptor;

public class SmartLocalMachine {

	public static void startHotP() {
		WifiAdaptor.setHotP(true);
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
