/*
 * Saves an uploaded log file under the "log" directory of the resource root. The request body
 * holds a UTF relative path, an int length and then that many bytes; the reply is the text suc or
 * fail.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.ss.FileUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class LocalCreateLogService extends LocalHttpService {

	public LocalCreateLogService() {
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The appended separator stops /root/log2/x from
	 * matching the base /root/log, and it also means the base itself never counts as inside.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	@Override
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
		DataInputStream dis = new DataInputStream(req.getInputStream());

		try {
			String path = dis.readUTF();

			File sroot = req.getResourceAdaptor().getRootDir();
			File logdir = new File(sroot, "log");
			if (!logdir.exists()) {
				logdir.mkdir();
			}

			// A body shorter than len makes readFully throw EOFException, which is answered with
			// fail.
			int len = dis.readInt();
			byte[] data = new byte[len];
			dis.readFully(data);

			File file = new File(logdir, path);
			// The target is checked before any write, so a path such as ../x is refused with fail.
			if (!isInside(logdir, file)) {
				res.getWriter().print("fail");
				res.outputPageStream();
				return;
			}

			FileUtil.writeFile(file, data);
			res.getWriter().print("suc");
			res.outputPageStream();
		} catch (IOException e) {
			res.getWriter().print("fail");
			res.outputPageStream();
		}
	}
}
