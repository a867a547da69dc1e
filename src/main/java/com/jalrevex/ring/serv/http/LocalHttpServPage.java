/*
 * Loads a page template from root/serv/<servPath>.html as UTF-8 text, so 'user/login' maps to
 * serv/user/login.html. getText returns null when the file is absent or nothing was loaded.
 */
package com.jalrevex.ring.serv.http;

import com.jalrevex.ring.ss.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class LocalHttpServPage {
	private String servPageText;
	
	public String getText(){
		return servPageText;
	}
	
	public void load(String servPath, File root){
		String pagePath = "serv/" + servPath + ".html";
		File page = new File(root, pagePath);
		if(page.exists()){
			byte[] data = FileUtil.readFile(page);
			try {
				servPageText = new String(data, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			servPageText = null;
		}
	}
	
}
