/*
 * Streams a score file named by the URL-encoded "ss" parameter. The file is resolved under the
 * resource root and must canonicalise inside it. Its plain header is copied, the rest is decoded
 * through DyClassLoader.encrypt, and header plus decoded body go out as one octet-stream. Unlike
 * the by-id service, there is no length prefix and no trailing directory name.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.slm.DyClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LocalLoadSSService extends LocalHttpService {

	
	
	/**
	 * Checks the magic "SMARTSCORE" and copies the version, the six UTF fields and, from version
	 * 0x01010200 up, the level int. Any read error becomes a new IOException.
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

			if(version>=0x01010200){
				int level = dis.readInt();
				dos.writeInt(level);
			}
		}catch(IOException e){
			throw new IOException();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Requiring root plus a separator as the
	 * prefix rejects the root itself and siblings such as /rootX. Failure to canonicalise counts
	 * as outside.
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

	
	
	
	@Override
	public void post(LocalHttpRequest request,
			LocalHttpResponse response) {
		final File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		if(!smartscaleRoot.exists()){return ;}
		
		String path = request.getParam("ss");
		String dp = request.getParam("dp");
		// dp is required; a missing or non-numeric value throws before the file is looked up.
		int dip = Integer.parseInt(dp);
		if(path!=null){
			try {
				path = URLDecoder.decode(path, "utf-8");
			} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
			
			// A density of 800 or more selects the "x" variant, so "a.ss" becomes "a.ssx".
			if(dip>=800){
				path+="x";
			}
			File ssFile = new File(smartscaleRoot,path);
			// The containment check runs on the final path, after the "x" suffix is added.
			if (isInside(smartscaleRoot, ssFile) && ssFile.exists()){
				try{
					DataInputStream dis = new DataInputStream(new FileInputStream(ssFile));				
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					inputHeader(dis,dos);
				
					dis = DyClassLoader.encrypt.decode(dis);
					// The decoded body is read in one piece, sized by available() on the decoded
					// stream.
					byte[] data = new byte[dis.available()];
					dis.readFully(data);
					dos.write(data);

					dos.close();
					dis.close();
					response.outputStream(baos.toByteArray(),"application/octet-stream");
				}catch(FileNotFoundException e){
					e.printStackTrace();					
				}catch(IOException e){
					e.printStackTrace();
				}
			}else{
				System.err.println("request ss fail "+path);
			}
		}
	}


	
}
