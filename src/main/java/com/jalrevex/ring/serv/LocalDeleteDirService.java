/*
 * Deletes a file or directory tree named by the URL-encoded "dir" parameter, relative to the
 * resource root, and reports in Chinese text. Only paths strictly below the root are accepted; the
 * root itself fails the isInside check.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LocalDeleteDirService extends LocalHttpService {

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. For a plain
	 * file, listFiles returns null and only the file is deleted. Return values are ignored, so
	 * partial failures go unreported.
	 */
	private void deleteDir(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File tmpFile : files) {
				if (tmpFile.isDirectory()) {
					deleteDir(tmpFile);
				} else {
					tmpFile.delete();
				}
			}
		}
		file.delete();
	}

	/**
	 * A path that cannot be resolved counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
		File smartscaleRoot = req.getResourceAdaptor().getRootDir();
		if (smartscaleRoot.exists()) {
			String pathEnc = req.getParam("dir");
			if (pathEnc != null) {
				String path = pathEnc;
				try {
					path = URLDecoder.decode(pathEnc, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				File file = new File(smartscaleRoot, path);
				// The success text is printed even when the target did not exist; a path outside
				// the root gets an empty reply.
				if (isInside(smartscaleRoot, file)) {
					if (file.exists()) {
						deleteDir(file);
					}
					res.getWriter().println("删除成功!");
				}
			}
		} else {
			res.getWriter().println("磁盘信息错误!");
		}

		res.outputPageStream();
	}

	/**
	 * Deletes local/wifi relative to the working directory.
	 */
	public static void main(String[] args) {
		LocalDeleteDirService localDeleteDirService = new LocalDeleteDirService();
		localDeleteDirService.deleteDir(new File("local/wifi"));
	}
}
