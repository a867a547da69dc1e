package com.jalrevex.ring.ss;

/**
 * A box as the remote server lists it.
 */
public class LocalMachine {
	public int id;
	public String sn;
	public int type;
	public String localIP;

	/**
	 * Ends the app's process; the system starts it afresh.
	 */
	public static void restart(){
		// Logged first, since nothing after killProcess runs.
		SystemLog.appendLog("restart");
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
