/*
 * Replies "ok" after setting the shared flag
 * com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI to false.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

public class LocalSwitchToOfflineService extends LocalHttpService {

	@Override
	public void post(LocalHttpRequest request, LocalHttpResponse response) {
		com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI = false;
		response.getWriter().println("ok");
		response.outputPageStream();
	}

}
