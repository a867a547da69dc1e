/*
 * Fetches the device list from the register/control server in the same record form as the other
 * tests, then posts a small payload to each device's LocalCreateLogService on port 8383 and prints
 * the first byte of the reply. The payload is a modified-UTF string, then a 4-byte length, then
 * that many raw bytes. The server's input stream stays open through the loop, so each device call
 * happens between reading one record and reading the next.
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

public class TestHttpStream
{
	public static Vector<LocalMachine> getLocalSmartDevicesFromRemoteServ()
	{
		Vector<LocalMachine> lms = new Vector<LocalMachine>();
		try
		{    
    		URL rcServURL = new URL("http://server.example:8080/ring/rc");   //rc : register & control
        	URLConnection rcServCn = rcServURL.openConnection(); 
        	rcServCn.setDoOutput(true);  
    		rcServCn.setDoInput(true); 
    		DataOutputStream dos = new DataOutputStream(rcServCn.getOutputStream());
    		dos.writeUTF("LS_LM"); // list local machine
    		DataInputStream dis = new DataInputStream(rcServCn.getInputStream());
    		int count = dis.readInt();
    		for(int i=0;i < count;i++)
    		{
    			LocalMachine lm = new LocalMachine();
    			lm.id = dis.readInt();
    			lm.sn = dis.readUTF();
    			lm.type = dis.readInt();
    			lm.localIP = dis.readUTF();
    			System.out.println(lm.id + " " + lm.localIP);
    			lms.addElement(lm);
    			
    			// The device address comes from the record just read, so a bad localIP fails this
    			// request and ends the whole loop through the IOException handler.
    			URL dsURL = new URL("http://" + lm.localIP + ":8383/LocalCreateLogService");
        		URLConnection dsCn = dsURL.openConnection(); 
        		dsCn.setDoOutput(true);  
        		dsCn.setDoInput(true); 
        		// Reassigning dos drops the server's output stream, which has already been sent
        		// once getInputStream was called on it.
        		dos = new DataOutputStream(dsCn.getOutputStream());
        		dos.writeUTF("测试");
        		byte[] data = {0x01,0x02,0x03,0x04};
        		// The length goes before the bytes, so here the body after the string is 4 bytes
        		// of length plus 4 bytes of data, 8 in all.
        		dos.writeInt(data.length);
        		dos.write(data);
        		dos.close();
        		// The box's reply has a stream of its own, so the server's records go on being read
        		// from dis.
        		DataInputStream dsDis = new DataInputStream(dsCn.getInputStream());
        		// The read returns one byte, or -1 at end of stream, and -1 cast to char prints as
        		// U+FFFF.
        		System.out.println((char)dsDis.read());
        		dsDis.close();
    		}
    		dis.close();
    	}
    	catch (UnknownHostException e)
    	{    
    		e.printStackTrace();
    	}
    	catch (IOException e)
    	{    
    		e.printStackTrace();
    	}
		
		return lms;
	}
	
	public static void main(String[] args) {
		getLocalSmartDevicesFromRemoteServ();
	}
}
