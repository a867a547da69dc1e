/*
 * Handles one accepted socket. It reads the request header and diverts connections whose header
 * starts with 'MIDI' to LocalMIDIService. Otherwise it builds a LocalHttpRequest, reads any POST
 * body and dispatches to a Service found by class name. An existing local resource selects the
 * class named LocalHttpService under the serv package prefix; otherwise the request path is used,
 * so 'user/login' loads class user.login under that prefix. If no class is found, err.html is
 * served when present. The socket is closed in finally on every path, including after the MIDI
 * service returns.
 */
package com.jalrevex.ring.serv.http;

import com.jalrevex.ring.service.LocalMIDIService;
import com.jalrevex.ring.service.Service;
import com.jalrevex.ring.ss.ResourceAdaptor;
import com.jalrevex.ring.ss.SystemLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class LocalHttpThread extends Thread {
	/**
	 * Header bytes are capped at this size, and a request whose header does not end within it gets
	 * no response.
	 */
	private static final int MAX_REQ_LEN = 2048;
	private static final byte[] RNRN = "\r\n\r\n".getBytes();
    private Socket client;
    private ResourceAdaptor resourceAdaptor;
    
    public LocalHttpThread(Socket socket, ResourceAdaptor r){
        client = socket;
        resourceAdaptor = r;
    }
    
    public void startMIDIProcess(InputStream is, String httpRequestText) throws IOException{
		LocalMIDIService localMIDIService = new LocalMIDIService(is, client.getOutputStream());
		localMIDIService.doCommand(httpRequestText);
		localMIDIService.process();
    }
    
    private int findHeaderEnd(byte[] data){
    	// Returns the index of the first CRLFCRLF, or -1. For 'GET / HTTP/1.1\r\n\r\n' it returns
    	// 14, and the header text is the first 18 bytes. Unfilled bytes are zero and never match.
    	for(int i = 0; i <= data.length - RNRN.length; i++){
    		boolean same = true;
    		for(int j = 0; j < RNRN.length; j++){
    			if(data[i + j] != RNRN[j]){
    				same = false;
    				break;
    			}
    		}
    		if(same){
    			return i;
    		}
    	}
    	return -1;
    }
    
    public void process(){
        try {
            InputStream is = client.getInputStream();
            byte[] tmp = new byte[1000];
            byte[] data = new byte[MAX_REQ_LEN];
            int offset = 0;
            String httpRequestText = null;
            byte[] bodyStart = null;
            while(true){
            	int len = is.read(tmp);
            	if(len <= 0) break;
            	// A read that would overflow the buffer ends the loop with no header. After 1500
            	// bytes, for example, a 1000-byte read exceeds the 548 bytes left.
            	if(len > data.length - offset) break;
            	
            	System.arraycopy(tmp, 0, data, offset, len);
            	offset += len;
            	int pos = findHeaderEnd(data);
            	if(pos < 0){
            		continue;
            	}
            	// Decoded with the platform default charset.
            	httpRequestText = new String(data, 0, pos + 4);
            	// True only when the blank line is at index 0. findHeaderEnd then keeps returning
            	// 0, so the loop ends only on end of stream or a full buffer.
            	if(httpRequestText.indexOf("\r\n\r\n") <= 0){
            		continue;
            	}
            	
            	if(httpRequestText.startsWith("MIDI")){
            		startMIDIProcess(is, httpRequestText);
            		return;
            	}
            	
            	// bytes read past the header end belong to the request body
            	if(offset >= pos + 4){
            		bodyStart = new byte[offset - pos - 4];
            		System.arraycopy(data, pos + 4, bodyStart, 0, bodyStart.length);
            	}
            	break;
            }
            
            if(httpRequestText == null){
                return;
            }
           
            System.out.println(httpRequestText);
            
            
            LocalHttpRequest httpRequest = new LocalHttpRequest(httpRequestText);
            
            // Requests other than POST ignore any bytes read after the header.
            if(httpRequest.isDoPost()){
            	httpRequest.readBody(bodyStart, is);
            }
                
            // Must come before isLocalResourceExist, which returns false without an adaptor.
            httpRequest.setResourceAdaptor(resourceAdaptor);
            
            String requestClass;
            if(httpRequest.isLocalResourceExist()){
            	requestClass = "LocalHttpService";
            }else{
            	requestClass = httpRequest.getRequestPath();
            }
            
            Class<?> serviceClass = null;
            if(requestClass != null){
            	try {
            		// Slashes become package separators under the serv prefix, and a missing class
            		// falls through to the error page.
            		serviceClass = Class.forName("com.jalrevex.ring.serv." + requestClass.replace('/', '.'));
            	} catch (ClassNotFoundException e) {
            		SystemLog.appendLog("no service " + requestClass);
            	}
            }
            if(serviceClass != null){
            	
            	SystemLog.appendLog("find service " + serviceClass.getName());
            	try{
	                Service service = (Service) serviceClass.newInstance();
	                // Each request gets a new Service instance, which newInstance creates through
	                // an accessible no-argument constructor.
	                LocalHttpResponse response = new LocalHttpResponse(client.getOutputStream(), httpRequest.getAcceptType());
	                service.service(httpRequest, response);
            	}catch(InstantiationException e){
            		e.printStackTrace();
            	} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
            }else{
            	String errPagePath = "err.html";
            	if(resourceAdaptor.isResourceExist(errPagePath)){
                	com.jalrevex.ring.service.LocalHttpService service = new com.jalrevex.ring.service.LocalHttpService();
                    LocalHttpResponse response = new LocalHttpResponse(client.getOutputStream(), "text/html");
                    service.visit(resourceAdaptor, "err.html", response);
            	}else{
            		System.err.println("unexpected error!");
            	}  
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
