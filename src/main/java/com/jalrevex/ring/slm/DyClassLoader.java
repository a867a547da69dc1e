package com.jalrevex.ring.slm;

import java.io.File;

/**
 * The software pack: its version on the remote server, the pack file and the file of the
 * installed version under the box's root, and the cipher of the score files.
 */
public class DyClassLoader {
	/**
	 * Stays 0 until something assigns it.
	 */
	public static int APP_VERSION = 0;
	public static File VER_FILE;
	public static File APP_FILE;
	/**
	 * A single static instance, shared by every class that uses it.
	 */
	public static ScoreCipher encrypt = new ScoreCipher();
}
