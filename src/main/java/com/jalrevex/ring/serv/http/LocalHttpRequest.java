/*
 * Parses the header text of an HTTP request into a path, query parameters, version, accept type
 * and body length, and can then read the body from the socket. The constructor passes the text to
 * ServiceRequest and then splits a query string off requestPath, so requestPath must already be
 * set when super returns. Set a ResourceAdaptor before calling isLocalResourceExist. readBody
 * relies on the Content-Length recorded by analyzeRequest, and it replaces the inherited
 * inputBuffer and inputStream.
 */
package com.jalrevex.ring.serv.http;

import com.jalrevex.ring.service.ServiceRequest;
import com.jalrevex.ring.ss.ResourceAdaptor;
import com.jalrevex.ring.ss.SystemLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LocalHttpRequest extends ServiceRequest{
	private Hashtable<String, String> params = new Hashtable<String, String>();
	private String[] httpRequestLines;
	private String httpVersion;
	private ResourceAdaptor resourceAdaptor;
	private int contentLength;
	/**
	 * True only when a Content-Length header held a non-negative integer. Otherwise readBody uses
	 * the length of any existing inputBuffer, or 0.
	 */
	private boolean contentLengthGiven;
	
	public LocalHttpRequest(String requestText){
		super(requestText);
		addParamsFromURLRequest();
	}
	
    public void readBody(byte[] bodyStart, InputStream socketInputStream){
    	int total = contentLengthGiven ? contentLength : (inputBuffer == null ? 0 : inputBuffer.length);
    	ByteArrayOutputStream body = new ByteArrayOutputStream();
    	int tmpLen = 0;
        if(bodyStart != null){
        	// Bytes read along with the header count first, and any past total are dropped. For
        	// Content-Length 100 and a 30-byte bodyStart, 30 bytes are copied here and the loop
        	// reads the other 70 in chunks of up to 4096.
        	tmpLen = Math.min(bodyStart.length, total);
        	body.write(bodyStart, 0, tmpLen);
        }
        
        if(tmpLen < total){
    		try {
    			byte[] chunk = new byte[4096];
    			int remaining = total - tmpLen;
    			while(remaining > 0){
    				int n = socketInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
    				// If the stream ends early, the EOFException is caught below and the body
    				// keeps only the bytes that arrived.
    				if(n < 0){
    					throw new EOFException();
    				}
    				body.write(chunk, 0, n);
    				remaining -= n;
    			}
			} catch (IOException e) {
				e.printStackTrace();
			}
            
        }
        inputBuffer = body.toByteArray();
        inputStream = new ByteArrayInputStream(inputBuffer);
    }
    
    
	public void setResourceAdaptor(ResourceAdaptor r){
		resourceAdaptor = r;
	}
	
	public ResourceAdaptor getResourceAdaptor(){
		return resourceAdaptor;
	}
	
	public void setParam(String key, String val){
		params.put(key, val);
	}
	
	public String getParam(String key){
		return params.get(key);
	}
	
	public void addParamsFromURLRequest(){
		params.clear();
		if(requestPath == null){
			return;
		}
		// Only the text between the first and second '?' is parsed, and a pair needs a non-empty
		// value. 'a=1&b=&c' yields only a=1, 'a=b=c' stores a=b, and a repeated key keeps its last
		// value. The path was decoded before this split, so values are not decoded again.
		String[] parts = requestPath.split("[?]");
		if(parts.length > 1){
			requestPath = parts[0];
			String[] pairs = parts[1].split("&");
			for(String s : pairs){
				String[] pair = s.split("=");
				if(pair.length > 1){
					setParam(pair[0], pair[1]);
				}
			}
		}
	}
	/*
	GET /Style/Base.css HTTP/1.1 
	Accept: XXXX 
	Accept: XXXX
	example:
Host: 127.0.0.1:8000 
User-Agent: Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.8.1.3) Gecko/20070309 Firefox/2.0.0.3 
Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*//*;q=0.5 
Accept-Language: en-us,zh-cn;q=0.7,zh-tw;q=0.5,zh;q=0.3 
Accept-Encoding: gzip,deflate 
Accept-Charset: GB2312,utf-8;q=0.7,*;q=0.7 
Keep-Alive: 300 
Connection: keep-alive 
Referer: http://127.0.0.1:8000/default.asp 
Cookie: ASPSESSIONIDQASTBBBQ=BEJCDGKANILMJHONGJHJHFDP; ASPSESSIONIDQARQACAR=MPNFLJHAOKNLMDHPEKLOPGBK 
	 */
	@Override
	public void analyzeRequest(){
		httpRequestLines = requestText.split("\r\n");
		for(String line : httpRequestLines){
			if(line.startsWith("GET ") || line.startsWith("POST ")){
				if(line.startsWith("POST ")){
					doPost = true;
				}
				String[] param = line.split(" ");
				if(param.length > 1){
					// 'GET /Style/Base.css HTTP/1.1' gives requestPath 'Style/Base.css' after
					// decoding and dropping the leading slash, and httpVersion 'HTTP/1.1'.
					requestPath = param[1].trim();
					try {
						requestPath = URLDecoder.decode(requestPath, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if(requestPath.startsWith("/")){
						requestPath = requestPath.substring(1);
						SystemLog.appendLog("req: " + requestPath);
					}
				}
				if(param.length > 2){
					httpVersion = param[2];
				}
			}else if(line.startsWith("Accept:")){
				String[] param = line.split(" ");
				if(param.length > 1){
					acceptType = param[1].trim();
					// Keeps the first media type before a comma, so 'text/xml,application/xml'
					// becomes 'text/xml'. The prefix includes the colon, so Accept-Language and
					// similar headers never reach this branch.
					int pos = acceptType.indexOf(',');
					if(pos > 0){
						acceptType = acceptType.substring(0, pos);
					}
					SystemLog.appendLog("type: " +acceptType);
				}
			}else if(line.startsWith("Content-Length:")){
				String[] param = line.split(" ");
				if(param.length > 1){
					try {
						int len = Integer.parseInt(param[1].trim());
						if(len >= 0){
							System.out.println("Content-Length: " + len);
							contentLength = len;
							contentLengthGiven = true;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	public String getHttpVersion() {
		return httpVersion;
	}
	public boolean isLocalResourceExist() {
		if(requestPath != null && resourceAdaptor != null){
			return resourceAdaptor.isResourceExist(requestPath);
		}
		return false;
	}
	
}
