package com.drabetor.tagwhat;

/**
 * Plain data holder for one tag of a list. It is filled from the server by TagManager or from the
 * travel log by TravelLogDataSource.
 */
public class Tag {
	public int ID=0;
	public int channel_id;
	public String channel_title;
	public int channel_color;
	public String title;
	public String descr;
	public double lat;
	public double lon;
	/**
	 * lname, tag_image_url and tag_url start empty, not null; ID starts at 0; every other field is
	 * unset until filled.
	 */
	public String lname = "";
	public int tag_image;
	public String tag_image_url = "";
	public String tag_url = "";
	public String created;
	// metres from our position
	public int distance;
	// bearing from our position, in radians
	public double azimuth;
}
