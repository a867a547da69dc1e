/*
 * Builds an HTTP response on the socket stream it wraps. Page output goes to an in-memory UTF-8
 * buffer and is sent only when outputPageStream or outputStream writes a fixed 200 header block
 * followed by the bytes. A template loaded by loadServPage has each '@key' replaced by the value
 * given to setVar before the buffer is sent.
 */
package com.jalrevex.ring.serv.http;

import com.jalrevex.ring.service.ServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalHttpResponse extends ServiceResponse {
	private LocalHttpServPage servPage;
	private Hashtable<String, String> vars = new Hashtable<String, String>();
	
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private PrintStream pagePrintStream;
	private String defaultAcceptType;
	
	public LocalHttpResponse(OutputStream os, String type){
		super(os);
		try {
			pagePrintStream = new PrintStream(baos, false, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		defaultAcceptType = (type == null ?"text/html" : type); 
	}
	public void loadServPage(String servPath, File root){
		servPage = new LocalHttpServPage();
		servPage.load(servPath, root);
	}
	public void setVar(String key, String val){
		// Hashtable rejects null, so a null key or value throws NullPointerException.
		vars.put(key, val);
	}
	public String getVar(String key){
		return vars.get(key);
	}
	public PrintStream getWriter(){
		return pagePrintStream;
	}
	public void outputPageStream(){
		if(servPage != null){
			String page = servPage.getText();
			if(page != null){
				Enumeration<String> keys = vars.keys();
				while(keys.hasMoreElements()){
					String key = keys.nextElement();
					String val = vars.get(key);
					page = page.replace("@" + key, val);
				}
				
				pagePrintStream.println(page);
			}
		}
		outputStream(baos.toByteArray());
	}
		
	public void setContentType(String s){
		defaultAcceptType = s;
	}
	
	@Override
	public OutputStream getOutputStream(){
		return baos;
	}
	
	public void outputStream(byte[] data, String type){
		PrintStream ps = new PrintStream(outputStream);
		ps.println("HTTP/1.1 200 OK");
		ps.println("Server: SS-SERV/1.0");
		ps.println("Date: Thu,08 Mar 200707:17:51 GMT");
		ps.println("Connection: close");
		ps.println("Content-Length: " + data.length);
		// A type with 'xml' after its first character is sent as text/html, so 'text/xml' becomes
		// text/html while a type starting with 'xml' is kept. type must be non-null.
		if(type.indexOf("xml") > 0){
			ps.println("Content-Type: text/html");
		}else{
			ps.println("Content-Type: " + type);
		}
		ps.println("Expries: Thu,08 Mar 2015 07:16:51 GMT");
		ps.println("Set-Cookie: ASPSESSIONIDQAQBQQQB=BEJCDGKADEDJKLKKAJEOIMMH; path=/");
		ps.println("Cache-control: private");
		ps.println();
		try {
			outputStream.write(data);
			// Closing the socket stream here means each response can be sent only once.
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	public void outputStream(byte[] data){
		outputStream(data, defaultAcceptType);
	}
	
}
