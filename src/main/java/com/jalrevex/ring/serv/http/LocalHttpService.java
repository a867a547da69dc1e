/*
 * Starts the local HTTP server on its own thread after working out the network state. run tries
 * the remote version check over the current Wi-Fi, then over stored credentials, and starts a
 * hotspot if still offline. It then compares versions, starts LocalUpdateScaleService and accepts
 * clients on SERVERPORT, handing each to a LocalHttpThread. needUpdate, MODE_NOWIFI and
 * MODE_OFFLINE are static flags. Call setResourceAdaptor before start, because run uses the
 * adaptor throughout.
 */
package com.jalrevex.ring.serv.http;

import com.jalrevex.ring.android.WifiAdaptor;
import com.jalrevex.ring.service.LocalUpdateScaleService;
import com.jalrevex.ring.slm.DyClassLoader;
import com.jalrevex.ring.slm.ServiceInterface;
import com.jalrevex.ring.slm.SmartLocalMachine;
import com.jalrevex.ring.ss.FileUtil;
import com.jalrevex.ring.ss.ResourceAdaptor;
import com.jalrevex.ring.ss.SystemLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalHttpService implements ServiceInterface {
	public static final int MAX_PROCESS = 20; 
	public static final int SERVERPORT = 8383;
	public static final int APP_VERSION = 0x01000063;
	public static boolean needUpdate = false;
	public static boolean MODE_NOWIFI = false;
	public static boolean MODE_OFFLINE = false;
	
	/**
	 * Counts live handler threads. The accept loop waits while it is at MAX_PROCESS, and each
	 * handler decrements it in finally.
	 */
	private final AtomicInteger processNumber = new AtomicInteger();

	private boolean running;
	private volatile ServerSocket serverSocket;
	
	private ResourceAdaptor resourceAdaptor;
	
	public void setResourceAdaptor(ResourceAdaptor r){
		resourceAdaptor = r;
	}
	
	/**
	 * Writes the package to root/sw<version>.zip and the version to root/ver as a 4-byte
	 * big-endian int, the format checkUpdate reads back. needUpdate is cleared only if writing ver
	 * succeeds.
	 */
	public static void updateSWFileToSpec(byte[] data, int version, File root){
		File appFile = new File(root, "sw" + version + ".zip");
		FileUtil.writeFile(appFile, data);
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(root, "ver")));
			dos.writeInt(version);
			dos.close();
			needUpdate = false;
			SystemLog.appendLog("update over");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void updateSWFile(byte[] data){
		// Uses the file paths that checkUpdate stores in DyClassLoader, so it must run after
		// checkUpdate.
		FileUtil.writeFile(DyClassLoader.APP_FILE, data);
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(DyClassLoader.VER_FILE));
			dos.writeInt(DyClassLoader.APP_VERSION);
			dos.close();
			needUpdate = false;
			SystemLog.appendLog("update over");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		// run holds this same monitor for its whole accept loop, so a later start() blocks until
		// that loop ends.
		synchronized (this) {
			processNumber.set(0);
			running = true;
			new Thread(this).start();
		}
	}
	
	public void stop() {
		// The loop checks running only after accept returns, so stopping takes effect once the
		// next client connects.
		running = false;
	}
	
	public boolean isListening() {
		return serverSocket != null;
	}
	
	private void checkUpdate(){
		
		// Skipped unless DyClassLoader.APP_VERSION is positive. A missing ver file leaves appVer
		// at 0, so any remote version counts as newer. With ver 0x01000062 and remote 0x01000063,
		// an update is flagged.
		if(DyClassLoader.APP_VERSION > 0){
			int appVer = 0;
			DyClassLoader.VER_FILE = new File(resourceAdaptor.getRootDir(), "ver");
			if(DyClassLoader.VER_FILE.exists()){
				DataInputStream dis = new DataInputStream(resourceAdaptor.getResourceStream("ver"));
				try {
					appVer = dis.readInt();
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			DyClassLoader.APP_FILE = new File(resourceAdaptor.getRootDir(), "sw" + DyClassLoader.APP_VERSION + ".zip");
			if(appVer < DyClassLoader.APP_VERSION){
				needUpdate = true;
				SystemLog.appendLog("need update");
			}else if(!DyClassLoader.APP_FILE.exists()){
				needUpdate = true;
				System.out.println("need update");
			}else{
				SystemLog.appendLog("now version " + Integer.toHexString(APP_VERSION));
				SystemLog.appendLog("pack version " + Integer.toHexString(DyClassLoader.APP_VERSION));
			}
		}
	}
	
	/**
	 * Sends a version request string and reads a 4-byte int into DyClassLoader.APP_VERSION. Any
	 * IOException returns false and leaves that value unchanged.
	 */
	private boolean getAppVersion(){
		try {
			URL url = new URL("http://update.example:8080/ring/rc");

			URLConnection connection = url.openConnection();

			connection.setDoOutput(true);
			connection.setDoInput(true);
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.writeUTF("VS_LSM 1");
			dos.close();
			DataInputStream dis = new DataInputStream(connection.getInputStream());
			DyClassLoader.APP_VERSION = dis.readInt();
			dis.close();
			System.out.println("slm app version " + Integer.toHexString(DyClassLoader.APP_VERSION));
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void checkWIFIInfo(){
		MODE_NOWIFI = true;
		File wifi = new File(resourceAdaptor.getRootDir(), "wifi");
		if(wifi.exists()){
			SystemLog.appendLog("wifi setting loading.");
			try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream(wifi));
				String name = dis.readUTF();
				String pw = dis.readUTF();
				SystemLog.appendLog("wifi " + name);
				// The file holds two modified-UTF strings, name then password. readUTF either
				// returns a string or throws, so reaching here clears MODE_NOWIFI even if
				// startWIFI then fails.
				if(name != null && pw != null){
					MODE_NOWIFI = false;
				}
				dis.close();	
				SystemLog.appendLog("start dy wif module...");
				WifiAdaptor.startWIFI(name, pw);
			} catch (Exception e) {
				SystemLog.appendLog("wifi setting fail");
				e.printStackTrace();
			}
		}else{
			SystemLog.appendLog("can't find wifi setting");
		}
	}
	
	private void checkCurrentWifi(){
		if(WifiAdaptor.isWifiEnabled()){
			// Makes up to 10 attempts back to back with no delay, and success clears both flags.
			for(int i = 0; i < 10; i++){
				SystemLog.appendLog("check remote service...");
				if(getAppVersion()){
					MODE_OFFLINE = false;
					MODE_NOWIFI = false;
					break;
				}
			}
		}else{
			try {Thread.sleep(200);} catch (InterruptedException e1) {e1.printStackTrace(); }
			SystemLog.appendLog("wifi disable.");
		}	
	}
	
	private void checkLocalWifiSetting(){
		// Runs only when checkCurrentWifi did not reach the remote service.
		if(MODE_NOWIFI){
			checkWIFIInfo();
		}else{
			return;
		}
		if(!MODE_NOWIFI){
			// Makes up to 10 attempts through getAppVersion with 2-second pauses, and success
			// clears only MODE_OFFLINE.
			for(int i = 0; i < 10; i++){
				SystemLog.appendLog("connect remote service...");
				if(getAppVersion()){
					MODE_OFFLINE = false;
					return;
				}
				try {Thread.sleep(2000);} catch (InterruptedException e) { e.printStackTrace(); }
			} 
		}
	}
	
	private void noWifiStartHotp(){
		// Deletes the stored credentials before starting the hotspot, so credentials that loaded
		// but never reached the remote service are discarded.
		if(MODE_NOWIFI){
			File wifi = new File(resourceAdaptor.getRootDir(), "wifi");
			if(wifi.exists()){
				SystemLog.appendLog("delete old wifi setting");
				wifi.delete();
			}
			SmartLocalMachine.startHotP();
		}
	}
	
	@Override
	public void run() {
		MODE_OFFLINE = true;
		MODE_NOWIFI = true;
		
		SystemLog.appendLog("checkCurrentWifi...");
		checkCurrentWifi();
		SystemLog.appendLog("checkLocalWifiSetting...");
		checkLocalWifiSetting();
		// If neither check reached the remote service, MODE_NOWIFI is forced true even when
		// credentials loaded, so noWifiStartHotp starts the hotspot.
		if(MODE_OFFLINE){
			MODE_NOWIFI = true;
		}
		SystemLog.appendLog("noWifiStartHotp...");
		noWifiStartHotp();
		checkUpdate();
		
		synchronized (this) {
			try {
				LocalUpdateScaleService autoUpdateScaleService 
					= new LocalUpdateScaleService(resourceAdaptor.getRootDir());
				autoUpdateScaleService.start();
				serverSocket = new ServerSocket(SERVERPORT);
				while(running){
					Socket client = serverSocket.accept();
					// Throttles after accept: while 20 handlers are running, the new client waits,
					// polled every 200 ms, before it gets a thread.
					while(processNumber.get() >= MAX_PROCESS){
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					processNumber.incrementAndGet();
					LocalHttpThread lht = new LocalHttpThread(client, resourceAdaptor){
						@Override
						public void run(){
							try {
								process();
							} finally {
								// Decrementing in finally frees the slot even if process throws.
								LocalHttpService.this.processNumber.decrementAndGet();
							}
						}
					};
					lht.start();
				}
				serverSocket.close();
				autoUpdateScaleService.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args){
		LocalHttpService service = new LocalHttpService();
		service.setResourceAdaptor(new ResourceAdaptor(new File("local")));
		service.start();
		try {
			// run does its network checks before opening the socket, so this wait can be long. The
			// demo then prints available() and up to 5 bytes of the local index page.
			while(!service.isListening()){
				Thread.sleep(200);
			}
			URL url = new URL("http://localhost:8383/index.html");
			URLConnection connection = url.openConnection();
			InputStream is = connection.getInputStream();
			System.out.println(is.available());
			byte[] data = new byte[5];
			is.read(data);
			String text = new String(data);
			System.out.println(text);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
