/*
 * Accepts an uploaded file. post reads a UTF path, an int length and that many bytes from the
 * request body, then rejects paths that canonicalise outside the resource root. It writes the
 * bytes with FileUtil.writeFile and replies "ok", or "fail" on any IOException, including a
 * rejected path. If the root doesn't exist, the body is not read and "ok" is still sent. main is a
 * push client that asks a remote rc endpoint for a machine list and sends local/ring_slm.apk to
 * the first machine of type 1. If the count stays 0, because the list is empty or fails before the
 * count is read, it sends to the ring.host property or a default address.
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

public class LocalPushFileService extends LocalHttpService {

		
	@Override
	public void post(LocalHttpRequest request,
			LocalHttpResponse response) {
		File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		if(smartscaleRoot.exists()){
			DataInputStream dis = new DataInputStream(request.getInputStream());
			try{
			String path = dis.readUTF();
			int len = dis.readInt();
            byte[] data = new byte[len];
            dis.readFully(data);
            dis.close();
            
			File f = new File(smartscaleRoot,path);
			// The check runs after the whole body has been read, so a rejected upload still
			// consumes the request stream.
			if(!isInside(smartscaleRoot, f)){
				throw new IOException("path outside root: "+path);
			}
			
			FileUtil.writeFile(f, data);
			SystemLog.appendLog("file update ok "+f.getAbsolutePath());
			}catch(IOException e1){
				e1.printStackTrace();
				response.getWriter().println("fail");
				response.outputPageStream();
				return;
			}
		}		
		response.getWriter().println("ok");
		response.outputPageStream();
	}
	
	/**
	 * Canonical comparison with a trailing separator, so ".." tricks and sibling names like /rootX
	 * fail; canonicalisation errors count as outside.
	 */
	private static boolean isInside(File root, File f){
		try{
			String base = root.getCanonicalPath();
			String target = f.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	
	/**
	 * Sends the same layout post expects: UTF name, int length, bytes.
	 */
	private static void pushFile(String ip){
		try{
			String urlPath = "http://"+ip+":8383/LocalPushFileService";
	        URL url = new URL(urlPath);
	        URLConnection connection = url.openConnection();
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
	        dos.writeUTF("ring_slm.apk");
			File pack = new File("local/ring_slm.apk");
			byte[] data = FileUtil.readFile(pack);
			dos.writeInt(data.length);
			dos.write(data);
	        dos.flush();
	        dos.close();
	        
	        // The request only completes once the response is asked for, so this call makes the
	        // upload actually happen.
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
	        // The reply is an int count, then for each machine an int id, UTF sn, int type and UTF
	        // localIP.
	        dos.writeUTF("LS_LM");
	        dos.close();
	        
	        DataInputStream dis = new DataInputStream(connection.getInputStream());
	        total = dis.readInt();
	        LocalMachine machine;
	        for(int i=0;i<total;i++){
	        	machine = new LocalMachine();
	        	machine.id = dis.readInt();
	        	machine.sn = dis.readUTF();
	        	machine.type = dis.readInt();
	        	machine.localIP = dis.readUTF();
	        	// Only the first type-1 machine gets the file; later entries are left unread.
	        	if(machine.type==1){
	        		pushFile(machine.localIP);
	        		break;
	        	}
	        }
	        dis.close();
	        System.out.println("ok");
		}catch(UnknownHostException e1){
        	e1.printStackTrace();
       }catch(Exception e2){
		   // Other errors are reported only as "ok?" and then fall through to the total==0
		   // fallback.
		   System.out.println("ok?");
        }
		if(total==0){
			pushFile(System.getProperty("ring.host", "192.168.43.1"));
		}
        

	
	}
}
