/*
 * Renders a directory under the resource root as HTML rows: a ".." row, a row per subdirectory
 * except system ones, and a row per ".ss" song with a favorite star. If the directory holds
 * icon.png, the first request shows the icon with a one-second meta refresh and stores the built
 * list in a static table. The refreshed request takes the list out and shows it. The favs field is
 * set per request before any row is built.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

public class LocalListDirService extends LocalHttpService {

	/**
	 * These names are compared with an entry's bare name, so such folders get no row.
	 */
	private static final String SYS_DIR[] = { "flag", "update", "unsupport", };

	/**
	 * Returns null when there is no '/' after the first character, which trimHrefString turns into
	 * a link to /index.html. For example, a/b/c gives a/b, while a and /a both give null.
	 */
	private String getParentDirPath(String path) {
		String dirPath = null;
		if (path.indexOf('/') > 0) {
			int index = path.lastIndexOf('/');
			dirPath = path.substring(0, index);
		}
		return dirPath;
	}

	/**
	 * Files not ending in .ss yield an empty string. For example, pop/x.ss with text x.ss gives
	 * the name x, the play link /LocalLoadSSService?ss=pop%2Fx.ss and the favorite link
	 * /LocalFavService?ss=pop%2Fx, since URL encoding leaves the trailing .ss unchanged.
	 */
	private String trimSSHrefString(String path, String text) {
		String htmlText = "";
		if (path.endsWith(".ss")) {
			try {
				String htmlPath = URLEncoder.encode(path, "utf-8");
				htmlText = getTableString(text.substring(0, text.length() - 3),
						"/LocalLoadSSService?ss=" + htmlPath, "/LocalFavService?ss="
								+ htmlPath.substring(0, htmlPath.length() - 3));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return htmlText;
	}

	/**
	 * Favorite song names of the directory being listed; post must assign this before any song row
	 * is built.
	 */
	private Vector<String> favs = null;

	private boolean isFavSong(String f) {
		for (String route : favs) {
			if (route.equals(f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Song links end in .ss and get the song icon, while other links get the folder icon. The star
	 * appears only when fav is non-null. Cancelling the event bubble keeps the row's click from
	 * firing as well, and a current favorite's star adds op=d so that clicking it removes the
	 * favorite.
	 */
	private String getTableString(String name, String url, String fav) {
		StringBuffer fsb = new StringBuffer(1000);
		fsb.append("<div class=\"rel\" style=\"height: 55px; width:100%; cursor:pointer\" onclick=\"javascript:location.href='"
				+ url + "'\">");
		if (url.endsWith(".ss")) {
			fsb.append("<div align=\"center\" class=\"abs img2\"><img src=\"img/song.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");
		} else {
			fsb.append("<div align=\"center\" class=\"abs img2\"><img src=\"img/shu.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");
		}
		fsb.append("<div align=\"left\" class=\"abs zi2\">");
		fsb.append("<div style = \"height: 6px;width:100%\"></div>");
		fsb.append(name);
		fsb.append("</div>");
		if (fav != null) {
			// Appending .ss rebuilds the file name as stored in flag/fav.
			boolean isFav = isFavSong(name + ".ss");
			String favImg;
			if (isFav) {
				favImg = "xing2.png";
			} else {
				favImg = "xing.png";
			}
			fsb.append("<div class = \"abs\" style=\"right:10px\" onclick=\"javascript:location.href='"
					+ fav + (isFav ? "&op=d" : "")
					+ "';event.cancelBubble=true;\"><img src=\"img/" + favImg
					+ "\" align=\"middle\" style=\"width:33px;height:33px\" /></div>");
		}
		fsb.append("</div>");
		fsb.append("<div class=\"rel\" style=\"border-bottom:1px solid #eeeeee;width:98%; left:1%;\"></div>");
		return fsb.toString();
	}

	private String trimHrefString(String path, String text) {
		String htmlText = "";
		for (String sysDir : SYS_DIR) {
			if (sysDir.equals(text)) {
				return htmlText;
			}
		}
		// A null parent path means the ".." row leads back to /index.html.
		if (path == null) {
			htmlText = getTableString(text, "/index.html", null);
		} else
			try {
				htmlText = getTableString(text, "/LocalListDirService?dir="
						+ URLEncoder.encode(path, "utf-8"), null);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		return htmlText;
	}

	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			// Unlike the other services, the root itself is accepted here, so an empty dir lists
			// the root.
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/** Each folder's list built while its icon shows, until the reload takes it. */
	private static final Hashtable<String, String> loadedLists = new Hashtable<String, String>();

	@Override
	public void post(LocalHttpRequest req, LocalHttpResponse res) {
		File smartscaleRoot = req.getResourceAdaptor().getRootDir();
		if (smartscaleRoot.exists()) {
			StringBuffer buffer = new StringBuffer(1024);
			String pathEnc = req.getParam("dir");

			if (pathEnc != null) {
				String path = pathEnc;
				try {
					path = URLDecoder.decode(pathEnc, "utf-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				File dir = new File(smartscaleRoot, path);
				if (!isInside(smartscaleRoot, dir)) {
					res.getWriter().println("磁盘信息错误!");
					res.outputPageStream();
					return;
				}
				File icon = new File(dir, "icon.png");
				// Keyed by the decoded path. remove both reads and clears the entry, so a stored
				// list is served once; if the refresh never arrives, the entry waits for the next
				// request for that path.
				String tmpString = loadedLists.remove(path);
				boolean isLoaded = tmpString != null;

				if (!isLoaded) {
					buffer.append(trimHrefString(getParentDirPath(path), ".."));
					// Favorites are read before the rows are built because getTableString checks
					// them.
					favs = LocalFavService.readFav(new File(dir, "flag/fav"));
					if (dir.isDirectory()) {
						// listFiles gives no guaranteed order, and rows follow whatever order it
						// returns.
						File[] list = dir.listFiles();
						for (File tf : list) {
							if (tf.isDirectory()) {
								buffer.append(trimHrefString(path + "/"
										+ tf.getName(), tf.getName()));
							} else {
								buffer.append(trimSSHrefString(path + "/"
										+ tf.getName(), tf.getName()));
							}
						}
					}
					tmpString = buffer.toString();
				}

				// show the folder icon first, then reload to display the built list
				if (icon.exists() && !isLoaded) {
					// On the first request for a folder with icon.png, isLoaded is false, so the
					// icon page is sent and the list stored; after one second the refresh asks
					// again, finds the list and shows it. A folder without an icon is listed at
					// once.
					res.setVar("refresh",
							"<meta http-equiv=\"refresh\" content=\"1;url=/LocalListDirService?dir="
									+ pathEnc + "\"/>");
					try {
						res.setVar("list",
								"<div align=\"center\" style=\"position:absolute;width:300px; height:300px;margin:-150px 0 0 -150px; top:50%; left:50%;\"><img src=\""
								+ pathEnc
								+ URLEncoder.encode("/icon.png", "utf-8")
								+ "\" style=\"width:150px;width:150px\" /><br /><br /><font color=\"Gray\">努力加载中...</font></div>");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					loadedLists.put(path, tmpString);
				} else {
					res.setVar("refresh", "");
					res.setVar("list", tmpString);
				}
			}
		} else {
			// A missing root gets error text; a request without dir gets the page with no values
			// set.
			res.getWriter().println("磁盘信息错误!");
		}
		res.outputPageStream();
	}
}
