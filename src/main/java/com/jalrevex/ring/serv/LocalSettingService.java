/*
 * Stores and returns five integer settings per directory in a "setting.db" table inside that
 * directory, keyed by the directory's own name. With op=save, post parses parameters v1 to v5,
 * writes them and replies "o". Otherwise it sends the five stored values as raw binary with an
 * octet-stream content type. post does nothing when the path parameter is absent.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;
import com.jalrevex.ring.service.LocalDBService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LocalSettingService extends LocalHttpService {
	
	private void saveSetting(String path,int[] values) {
		File dir = new File(path);
		File setting = new File(dir,"setting.db");
		String name = dir.getName();
		LocalDBService dbService = new LocalDBService(setting, new Class[]{
			String.class,int.class,int.class,int.class,int.class,int.class
		}, new String[]{"name","v1","v2","v3","v4","v5"});
		// The row follows the column list: the name first, then v1 to v5 in order, so values must
		// hold exactly five ints.
		Object[] v = new Object[values.length+1];
		v[0] = name;
		for (int i = 0; i < values.length; i++) {
			v[i+1] = values[i];
		}
		// Overwrites the row found for this name or appends a new one; nothing reaches disk until
		// writeData.
		int row = dbService.find("name", name);
		if(row>=0){
			dbService.updateRow(v,row);
		}else{
			dbService.addRow(v);
		}
		dbService.writeData();
	}
	
	private int[] readSetting(String path){
		String name = new File(path).getName();
		File dir = new File(path);
		File setting = new File(dir,"setting.db");
		LocalDBService dbService = new LocalDBService(setting, new Class[]{
			String.class,int.class,int.class,int.class,int.class,int.class
		}, new String[]{"name","v1","v2","v3","v4","v5"});
		int row = dbService.find("name", name);
		// A name with no row yields five zeros rather than an error.
		int[] values = new int[5];
		if(row>=0){
			for (int i = 1; i <= values.length; i++) {
				values[i-1] = dbService.getInt("v"+i,row);
			}
			return values;
		}else{
			return values;
		}
	}

	public void post(LocalHttpRequest request, LocalHttpResponse response) {
		String path = request.getParam("path");
		String op = request.getParam("op");
		if(path!=null){
			try {
				path = URLDecoder.decode(path, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if("save".equals(op)){
				int[] values = new int[5];
				for (int i = 1; i <= values.length; i++) {
					String value = request.getParam("v"+i);
					// parseInt throws on a missing or non-numeric value, so the save stops before
					// anything is written.
					values[i-1] = Integer.parseInt(value);
				}
				saveSetting(path,values);
				response.getWriter().print("o");
				response.outputPageStream();
			}else{
				int[] values = readSetting(path);
				// writeInt emits four big-endian bytes per value, 20 bytes in all; e.g. 1 is sent
				// as 00 00 00 01.
				DataOutputStream dos = new DataOutputStream(response.getOutputStream());
				try {
					for (int i : values) {
						dos.writeInt(i);
					}
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				response.setContentType("application/octet-stream");
				response.outputPageStream();
			}
		}
	}
}
