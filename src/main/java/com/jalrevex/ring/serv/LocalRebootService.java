/*
 * Calls SmartLocalMachine.reboot and then replies "ok", so the reply is written only if reboot
 * returns.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.slm.SmartLocalMachine;

/**
 * 重启服务器
 * 
 * @see SmartLocalMachine
 */
public class LocalRebootService extends LocalHttpService {

	@Override
	public void post(LocalHttpRequest request,
			LocalHttpResponse response) {
		SmartLocalMachine.reboot();
		response.getWriter().println("ok");
		response.outputPageStream();
	}

	
}
