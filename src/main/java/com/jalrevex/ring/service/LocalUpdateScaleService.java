/*
 * Runs a background loop that every twenty minutes fetches an sn string from a fixed update
 * server, then the books and scales pending for that sn. Each scale is downloaded as a zip under
 * the root directory and its .ss and .ssx entries are extracted beside it, and the server is told
 * when each book is done. start launches the thread, while stop only clears the flag, so the loop
 * ends after the current check and sleep. The static isUpdating flag is raised while a check talks
 * to the server.
 */
package com.jalrevex.ring.service;

import com.jalrevex.ring.ss.FileUtil;
import com.jalrevex.ring.ss.SystemLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LocalUpdateScaleService implements Runnable {

	private File rootFile;
	/**
	 * Volatile so that a stop from another thread is seen by the loop in run.
	 */
	private volatile boolean running;
	
	public static boolean isUpdating;
	
	public LocalUpdateScaleService(File root){
		this.rootFile=root;
	}
	
	public void start(){
		// Each call starts another thread, but run holds this lock for its whole loop, so a second
		// thread waits until the first one exits.
		synchronized(this){
			running=true;
			new Thread(this).start();
		}
	}
	
	public void stop(){
		running=false;
	}
	
	private String getSNByLocalIP(){
		try {
			URL url=new URL("http://update-server.example:8080/ring/getsn");
			DataInputStream dis=new DataInputStream(url.openStream());
			String s= dis.readUTF();
			dis.close();
			
			// Replies shorter than ten characters count as no sn, which skips the whole check.
			if(s.length()<10)
				s=null;
			
			return s;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void notifyUpdateBookOver(int bookid, String sn){
		try {
			URL url=new URL("http://update-server.example:8080/ring/closeupdate?appid="+sn+"&bid="+bookid);
			DataInputStream dis=new DataInputStream(url.openStream());
			// The reply content is not used; reading one byte completes the request.
			dis.read();
			dis.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private void unzipFile(File f){
		File dir=f.getParentFile();
		String name=f.getName();
		// The last three characters of the archive name are replaced, so for a.zip the entries go
		// to a.ss and a.ssx in the same directory.
		File ssFile=new File(dir,name.substring(0, name.length()-3)+"ss");
		File ssxFile=new File(dir,name.substring(0, name.length()-3)+"ssx");
		ZipFile zFile;
		try {
			zFile = new ZipFile(f);
			Enumeration<? extends ZipEntry> enumeration=zFile.entries();

			while(enumeration.hasMoreElements()){
				ZipEntry en=enumeration.nextElement();
				File target=null;
				// Only entries ending in .ss or .ssx are extracted; when several match, the last
				// one written wins.
				if(en.getName().endsWith(".ss")){
					target=ssFile;
				}else if(en.getName().endsWith(".ssx")){
					target=ssxFile;
				}
				
				if(target!=null){
					DataInputStream dis=new DataInputStream(zFile.getInputStream(en));
					byte[] data=new byte[(int) en.getSize()];
					dis.readFully(data);
					dis.close();
					FileUtil.writeFile(target, data);
				}
				
			}
			
			zFile.close();
			// The archive is deleted only after every entry has been written; any exception leaves
			// it in place.
			f.delete();
			
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
	 * test. The separator appended to the base keeps a sibling such as rootX from matching root,
	 * and the second test accepts the root itself.
	 */
	private boolean isInsideRoot(File target) throws IOException {
		String base=rootFile.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base=base+File.separator;
		String targetPath=target.getCanonicalPath();
		return targetPath.startsWith(base)||(targetPath+File.separator).equals(base);
	}
	
	private void checkUpdate(){
		String sn=getSNByLocalIP();
		
		if(sn!=null){
			try {
				isUpdating=true;
				URL url=new URL("http://update-server.example:8080/smartscale/getspecupdatebookinfo?appid="+sn);
				DataInputStream dis=new DataInputStream(url.openStream());
				int bid=0;
				// Book records are an int id, a UTF path and an int version, ended by an id of
				// zero or less; running out of data throws EOFException, which is caught as an
				// IOException.
				while((bid=dis.readInt())>0){
					String path=dis.readUTF();
					int version=dis.readInt();
					
					SystemLog.appendLog("Updating book "+path+","+version);
					
					URL url2=new URL("http://update-server.example:8080/smartscale/getupdatescaleinfo?bookid="+bid+"&appid="+sn);
					DataInputStream dis2=new DataInputStream(url2.openStream());
					int sid=0;
					String sName=null;
					// Scale records are an int id, a UTF name and an int that is read and
					// discarded.
					while((sid=dis2.readInt())>0){
						sName=dis2.readUTF();
						dis2.readInt();
						
						SystemLog.appendLog("Updating scale "+sName);
						File dir=new File(rootFile,path);
						File file=new File(dir,sName+".zip");
						// Path and name come from the server, so both the directory and the zip
						// must resolve inside the root, and not to the root itself, or the scale
						// is skipped.
						if(!isInsideRoot(dir)||!isInsideRoot(file)||file.getCanonicalPath().equals(rootFile.getCanonicalPath())){
							SystemLog.appendLog("Skipping scale "+sName);
							continue;
						}
						
						URL url3=new URL("http://update-server.example:8080/smartscale/ssdownscc?appid="+sn+"&sid="+sid);
						HttpURLConnection conn=(HttpURLConnection) url3.openConnection();
						InputStream is=conn.getInputStream();
						
						if(!dir.exists())
							dir.mkdirs();
						FileOutputStream fos=new FileOutputStream(file);
						int len;
						byte[] data=new byte[1024];
						while((len=is.read(data))>0){
							fos.write(data, 0, len);
						}
						is.close();
						fos.close();
						unzipFile(file);
					}
					dis2.close();
					
					notifyUpdateBookOver(bid, sn);
				}
				dis.close();
				
				isUpdating=false;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				isUpdating=false;
			}
		}
		
		
	}
	
	
	@Override
	public void run() {
		synchronized(this){
			while(running){
				checkUpdate();
				
				try {
					// 20 × 60 × 1000 = 1,200,000 ms between checks.
					Thread.sleep(20*60*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
