package com.drabetor.tagwhat;

import org.json.JSONObject;

/**
 * Plain data holder for the details of one tag, filled from the server by TagManager. country is
 * set by the detail screen from the geocoder.
 */
public class TagDetail {
	public int ID=0;
	public int channel_id;
	public String channel_title;
	public int channel_color;
	public String title;
	public String descr;
	public String attrib;
	public double lat;
	public double lon;
	/**
	 * Unlike in Tag, lname and the image and URL fields have no empty default, so they may be
	 * null.
	 */
	public String lname;
	public boolean lname_google;
	/**
	 * This field is not filled with the rest and stays null until the detail screen sets it.
	 */
	public String country;
	public int tag_image;
	public String tag_image_url;
	public String tag_url;
	public boolean hascard;
	public int thanks;
	public TagMedia[] media;
	public TagAction[] actions;
	public JSONObject services;
}
