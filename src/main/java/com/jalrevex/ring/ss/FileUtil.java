/*
 * Reads or writes a whole file in one step; a failure prints its stack trace, after which reading
 * returns null and writing just returns. writeFile creates missing parent folders first, so a path
 * such as log/a.txt needs no earlier mkdir.
 */
package com.jalrevex.ring.ss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * Returns the whole file, or null when it can't be read.
	 */
	public static byte[] readFile(File f){
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] data = fis.readAllBytes();
			fis.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void writeFile(File f, byte[] data){
		File dir = f.getParentFile();
		if(dir != null && !dir.exists()){
			dir.mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
