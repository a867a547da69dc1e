/*
 * Maps request paths to files under the root folder. isResourceExist accepts only a regular file
 * whose canonical path, with links and .. resolved, lies under the root's, so "../x" fails.
 * getResourceStream checks that first and answers null for anything refused; the caller owns the
 * returned stream and must close it.
 */
package com.jalrevex.ring.ss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The box's root folder: pages, templates, images and scores are files under it.
 */
public class ResourceAdaptor {
	private File rootDir;

	public ResourceAdaptor(File root){
		rootDir = root;
	}

	public File getRootDir(){
		return rootDir;
	}

	public boolean isResourceExist(String path){
		File f = new File(rootDir, path);
		try {
			return f.isFile() && f.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public InputStream getResourceStream(String path){
		if(!isResourceExist(path)){
			return null;
		}
		try {
			return new FileInputStream(new File(rootDir, path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
