/*
 * Asks the register/control server for its device list and, for each device, sends a request to
 * that device's own HTTP service on port 8383 to delete the directory named jazzother. The reply
 * is a count followed by records of id, sn, type and localIP. The devices collected so far are
 * returned, even if an error stops the loop.
 */
package com.jalrevex.ring.test;

import com.jalrevex.ring.ss.LocalMachine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Vector;

public class TestDelFile {
	/**
	 * 从远程服务器获取在线智能设备信息
	 */
	public static Vector<LocalMachine> getLocalSmartDevicesFromRemoteServ() {
		// This vector is returned even after a caught exception, holding only the records read
		// before the failure.
		Vector<LocalMachine> lms = new Vector<LocalMachine>();
		try {    
    		URL rcServURL = new URL("http://server.example:8080/ring/rc");   //rc : register & control
        	URLConnection rcServCn = rcServURL.openConnection(); 
        	// Output must be enabled before getOutputStream is called, and writing a body turns
        	// the HTTP request into a POST.
        	rcServCn.setDoOutput(true);  
    		rcServCn.setDoInput(true); 
    		DataOutputStream dos = new DataOutputStream(rcServCn.getOutputStream());
    		dos.writeUTF("LS_LM"); // list local machine
    		// Asking for the input stream sends the written command and waits for the reply, so
    		// the command must be written first.
    		DataInputStream dis = new DataInputStream(rcServCn.getInputStream());
    		// The count is a 4-byte big-endian int, and zero or a negative value leaves the list
    		// empty.
    		int count = dis.readInt();
    		for(int i=0;i < count;i++) {
    			LocalMachine lm = new LocalMachine();
    			// Fields must be read in the server's order: for each record, an int, a
    			// length-prefixed modified-UTF string, an int, then a second string.
    			lm.id = dis.readInt();
    			lm.sn = dis.readUTF();
    			lm.type = dis.readInt();
    			lm.localIP = dis.readUTF();
    			System.out.println(lm.id + " " + lm.localIP+"," + lm.sn);
    			lms.addElement(lm);
    			URL deleteURL = new URL("http://" + lm.localIP + ":8383/LocalDeleteDirService?dir=jazzother");
        		URLConnection deleteCn = deleteURL.openConnection(); 
        		// Opening and closing the input stream is enough to send the GET, and the response
        		// body is never read.
        		deleteCn.getInputStream().close();
    		}
    		dis.close();
    	} catch (UnknownHostException e) {    
    		e.printStackTrace();
    	} catch (IOException e) {    
    		e.printStackTrace();
    	} 
		
		return lms;
	}
	
	public static void main(String[] args){
		getLocalSmartDevicesFromRemoteServ();
	}
}
