/*
 * Runs a software update as a polled page. The first request starts a background download, and
 * each later request, reloaded every two seconds by a meta refresh, reports the percentage. The
 * download thread sends a request string to the update server, reads a length-prefixed payload in
 * chunks, and checks a byte-sum checksum. It hands the data to updateSWFile and repeats until the
 * checksum matches. Both threads share the static isUpdating and percent fields; a poll that sees
 * 100 shows the new version, clears isUpdating and restarts the machine after replying.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.slm.DyClassLoader;
import com.jalrevex.ring.ss.LocalMachine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class LocalUpdateService extends LocalHttpService implements Runnable {
	public static boolean isUpdating = false;
	private static int percent = 0;

	@Override
	public void post(LocalHttpRequest request, LocalHttpResponse response) {

		if (isUpdating) {
			if (percent == 100) {
				response.setVar("refresh","");
				// APP_VERSION packs four bytes, highest first; e.g. 0x01020304 is shown as
				// v1.2.3.4.
				response.setVar("info","智能钢琴系统已升级到版本v"+((DyClassLoader.APP_VERSION>>>24)&0xff)+"."+((DyClassLoader.APP_VERSION>>>16)&0xff)+"."+((DyClassLoader.APP_VERSION>>>8)&0xff)+"."+(DyClassLoader.APP_VERSION&0xff));
				response.setVar("per", "<a href='/index.html'>点击立即开始体验</a>");
				isUpdating = false;
			} else {
				response.setVar("refresh",
						"<meta http-equiv=\"refresh\" content=\"2;url=/LocalUpdateService\"/>");
				response.setVar("info", "系统更新中，请勿断电。");
				response.setVar("per", "已完成 " + percent + "%");			
			}
		} else {
			isUpdating = true;
			percent = 0;
			new Thread(this).start();
			response.setVar("refresh",
					"<meta http-equiv=\"refresh\" content=\"2;url=/LocalUpdateService\"/>");
			response.setVar("info", "系统更新中，请勿断电。");
			response.setVar("per", "已完成 " + percent + "%");
		}
		response.outputPageStream();
		// Checked after the page is sent so the restart, 500 ms later, follows the completion
		// reply.
		if (percent == 100) {
			new Thread() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					LocalMachine.restart();
				}
			}.start();
		}
	}

	public void run() {
		try {
			boolean ok = false;
			do {
				URL url = new URL(
						"http://updates.example:8080/ring/rc");
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				DataOutputStream dos = new DataOutputStream(connection
						.getOutputStream());
				dos.writeUTF("APP_LSM 1");				
			
				DataInputStream dis = new DataInputStream(connection
						.getInputStream());
				int size = dis.readInt();
				byte[] tmp = new byte[3000];
				int offset = 0;
				byte[] data = new byte[size];
				// Reads up to 3000 bytes per pass. For the last short chunk, tmp is resized to
				// exactly sz so readFully stops at the payload's end; e.g. a size of 7000 reads
				// 3000, 3000 and 1000.
				while (size > offset) {
					int sz = size - offset;
					if (sz > tmp.length) {
						sz = tmp.length;
					} else {
						tmp = new byte[sz];
					}
					dis.readFully(tmp);
					System.arraycopy(tmp, 0, data, offset, sz);
					offset += sz;
					if (size <= offset) {
						// The sum adds signed byte values, wrapping on int overflow, and is
						// compared with the int that follows the payload.
						int checksum = 0;
						int checksum0 = dis.readInt();
						dis.close();
						for (int i = 0; i < data.length; i++) {
							checksum += data[i];
						}
						if (checksum == checksum0) {
							ok = true;
							com.jalrevex.ring.serv.http.LocalHttpService.updateSWFile(data);
						} else {
							percent = 0;
							System.out.println("check fail");
							// retry the download without reporting completion
							continue;
						}
					}
					// Integer division; e.g. 3000 of 7000 bytes shows 42.
					percent = offset * 100 / size;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (!ok);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Clearing the flag lets the next request start a fresh download.
			isUpdating = false;
		} catch (IOException e) {
			e.printStackTrace();
			isUpdating = false;
		}
	}

}
