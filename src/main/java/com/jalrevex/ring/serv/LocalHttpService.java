/*
 * Base dispatcher for local pages. It casts the generic request and response to the local HTTP
 * types and serves a static resource when one exists. Otherwise it loads a page named by the
 * request path and calls post, which subclasses override. Two flags on the http package's
 * LocalHttpService divert HTML page requests: no-wifi mode shows wifi.html, and a pending update
 * shows update.html or runs LocalUpdateService.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.service.Service;
import com.jalrevex.ring.service.ServiceRequest;
import com.jalrevex.ring.service.ServiceResponse;
import com.jalrevex.ring.ss.ResourceAdaptor;

import java.io.IOException;
import java.io.InputStream;

public class LocalHttpService implements Service {

	/**
	 * Reads the whole resource into memory; if the resource is missing, nothing is written.
	 */
	public void visit(ResourceAdaptor r, String url, LocalHttpResponse res) {
		InputStream is = r.getResourceStream(url);
		if (is != null) {
			try {
				byte[] data = is.readAllBytes();
				is.close();
				res.outputStream(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void service(ServiceRequest req, ServiceResponse res) {
		// Both casts throw ClassCastException if the server passes other request or response
		// types.
		LocalHttpRequest lreq = (LocalHttpRequest) req;

		LocalHttpResponse lres = (LocalHttpResponse) res;
		// No-wifi mode is checked first, so it takes precedence over an update. Only .html and
		// .htm paths are diverted; images and service calls pass through.
		if (com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI) {
			String requestPath = lreq.getRequestPath();
			if (requestPath.endsWith(".html") || requestPath.endsWith(".htm")) {
				visit(lreq.getResourceAdaptor(), "wifi.html", lres);
				return;
			}
		}
		if (com.jalrevex.ring.serv.http.LocalHttpService.needUpdate) {
			String requestPath = lreq.getRequestPath();
			if (requestPath.endsWith(".html") || requestPath.endsWith(".htm")) {
				if(LocalUpdateService.isUpdating){
					LocalUpdateService updateService = new LocalUpdateService();
					// The LocalUpdateService page is loaded before that service's post fills it.
					lres.loadServPage("LocalUpdateService", lreq.getResourceAdaptor().getRootDir());
					updateService.post(lreq, lres);
				}else{
					visit(lreq.getResourceAdaptor(), "update.html", lres);
				}
				return;
			}
		}
		if (lreq.isLocalResourceExist()) {
			visit(lreq.getResourceAdaptor(), lreq.getRequestPath(), lres);
		} else {
			// The request path also names the page to load, whose values post then sets.
			lres.loadServPage(lreq.getRequestPath(), lreq.getResourceAdaptor()
					.getRootDir());
			post(lreq, lres);
		}
	}

	/**
	 * Default does nothing, leaving the loaded page as is.
	 */
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
	}
}
