package com.jalrevex.ring.slm;

/**
 * A service of the box that runs on its own thread once started.
 */
public interface ServiceInterface extends Runnable {
	/**
	 * Should hand run to a new thread rather than call it on the caller's thread.
	 */
	public void start();
}
