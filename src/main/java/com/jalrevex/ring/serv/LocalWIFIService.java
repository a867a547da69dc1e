/*
 * Saves a network name and password, sent as txtName and txtPW, to a "wifi" file under the root
 * directory, writing each with writeUTF in that order, and then clears the shared MODE_NOWIFI
 * flag. After replying, it starts a thread that waits 500 ms, calls SmartLocalMachine.stopHotP,
 * waits 100 ms more and restarts the machine, even when nothing was saved.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.slm.SmartLocalMachine;
import com.jalrevex.ring.ss.LocalMachine;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalWIFIService extends LocalHttpService {

	public void post(LocalHttpRequest request, LocalHttpResponse response) {
		File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		if (smartscaleRoot.exists()) {
			String name = request.getParam("txtName");
			String pw = request.getParam("txtPW");
			// A missing or empty field skips the write without notice, but the page is still sent
			// and the restart still follows.
			if (name != null && pw != null && name.length() > 0
					&& pw.length() > 0) {
				File wifi = new File(smartscaleRoot, "wifi");
				try {
					System.out.println(name);
					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(wifi));
					dos.writeUTF(name);
					dos.writeUTF(pw);
					dos.close();
					com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI = false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			response.getWriter().println("磁盘信息错误!");
		}

		response.outputPageStream();

		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
					SmartLocalMachine.stopHotP();
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LocalMachine.restart();
			}
		}.start();
	}
}
