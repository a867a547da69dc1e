/*
 * Builds a plain HTML status page showing the device serial number and IP from the remote
 * registry, the plugin and system versions in hex, and whether the two MIDI device ports exist. It
 * also shows the MIDI counters and the scale-update flag. getInfoFromRemote fills the fields sn,
 * ip and err before post prints them.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.service.LocalMIDIService;
import com.jalrevex.ring.service.LocalUpdateScaleService;
import com.jalrevex.ring.slm.DyClassLoader;
import com.jalrevex.ring.ss.LocalMachine;

import gogo.gogomusic.mid.Driver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LocalAdminService extends LocalHttpService {

	/**
	 * These fields are not reset before each fetch, so values from an earlier request can remain
	 * after a later partial failure.
	 */
	private String sn, ip, err;

	private void getInfoFromRemote() {
		try {

			URL url = new URL("http://device-registry.example:8080/ring/getsn");
			DataInputStream dis = new DataInputStream(url.openStream());
			sn = dis.readUTF();
			dis.close();

			// The exchange writes the command LS_LM, then reads an int count and, per record, an
			// ignored int, the UTF serial, an int type and the UTF local IP.
			URL serverUrl = new URL("http://device-registry.example:8080/ring/rc");
			URLConnection serverConn = serverUrl.openConnection();
			serverConn.setDoOutput(true);
			serverConn.setDoInput(true);

			DataOutputStream dos = new DataOutputStream(
					serverConn.getOutputStream());
			dos.writeUTF("LS_LM");

			DataInputStream dis2 = new DataInputStream(
					serverConn.getInputStream());
			int count = dis2.readInt();
			for (int i = 0; i < count; i++) {
				LocalMachine lm = new LocalMachine();
				dis2.readInt();
				lm.sn = dis2.readUTF();
				lm.type = dis2.readInt();
				lm.localIP = dis2.readUTF();
				// The last record with type 1 supplies ip; if there is none, ip keeps its previous
				// value, which starts as null.
				if (lm.type == 1) {
					this.ip = lm.localIP;
				}
			}
			dis2.close();
			// err is cleared only after the whole exchange succeeds.
			err = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// URL and I/O errors only print a trace and leave err unchanged; any other exception
			// records the method name and line number of its top stack frame, such as readUTF:42.
			err = e.getStackTrace()[0].getMethodName() + ":"
					+ e.getStackTrace()[0].getLineNumber();
		}
	}

	@Override
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
		getInfoFromRemote();
		res.getWriter().println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>");
		res.getWriter().println("设备序列号：" + sn + "<br>");
		res.getWriter().println("设备IP地址：" + ip + "<br>");
		res.getWriter().println(
				"当前插件版本："
						+ Integer.toHexString(DyClassLoader.APP_VERSION)
						+ "<br>");
		// Versions print as hex without padding, so 0x01020304 appears as 1020304.
		res.getWriter().println("当前系统版本：" + Integer.toHexString(com.jalrevex.ring.serv.http.LocalHttpService.APP_VERSION)
				+ "<br>");

		Driver d = new Driver();

		// Driver supplies the device paths of the two ports; the page reports only whether each
		// path exists.
		File f1 = new File(d.getDevicePort1());
		res.getWriter().println("端口 1设备：" + f1.exists() + "<br>");

		File f2 = new File(d.getDevicePort2());
		res.getWriter().println("端口2设备：" + f2.exists() + "<br>");
		res.getWriter().println("接收MIDI数量：" + LocalMIDIService.MIDI_RCV_COUNT + "<br>");
		res.getWriter().println("MIDI工作状态：" + LocalMIDIService.MIDI_STATUS + "<br>");
		res.getWriter().println("更新乐谱中：" + LocalUpdateScaleService.isUpdating);

		if (err != null) {
			res.getWriter().println("错误报告：" + err);
		}

		res.getWriter().println("</body></html>");
		res.outputPageStream();
	}
}
