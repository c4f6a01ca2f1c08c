package com.dralafen.http;

/**
 * Lets a {@link CacheController} start and stop the server that answers
 * through it.
 */
public interface CacheCallback {

	/** @return whether the server is listening */
	public boolean start();

	public void stop();

	/** @return the port the server listens on */
	public int getPort();

}
