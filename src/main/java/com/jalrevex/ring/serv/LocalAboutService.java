package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

import java.io.DataInputStream;
import java.net.URL;

public class LocalAboutService extends LocalHttpService {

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
		final int version = 16777315;
		int verInt = version;
		verInt = verInt >> 24;
		int main = verInt & 255;

		verInt = version;
		verInt = verInt >> 16;
		int vice = verInt & 255;

		verInt = version;
		verInt = verInt >> 8;
		int subVice = verInt & 255;

		verInt = version;
		int game = verInt & 255;
		res.setVar("sccv", "v" + main + "." + vice + "." + subVice + "." + game);
		res.setVar("sn", getSNFromRemote());
		res.outputPageStream();

	}
}
