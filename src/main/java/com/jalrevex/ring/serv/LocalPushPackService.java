/*
 * Receives a software package and applies it. post reads an int version, an int length and that
 * many bytes. It passes them with the root to updateSWFileToSpec in the http package, waits 100 ms
 * and calls LocalMachine.restart, all before writing the "ok" reply. An IOException replies
 * "fail"; an interrupted sleep is only printed and still answered "ok". main finds a target the
 * same way the file-push client does and uploads local/sw<version>.zip.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.ss.FileUtil;
import com.jalrevex.ring.ss.LocalMachine;
import com.jalrevex.ring.ss.SystemLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class LocalPushPackService extends LocalHttpService {

		
	@Override
	public void post(LocalHttpRequest request,
			LocalHttpResponse response) {
		File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		if(smartscaleRoot.exists()){
			SystemLog.appendLog("LocalPushPackService ready");
			DataInputStream dis = new DataInputStream(request.getInputStream());
			try{
			int version = dis.readInt();
			int len = dis.readInt();
            byte[] data = new byte[len];
            dis.readFully(data);
            dis.close();
            // Logs the version in decimal, while the later log line uses hex.
            SystemLog.appendLog("LocalPushPackService read ok"+version);
			// Fully qualified because the unqualified LocalHttpService here resolves to this
			// package's superclass, not the one in the http package.
			com.jalrevex.ring.serv.http.LocalHttpService.updateSWFileToSpec(data, version, request.getResourceAdaptor().getRootDir());
			SystemLog.appendLog("pack update ok "+Integer.toHexString(version));
			Thread.sleep(100);
			// Restart is requested before the reply is written, so whether the client ever sees
			// "ok" depends on what restart does.
			LocalMachine.restart();
			}catch(IOException e1){
				e1.printStackTrace();
				response.getWriter().println("fail");
				response.outputPageStream();
				return;
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}		
		response.getWriter().println("ok");
		response.outputPageStream();
	}
	

	
	private static void pushPack(String ip){
		String urlPath = "http://"+ip+":8383/LocalPushPackService";
		try{
	        URL url = new URL(urlPath);
	        URLConnection connection = url.openConnection();
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
	        // The version is concatenated in decimal, so the file read is local/sw16777315.zip
	        // (0x01000000 is 16777216, plus 0x63, which is 99).
	        int version = 0x01000063;
	        dos.writeInt(version);
			File pack = new File("local/sw"+version+".zip");
			byte[] data = FileUtil.readFile(pack);
			dos.writeInt(data.length);
			dos.write(data);
	        dos.flush();
	        dos.close();
	        
	        // Asking for the response is what makes the request complete.
	        connection.getInputStream();
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	
	public static void main(String[] args){
		int total = 0;
		try{
	        URL url = new URL("http://server.example:8080/ring/rc");
	        URLConnection connection = url.openConnection();
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        
	        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
	        dos.writeUTF("LS_LM");
	        dos.close();
	        
	        DataInputStream dis = new DataInputStream(connection.getInputStream());
	        total = dis.readInt();
	        System.out.println("total "+total);
	        LocalMachine machine;
	        for(int i=0;i<total;i++){
	        	machine = new LocalMachine();
	        	machine.id = dis.readInt();
	        	machine.sn = dis.readUTF();
	        	machine.type = dis.readInt();
	        	machine.localIP = dis.readUTF();
	        	// Only the first machine of type 1 is updated; the loop stops there.
	        	if(machine.type==1){
	        		pushPack(machine.localIP);
	        		break;
	        	}
	        }
	        dis.close();
	        System.out.println("ok");
		}catch(UnknownHostException e1){
        	e1.printStackTrace();
       }catch(Exception e2){
		   System.out.println("ok?");
        }
		// total stays 0 when the list is empty or the query failed before the count was read.
		if(total==0){
			System.out.println("push to ring");
			pushPack(System.getProperty("ring.host", "192.168.43.1"));
		}
        

	}
}
