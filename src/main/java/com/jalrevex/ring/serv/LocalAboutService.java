/*
 * Fills the about page with the system version and a serial number fetched from the device
 * registry over HTTP, then writes out the page.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

import java.io.DataInputStream;
import java.net.URL;

public class LocalAboutService extends LocalHttpService {

	/**
	 * Reads one modified-UTF string, which has a two-byte length prefix. Any failure leaves sn
	 * null, which is then set as the page's sn value.
	 */
	private String getSNFromRemote() {
		String sn = null;
		try {
			URL url = new URL("http://device-registry.example:8080/ring/getsn");

			DataInputStream dis = new DataInputStream(url.openStream());
			sn = dis.readUTF();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sn;
	}

	@Override
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
		// system version, one byte per part
		final int version = com.jalrevex.ring.serv.http.LocalHttpService.APP_VERSION;
		// The version holds four bytes, from high to low. For example, 0x01020304 gives v1.2.3.4.
		int major = (version >> 24) & 255;
		int minor = (version >> 16) & 255;
		int revision = (version >> 8) & 255;
		int build = version & 255;
		res.setVar("sccv", "v" + major + "." + minor + "." + revision + "." + build);
		res.setVar("sn", getSNFromRemote());
		res.outputPageStream();

	}
}
