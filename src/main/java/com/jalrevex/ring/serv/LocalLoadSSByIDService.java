/*
 * Serves a score file chosen by a numeric id. The sid parameter is looked up in a LocalDBService
 * table stored in serv/ss.dat to get a relative path, and root/path.ssx is opened. inputHeader
 * copies the plain header, then the rest is passed through DyClassLoader.encrypt.decode. The reply
 * is an int length, that many bytes of header plus decoded body, and then the parent directory's
 * name as UTF. Lookup, missing-file and read failures reply with a single int 0. main is a manual
 * client that fetches id 1666 and saves the counted bytes.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.service.LocalDBService;
import com.jalrevex.ring.slm.DyClassLoader;
import com.jalrevex.ring.ss.FileUtil;
import com.jalrevex.ring.ss.SystemLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LocalLoadSSByIDService extends LocalHttpService {

	/**
	 * Shared by every instance and created once, by initDBService, only while it is null.
	 */
	public static LocalDBService dbService;
	
	private static boolean genSS = false;
	/**
	 * Gates the whole body of main.
	 */
	private static boolean tryIOS = true;
	
	
	/**
	 * Checks the 10-byte magic "SMARTSCORE", then copies the int version and six UTF strings to
	 * dos in the same order. Any read failure is rethrown as a new IOException with no message.
	 */
	private void inputHeader(DataInputStream dis,DataOutputStream dos)throws IOException{
		try{
			byte[] data = new byte[10];
			dis.read(data);
			if( data[0]!='S' || data[1]!='M' ||data[2]!='A'
					|| data[3]!='R' || data[4]!='T' || data[5]!='S'
					|| data[6]!='C' || data[7]!='O' || data[8]!='R'
					|| data[9]!='E' ){
				throw new IOException();
			}

			int version = dis.readInt();
			String name = dis.readUTF();
			String artist = dis.readUTF();
			String author = dis.readUTF();
			String date = dis.readUTF();
			String copyright = dis.readUTF();
			String comments = dis.readUTF();
			
			dos.write(data);
			dos.writeInt(version);
			dos.writeUTF(name);
			dos.writeUTF(artist);
			dos.writeUTF(author);
			dos.writeUTF(date);
			dos.writeUTF(copyright);
			dos.writeUTF(comments);

			// Only headers whose version is 0x01010200 or higher carry the extra level int.
			if(version>=0x01010200){
				int level = dis.readInt();
				dos.writeInt(level);
			}
		}catch(IOException e){
			throw new IOException();
		}
	}

	/**
	 * A bare 4-byte zero, which a client reading the length prefix sees as an empty payload.
	 */
	private void outputZeroStream(LocalHttpResponse response){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		try{
		stream.writeInt(0);
		response.outputStream(baos.toByteArray(), "application/octet-stream");
		}catch(IOException e){e.printStackTrace();}
	}
	
	
	/**
	 * The table has two columns, an int id and a String path, kept in root/serv/ss.dat.
	 */
	public static void initDBService(File root){
		if(dbService==null){
			File f = new File(root,"serv/ss.dat");
			dbService = new LocalDBService(f, 
					new Class[]{Integer.TYPE,String.class}, 
					new String[]{"id","path"});
		
		}
		
	}
	
	
	@Override
	public void post(LocalHttpRequest request,
			LocalHttpResponse response) {
		final File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		if(!smartscaleRoot.exists()){return ;}
		String ids = request.getParam("sid");
		// A missing or non-numeric sid makes parseInt throw NumberFormatException, which nothing
		// in this method catches.
		int id = Integer.parseInt(ids);
		initDBService(smartscaleRoot);
		
		
		String path = getPath(id);
		if(path!=null){

			File ssFile = new File(smartscaleRoot,path+".ssx");
			
			if (ssFile.exists()){
				SystemLog.appendLog("ss down "+path);
				try{
					DataInputStream dis = new DataInputStream(new FileInputStream(ssFile));				
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					inputHeader(dis,dos);
					byte[] header = baos.toByteArray();
					dos.close();
					
					// The header was already read from the raw stream, so only the bytes after it
					// go through the decoder.
					dis = DyClassLoader.encrypt.decode(dis);
					ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
					DataOutputStream dos1 = new DataOutputStream(baos1);
					byte[] data = new byte[dis.available()];
					dis.readFully(data);
					// The prefix counts only header and body. For example, a 40-byte header and a
					// 1000-byte body give 1040, followed by those 1040 bytes and then the UTF
					// directory name.
					dos1.writeInt(header.length+data.length);
					dos1.write(header);
					dos1.write(data);

					// Written after the counted bytes, so a reader that takes only the prefixed
					// length never sees it.
					dos1.writeUTF(ssFile.getParentFile().getName());


					dos1.flush();
					dos1.close();

					dis.close();
					response.outputStream(baos1.toByteArray(),"application/octet-stream");
				}catch(FileNotFoundException e){
					e.printStackTrace();					
				}catch(IOException e){
					e.printStackTrace();
					outputZeroStream(response);
				}
			}else{
				SystemLog.appendLog("ss down fail "+path);
				outputZeroStream(response);
			}
		}else{
			SystemLog.appendLog("ss down notable "+id);
			outputZeroStream(response);
		}
		
		
		
	
	}

	/**
	 * Returns null when the table isn't initialised or find gives a negative row for an unknown
	 * id.
	 */
	private String getPath(int id){
		if(dbService!=null){
			int row = dbService.find("id", id);
			if(row>=0){
				return dbService.getString("path", row);
			}
		}
		return null;
	}
	
	public static void main(String[] args){
		if(tryIOS){
			try{
		        URL url = new URL("http://" + System.getProperty("ring.host", "192.168.1.103") + ":8383/LocalLoadSSByIDService?sid=1666");
		        URLConnection connection = url.openConnection();
		        
		        DataInputStream dis = new DataInputStream(connection.getInputStream());
		        
		        // Reads only the prefixed length and ignores the trailing directory name.
		        int len = dis.readInt();
		        System.out.println("len "+len);
		        byte[] data = new byte[len];
		        dis.readFully(data);
		        FileUtil.writeFile(new File("c:\\soft\\test.ss"), data);
	            dis.close();
			}catch(MalformedURLException e)
			{e.printStackTrace();}
			catch (IOException e) 
			{
				e.printStackTrace();
			}

		}
	
	}
}
