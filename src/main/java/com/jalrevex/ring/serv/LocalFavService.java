/*
 * Keeps favorites at two levels. Each song directory's flag/fav file lists favorite song file
 * names, and the root's favlist lists the absolute paths of directories that hold favorites. post
 * decodes "ss", appends ".ss", checks that the result is inside the root, then adds the song or,
 * with op=d, removes it. Both files use one format: an int count followed by that many UTF
 * strings.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.ss.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

public class LocalFavService extends LocalHttpService {
	/**
	 * A missing file yields an empty vector; on a truncated file the strings read so far are kept.
	 * LocalListDirService uses this to mark favorite songs.
	 */
	public static Vector<String> readFav(File fav) {
		Vector<String> vec = new Vector<String>();
		if (fav.exists()) {
			byte[] data = FileUtil.readFile(fav);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				int count = dis.readInt();
				while (count-- > 0) {
					String s = dis.readUTF();
					vec.addElement(s);
				}
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return vec;
	}

	/**
	 * Overwrites the whole file with the current contents of vec.
	 */
	private void setFav(File fav, Vector<String> vec) {

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		try {
			dos.writeInt(vec.size());

			for (String f : vec) {
				dos.writeUTF(f);
			}
			dos.close();
			FileUtil.writeFile(fav, bao.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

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

	/**
	 * Removes only the first matching name and rewrites flag/fav even when nothing matched. Only
	 * once the directory's list is empty is its path removed from favlist.
	 */
	private void delFav(File root, File ssFile) {
		File dir = ssFile.getParentFile();
		if (dir.exists()) {
			File flagDir = new File(dir, "flag");
			if (!flagDir.exists()) {
				flagDir.mkdirs();
			}
			File fav = new File(flagDir, "fav");
			Vector<String> vec = readFav(fav);
			for (int i = 0; i < vec.size(); i++) {
				String s = vec.elementAt(i);
				if (ssFile.getName().equals(s)) {
					vec.removeElementAt(i);
					break;
				}
			}
			setFav(fav, vec);
			if (vec.isEmpty()) {
				fav = new File(root, "favlist");
				vec = readFav(fav);
				String dirPath = dir.getAbsolutePath();

				for (int i = 0; i < vec.size(); i++) {
					String s = vec.elementAt(i);
					// Paths are compared in the absolute form that addFav stores.
					if (s.equals(dirPath)) {
						vec.removeElementAt(i);
						setFav(fav, vec);
						break;
					}
				}
			}
		}
	}

	/**
	 * favlist is updated whether or not the song's directory exists, while flag/fav is written
	 * only for an existing directory.
	 */
	private void addFav(File root, File ssFile) {
		File fav = new File(root, "favlist");
		Vector<String> vec = readFav(fav);
		File dir = ssFile.getParentFile();
		String dirPath = dir.getAbsolutePath();
		boolean notListed = true;
		for (String s : vec) {
			if (s.equals(dirPath)) {
				notListed = false;
				break;
			}
		}
		if (notListed) {
			vec.addElement(dir.getAbsolutePath());
			setFav(fav, vec);
		}
		if (dir.exists()) {
			File flagDir = new File(dir, "flag");
			if (!flagDir.exists()) {
				flagDir.mkdirs();
			}
			File favf = new File(flagDir, "fav");

			Vector<String> favv = readFav(favf);
			// A name already listed is not added again, though the file is rewritten either way.
			if (!favv.contains(ssFile.getName())) {
				favv.addElement(ssFile.getName());
			}
			setFav(favf, favv);
		}
	}

	@Override
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
		File smartscaleRoot = req.getResourceAdaptor().getRootDir();

		if (smartscaleRoot.exists()) {

			String path = req.getParam("ss");
			String del = req.getParam("op");

			if (path != null) {
				try {
					path = URLDecoder.decode(path, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// For example, ss=pop%2Fsong becomes pop/song.ss.
				path += ".ss";
				File file = new File(smartscaleRoot, path);

				if (isInside(smartscaleRoot, file)) {
					// Any op value other than d, including none, adds the favorite.
					if (del != null && del.equals("d")) {
						delFav(smartscaleRoot, file);
					} else {
						addFav(smartscaleRoot, file);
					}
				}
			}
		}
		// The reply is always the bare page, whatever happened.
		res.outputPageStream();
	}
}
