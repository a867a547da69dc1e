/*
 * Handles a search by decoding the "text" parameter, walking every row of the database held by
 * LocalLoadSSByIDService, and building an HTML list of entries whose last path segment contains
 * that text. Each match whose ".ss" file exists becomes a row that links to LocalLoadSSService,
 * plus a star that links to LocalFavService. The star's icon depends on favourites read from the
 * "flag/fav" file beside the match. The list always starts with a ".." row back to /index.html and
 * is handed to the page as the variable "list". The favs field is reloaded just before each
 * matching row is rendered, and the star's icon depends on that order.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.ss.SystemLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

public class LocalSearchService extends LocalHttpService {
	/**
	 * Stays null until post loads it, and iterating a null list throws, so getTableString with a
	 * non-null favUrl must only run after readFav has filled it.
	 */
	private Vector<String> favs = null;
	
	private String trimSSHrefString(String path, String text) {
		String htmlText = "";
		if (path.endsWith(".ss")) {
			try {
				// The fav URL drops the last three characters of the encoded path, which is the
				// ".ss" suffix because URLEncoder leaves dots and letters unchanged; e.g. "a/b.ss"
				// encodes to "a%2Fb.ss" and becomes "a%2Fb".
				htmlText = getTableString(text, "/LocalLoadSSService?ss="+URLEncoder.encode(path,"utf-8"), "/LocalFavService?ss="+URLEncoder.encode(path,"utf-8").substring(0,URLEncoder.encode(path,"utf-8").length()-3));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return htmlText;
	}

	private String getTableString(String name, String url, String favUrl) {
		StringBuffer buffer = new StringBuffer(1000);
		buffer.append("<div class=\"rel\" style=\"height: 55px; width:100%; cursor:pointer\" onclick=\"javascript:location.href='"+url+"'\">");
		// URLs ending in ".html", such as the /index.html back link, get shu.png; every other row
		// gets song.png.
		if(url.endsWith(".html")){
			buffer.append("<div align=\"center\" class=\"abs img2\"><img src=\"img/shu.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");
		}else{
			buffer.append("<div align=\"center\" class=\"abs img2\"><img src=\"img/song.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");
		}
		buffer.append("<div align=\"left\" class=\"abs zi2\">");
		buffer.append("<div style = \"height: 6px;width:100%\"></div>");
		buffer.append(name);
		buffer.append("</div>");
		if (favUrl != null) {
			// The row name is the bare segment, so ".ss" is added before comparing with the
			// favourite entries.
			boolean isFav = isFavSong(name + ".ss");
			String favString = "";
			if (isFav) {
				favString = "xing2.png";
			} else {
				favString = "xing.png";
			}
			// A starred row links to favUrl with "&op=d" added, an unstarred one to favUrl alone;
			// cancelBubble keeps the click from also firing the row's own link.
			buffer.append("<div class = \"abs\" style=\"right:10px\" onclick=\"javascript:location.href='"+favUrl + (isFav?"&op=d":"")+"';event.cancelBubble=true;\"><img src=\"img/"+favString+"\" align=\"middle\" style=\"width:33px;height:33px\" /></div>");
		}
		buffer.append("</div>");
		buffer.append("<div class=\"rel\" style=\"border-bottom:1px solid #eeeeee;width:98%; left:1%;\"></div>");
		return buffer.toString();
	}

	private String trimHrefString(String path, String text) {
		String htmlText = "";
		// A null path builds the back row to /index.html; any other path links to the directory
		// listing for it.
		if(path == null){
			htmlText = getTableString(text, "/index.html", null);
		}else
			try {
				htmlText = getTableString(text, "/LocalListDirService?dir="+URLEncoder.encode(path,"utf-8"), null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return htmlText;
	}
	
	private boolean isFavSong(String name) {
		for (String fav : favs) {
			if (fav.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public void post(LocalHttpRequest request, LocalHttpResponse response) {
		File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		String text = request.getParam("text");
		try {
			// A missing parameter becomes "", and because indexOf("") is 0, every entry then
			// matches.
			text = URLDecoder.decode(text == null ? "" : text, "utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		System.out.println("do search "+text);
		StringBuffer buffer = new StringBuffer(1024);
		buffer.append(trimHrefString(null, ".."));
		if (smartscaleRoot.exists()) {
			LocalLoadSSByIDService.initDBService(smartscaleRoot);
			int size = LocalLoadSSByIDService.dbService.getSize();
			for (int i = 0; i < size; i++) {
				String path = LocalLoadSSByIDService.dbService.getString(i, 1);
				// Only the part after the last "/" is matched; e.g. "pop/song1" is tested against
				// "song1".
				String[] ss = path.split("/");
				String s = "";
				if(ss.length > 0)
					s = ss[ss.length-1];
				if(s.indexOf(text)>=0){
					SystemLog.appendLog("find "+s);					
					// The ".ss" file is resolved under the root, and rows whose file is missing
					// are skipped.
					File ssFile = new File(smartscaleRoot,path+".ss");
					if(ssFile.exists()){
						favs = LocalFavService.readFav(new File(ssFile.getParent(),"flag/fav"));
						buffer.append(trimSSHrefString(path+".ss",s));
					}
				}
			}
		}
		response.setVar("list", buffer.toString());
		response.outputPageStream();
	}
}
