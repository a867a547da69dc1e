/*
 * Builds an HTML list of favourite score files under the resource root and stores it as the page
 * variable "list". post resets the favs field and calls searchFav, which reads the directory paths
 * listed in root/favlist. For each of those directories that has a flag subdirectory, it reads
 * flag/fav and turns each entry into a root-relative path in favs. Each collected path then
 * becomes a clickable row from getTableString, headed by a ".." row that links to /index.html.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class LocalListFav extends LocalHttpService {

	/**
	 * Directory names that trimHrefString turns into an empty string instead of a row.
	 */
	private static final String[] SYS_DIR = { "flag", };
	
	private Vector<String> favs = null;

	

	/**
	 * Returns "" unless ssPath ends in ".ss". The shown name loses its 3-character extension, so
	 * "b.ss" shows as "b". The favourite link drops the last 3 characters of the encoded path,
	 * which are still ".ss" because URLEncoder leaves letters and '.' unchanged.
	 */
	private String trimSSHrefString(final String ssPath, final String simpleName){
		String htmlText = "";
		if (ssPath.endsWith(".ss")) {
			try {
				final String encodedPath = URLEncoder.encode(ssPath, "utf-8");
				htmlText = getTableString(simpleName.substring(0, simpleName.length() - 3),
						"/LocalLoadSSService?ss=" + encodedPath,
						"/LocalFavService?ss=" + encodedPath.substring(0, encodedPath.length() - 3));
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		}
		return htmlText;
	}

	/**
	 * The whole row opens url, and its icon depends on whether url ends in ".html". A non-null
	 * favUrl adds a star linking to favUrl + "&op=d"; cancelBubble keeps that click from also
	 * firing the row's own link.
	 */
	private String getTableString(String name,String url,String favUrl){
		StringBuffer buffer = new StringBuffer(1000);
		
		buffer.append("<div class=\"rel\" style=\"height: 55px; width:100%; cursor:pointer\" onclick=\"javascript:location.href='"+url+"'\">");
		if(url.endsWith(".html")){
			buffer.append("<div align=\"center\" class=\"abs img2\"><img src=\"img/shu.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");
		}else{
			buffer.append("<div align=\"center\" class=\"abs img2\"><img src=\"img/song.png\" align=\"middle\" style=\"width:33px;height:33px\"/></div>");
		}
		buffer.append("<div align=\"left\" class=\"abs zi2\">");
		buffer.append("<div style = \"height: 6px;width:100%\"></div>");
		buffer.append(name);
		buffer.append("</div>");
		if(favUrl!=null){
			buffer.append("<div class = \"abs\" style=\"right:10px\" onclick=\"javascript:location.href='"+favUrl+"&op=d';event.cancelBubble=true;\"><img src=\"img/xing2.png\" align=\"middle\" style=\"width:33px;height:33px\" /></div>");
		}
		buffer.append("</div>");
		buffer.append("<div class=\"rel\" style=\"border-bottom:1px solid #eeeeee;width:98%; left:1%;\"></div>");
		
		return buffer.toString();
	}
	
	
	/**
	 * Names found in SYS_DIR yield no row. A null dirPath links to /index.html; any other value
	 * links to LocalListDirService with the path URL-encoded.
	 */
	private String trimHrefString(final String dirPath,
			final String simpleName) {

		for (String sysDir : SYS_DIR) {
			if (sysDir.equals(simpleName)) {
				return "";
			}
		}
		String htmlText = "";
		if(dirPath==null){
			htmlText = getTableString(simpleName,"/index.html",null);
		}else{
			try {
				htmlText = getTableString(simpleName,"/LocalListDirService?dir=" + URLEncoder.encode(dirPath, "utf-8"),null);
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		}

		return htmlText;
	}

	/**
	 * Cuts the root's absolute path and one separator from dir's path, so dir must lie strictly
	 * below root. For example, root /r, dir /r/songs/a and fav x.ss give "songs/a/x.ss".
	 */
	private String getPath(String fav,File dir,File root){
		String path = dir.getAbsolutePath();
		path = path.substring(root.getAbsolutePath().length()+1);
		// The regex "\\\\" matches a single backslash, so Windows separators become '/'.
		path = path.replaceAll("\\\\", "/");
		path = path + "/" + fav;
		return path;
	}
	
	private void searchFav(File root){
		File favList = new File(root,"favlist");
		// Each favlist entry is opened with new File(String), so relative entries resolve against
		// the working directory, not the root.
		Vector<String> favDir = LocalFavService.readFav(favList);
		for(String favDirPath:favDir){
			File dir = new File(favDirPath);
			File flagDir = new File(dir,"flag");
			if(flagDir.isDirectory()){
				File favFile = new File(flagDir,"fav");
				Vector<String> favPaths = LocalFavService.readFav(favFile);
				for(String fav:favPaths){
					String path = getPath(fav, dir,root);
					if(path!=null){
						favs.addElement(path);
					}
				}
			}
		}
	}
	
	
	@Override
	public void post(final LocalHttpRequest request, final LocalHttpResponse response) {
		final File smartscaleRoot = request.getResourceAdaptor().getRootDir();
		if (!smartscaleRoot.exists()) {
			return ;
		}
		final StringBuffer buffer = new StringBuffer(1024);
	
		buffer.append(trimHrefString(null,".."));

		// A new Vector on every request keeps rows from piling up across calls on the same
		// instance.
		favs = new Vector<String>();
		searchFav(smartscaleRoot);

		for(String s:favs){
			// Text after the last '/'; with no slash, lastIndexOf gives -1 and the whole string is
			// used.
			String name = s.substring(s.lastIndexOf('/')+1);
			buffer.append(trimSSHrefString(s,name));
		}
		
		response.setVar("list", buffer.toString());

		response.outputPageStream();
	}


}
