package com.drabetor.tagwhat;

/**
 * Plain data holder for one channel, filled from the server by TagManager.
 */
public class Channel {
	/**
	 * Stays 0 until set from the server.
	 */
	public int ID=0;
	public String title;
	public String descr;
	public int color;
	public int image;
	public boolean nearby;
	public boolean active;
}
