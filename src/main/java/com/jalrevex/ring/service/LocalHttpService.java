/*
 * Answers a request either by copying a local resource's bytes into the response or, when no such
 * resource exists, by loading a server page for the path under the resource root and then calling
 * post. post does nothing here and is the hook for further handling by overriding.
 */
package com.jalrevex.ring.service;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.ss.ResourceAdaptor;

import java.io.IOException;
import java.io.InputStream;

public class LocalHttpService implements Service {

	public void visit(ResourceAdaptor r,String url,LocalHttpResponse response){
		// A null stream leaves the response untouched.
		InputStream is=r.getResourceStream(url);
		if(is!=null)
		{
			try {
				byte[] data=is.readAllBytes();
				is.close();
				response.outputStream(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void service(ServiceRequest request, ServiceResponse response) {
		// These casts assume the caller passes the local HTTP request and response types; anything
		// else throws ClassCastException.
		LocalHttpRequest httpRequest=(LocalHttpRequest) request;
		LocalHttpResponse httpResponse=(LocalHttpResponse) response;
		
		if(httpRequest.isLocalResourceExist())
		{
			visit(httpRequest.getResourceAdaptor(),httpRequest.requestPath,httpResponse);
		}
		else
		{
			httpResponse.loadServPage(httpRequest.requestPath,httpRequest.getResourceAdaptor().getRootDir());
			post(httpRequest,httpResponse);
		}
	}

	public void post(LocalHttpRequest request,LocalHttpResponse response){
		
	}
	
}
