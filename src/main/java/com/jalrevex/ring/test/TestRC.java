/*
 * Talks to the register/control server in two ways. registerToRemoteServ posts a REG_LM line
 * holding an app id and this host's address, then prints the one-string reply.
 * getLocalSmartDevicesFromRemoteServ lists the devices and sends each one a reboot request on port
 * 8383. Both methods post a single modified-UTF string and read the binary reply from the same
 * connection. main runs only the listing, so every listed device is asked to reboot.
 */
package com.jalrevex.ring.test;

import com.jalrevex.ring.ss.LocalMachine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Vector;

public class TestRC {
	public static void registerToRemoteServ() {
		try {    
    		URL rcServURL = new URL("http://server.example:8080/ring/rc");   //rc : register & control
        	URLConnection rcServCn = rcServURL.openConnection(); 
        	rcServCn.setDoOutput(true);  
    		rcServCn.setDoInput(true); 
    		DataOutputStream dos = new DataOutputStream(rcServCn.getOutputStream());
    		// The address is whatever the local host name resolves to, which can be a loopback
    		// address on some hosts.
    		String localIP = InetAddress.getLocalHost().getHostAddress();
    		dos.writeUTF("REG_LM YOUR_APP_ID " + localIP);
    		DataInputStream dis = new DataInputStream(rcServCn.getInputStream());
    		// The registration reply is a single length-prefixed modified-UTF string.
    		String ret = dis.readUTF();
    		System.out.println("register local " + ret);
    	}
    	catch (UnknownHostException e) {    
    		e.printStackTrace();
    	}
    	catch (IOException e) {    
    		e.printStackTrace();
    	}
	}
	
	/**
	 * 从远程服务器获取在线智能设备信息
	 */
	public static Vector<LocalMachine> getLocalSmartDevicesFromRemoteServ() {
		Vector<LocalMachine> lms = new Vector<LocalMachine>();
		try {    
    		URL rcServURL = new URL("http://server.example:8080/ring/rc");   //rc : register & control
        	URLConnection rcServCn = rcServURL.openConnection(); 
        	rcServCn.setDoOutput(true);  
    		rcServCn.setDoInput(true); 
    		DataOutputStream dos = new DataOutputStream(rcServCn.getOutputStream());
    		dos.writeUTF("LS_LM");
    		DataInputStream dis = new DataInputStream(rcServCn.getInputStream());
    		// The records have the same layout as the count-then-records reply used elsewhere: int
    		// id, string sn, int type, string localIP.
    		int count = dis.readInt();
    		for(int i=0;i < count;i++) {
    			LocalMachine lm = new LocalMachine();
    			lm.id = dis.readInt();
    			lm.sn = dis.readUTF();
    			lm.type = dis.readInt();
    			lm.localIP = dis.readUTF();
    			System.out.println(lm.id + " " + lm.localIP);
    			lms.addElement(lm);
    			URL dsURL = new URL("http://" + lm.localIP + ":8383/LocalRebootService");
        		URLConnection dsCn = dsURL.openConnection();
        		// Opening and closing the input stream sends the reboot GET, and the response body
        		// is never read.
        		dsCn.getInputStream().close();
    		}
    		dis.close();
    	} catch (UnknownHostException e) {    
    		e.printStackTrace();
    	} catch (Exception e) { 
    		System.out.println("ok?");
    	}
		
		return lms;
	}
	
	public static void main(String[] args){
		getLocalSmartDevicesFromRemoteServ();
	}
}
