/*
 * Holds one media item of a tag, with fields filled from JSON.
 */
package com.drabetor.tagwhat;

public class TagMedia {
	public int ID=0;
	public String title;
	public String descr;
	public String attrib;
	public String mtype;
	public String rurl;
	public String lb_url;
}
