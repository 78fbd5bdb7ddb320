/*
 * Fetches channels, nearby tags and one tag's details from a web API on new background threads,
 * parses each JSON reply, and reports completion on the main thread. Each requestXThreaded method
 * runs an _httpRequest method, then the matching _parse method, then posts a message to
 * mMainHandler whose what code (1 channels, 2 tags, 3 details) picks the listener to call. Channel
 * and tag results land in shared state (ConfigClass.app.mChannels, mNearby and rangeFar, plus this
 * object's mTags), while a details result travels inside the message. A JSON error is swallowed,
 * so the channels and tags listeners are still called and must read the shared state to see what
 * arrived; a failed details request arrives as null.
 */
package com.drabetor.tagwhat;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.drabetor.utils.GeoUtils;
import com.drabetor.utils.HttpRequester;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the tags from the last successful tags request, keyed by tag ID in server order. Workers
 * fill a new map off the main thread and only then put it in place (channels likewise), so a map
 * that listeners read on the main thread is never changed by a worker.
 */
public class TagManager {
	/**
	 * Reassigned rather than changed, so code holding an earlier reference keeps the old map; an
	 * empty, non-OK or malformed tags reply leaves it as it was.
	 */
	public LinkedHashMap<Integer,Tag> mTags = new LinkedHashMap<Integer, Tag>();
	
	OnChannelsResultListener onChannelsResultListener = null;
	public static interface OnChannelsResultListener {public void OnChannelsResult();}
	
	OnTagsResultListener onTagsResultListener = null;
	public static interface OnTagsResultListener {public void OnTagsResult();}
	
	OnDetailsResultListener onDetailsResultListener = null;
	public static interface OnDetailsResultListener {public void OnDetailsResult(TagDetail _tag);}
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the TagManager, and all listeners run there; a what code other than 1, 2 or 3 is
	 * ignored.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				OnChannelsResultAvailable();
				break;
			case 2:
				OnTagsResultAvailable();
				break;
			case 3:
				OnDetailsResultAvailable((TagDetail)msg.obj);
				break;
			}
		}
	};
	
	public TagManager() {}
	
	public void setChannelsResultListener(OnChannelsResultListener listener) {onChannelsResultListener = listener;}
    private void OnChannelsResultAvailable() {if (onChannelsResultListener != null) {onChannelsResultListener.OnChannelsResult();}}
    
    public void setTagsResultListener(OnTagsResultListener listener) {onTagsResultListener = listener;}
    private void OnTagsResultAvailable() {if (onTagsResultListener != null) {onTagsResultListener.OnTagsResult();}}
    
    public void setDetailsResultListener(OnDetailsResultListener listener) {onDetailsResultListener = listener;}
    private void OnDetailsResultAvailable(TagDetail tag) {if (onDetailsResultListener != null) {onDetailsResultListener.OnDetailsResult(tag);}}
	
    /**
     * Each call starts its own thread, and calls are not queued, so with two calls in flight the
     * reply parsed last decides the channels.
     */
    public void requetChannelsThreaded(final Location location)
    {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				  _parseChannelsJSON(_httpRequestChannels(location));
				  // send message to main thread
				  mMainHandler.sendEmptyMessage(1);
			}
		});
		thread.start();
    }
    
    /**
     * A tag_type of 1 asks for featured tags; any other value is sent as the t parameter together
     * with the active channels, and tag_page selects the page of results.
     */
    public void requestTagsThreaded(final Location location, final int tag_type, final int tag_page)
    {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				  _parseTagsJSON(location,_httpRequestTags(location, tag_type, tag_page));
				  // send message to main thread
				  mMainHandler.sendEmptyMessage(2);
			}
		});
		thread.start();
    }
    
    public void requestDetailsThreaded(final int tagID)
    {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// tag is null when the request or parse failed, and the listener receives it
				// unchanged.
				TagDetail tag = _parseDetailsJSON(_httpRequestDetails(tagID));
				
				Message m = new Message();
				m.what = 3;
				m.obj = tag;
				
				mMainHandler.sendMessage(m);
			}
		});
		thread.start();
    }
    
    /**
     * Any response code other than 200 becomes an empty string, which the parser takes as no
     * result; the search radius comes from ConfigClass.app.range.
     */
    private String _httpRequestChannels(Location location)
    {
		HttpRequester httpRequest = new HttpRequester();
		
		int responseCode = httpRequest.httpGetRequest("http://api.geotags.example/v2/channels/get",
				"lat=" + String.valueOf(location.getLatitude()) + "&lon=" + String.valueOf(location.getLongitude()) + "&r=" + String.valueOf(ConfigClass.app.range));

		if (responseCode == HttpURLConnection.HTTP_OK)
			return httpRequest.getResponseString();
		else
			return "";
    }
    
    private String _httpRequestTags(Location location, int tag_type, int tag_page)
    {
		HttpRequester httpRequest = new HttpRequester();
		
		int responseCode;
		// Featured tags are asked for with a limit of 75 and no radius or channel filter; all
		// other types use a limit of 45 plus the radius, the type and the channel list.
		if (tag_type == 1)
		{
			// featured
			responseCode = httpRequest.httpGetRequest("http://api.geotags.example/v2/tags/featured",
					"lat=" + String.valueOf(location.getLatitude()) + "&lon=" + String.valueOf(location.getLongitude()) + "&l=75&p=" + String.valueOf(tag_page));
		}
		else
		{
			// everthing else...
			String channels = "0:";
			// Reads the shared channel map from a worker thread; a channels request puts a new
			// map in place rather than changing this one.
			Collection<Channel> channelCollection = ConfigClass.app.mChannels.values();
			Iterator<Channel> itr = channelCollection.iterator();
			Channel chan;
			// Builds a colon-separated list that starts with 0 and ends with a colon; for example,
			// active channels 3 and 7 give "0:3:7:", and with no active channel it stays "0:".
			while(itr.hasNext())
			{
				chan = itr.next();
				if (chan.active)
					channels = channels + chan.ID + ":";
			}
			
			responseCode = httpRequest.httpGetRequest("http://api.geotags.example/v2/tags/get",
					"lat=" + String.valueOf(location.getLatitude()) + "&lon=" + String.valueOf(location.getLongitude()) + "&r=" + String.valueOf(ConfigClass.app.range) + "&l=45&p=" + String.valueOf(tag_page) + "&t=" + tag_type + "&c=" + channels);
		}

		if (responseCode == HttpURLConnection.HTTP_OK)
			return httpRequest.getResponseString();
		else
			return "";
    }
    
    private String _httpRequestDetails(int tagID)
    {
		HttpRequester httpRequest = new HttpRequester();
		
		int responseCode = httpRequest.httpGetRequest("http://api.geotags.example/v2/tags/detail",
				"id=" + String.valueOf(tagID));

		if (responseCode == HttpURLConnection.HTTP_OK)
			return httpRequest.getResponseString();
		else
			return "";
    }
	
	private boolean _parseChannelsJSON(String json_string)
	{
		boolean parsed = false;
		// Cleared before parsing, so it ends true only when the new reply holds a channel marked
		// nearby; it stays false after a failed request even though the old channels are kept.
		ConfigClass.app.mNearby = false;
		
		if (json_string.length() != 0)
		{
			try {
				JSONObject json = new JSONObject(json_string);
				String status = json.optString("status");
				
				if (status.equals("OK"))
				{
					// Filled apart and put in place only once every entry parsed. If an entry
					// throws, the previous channels stay and the method returns false.
					LinkedHashMap<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
					
					JSONArray channelsJSON = json.getJSONArray("channels");
					for (int x = 0; x < channelsJSON.length(); x++)
					{
						JSONObject response = channelsJSON.getJSONObject(x);
						Channel ch = new Channel();
						ch.ID = response.getInt("c_id");
						ch.title = response.getString("c_title");
						ch.descr = response.getString("c_descr");
						// The colour is read as hex and given full alpha, so "ff8800" becomes
						// 0xFFFF8800; a string that is not hex throws NumberFormatException, which
						// the JSONException catch does not handle, so the thread ends and no
						// message is sent.
						ch.color = 0xFF000000 | Integer.parseInt(response.getString("c_color"), 16);
						ch.image = response.getInt("c_image");
						// Only the value 1 counts as nearby; every channel in a new reply starts
						// out active.
						ch.nearby = response.getInt("nearby") == 1 ? true : false;
						ch.active = true;
						
						if (ch.nearby)
							ConfigClass.app.mNearby = true;
						
						channels.put(ch.ID, ch);
					}
					
					ConfigClass.app.mChannels = channels;
					parsed = true;
				}
			} catch (JSONException e) {
			}
		}
		
		return parsed;
	}
	
	private boolean _parseTagsJSON(Location location, String json_string)
	{
		boolean parsed = false;
		Double ourLat = location.getLatitude();
		Double ourLon = location.getLongitude();
		
		int rangeClose = ConfigClass.app.range;
		// rangeFar tracks the farthest tag in metres; it starts at 0, so any tag raises it.
		int rangeFar = 0;
		
		if (json_string.length() != 0)
		{
			try {
				JSONObject json = new JSONObject(json_string);
				String status = json.optString("status");
				
				if (status.equals("OK"))
				{
					// The old tags are replaced only once the whole response has parsed, so a
					// failed request leaves the previous list in place.
					LinkedHashMap<Integer,Tag> newTags = new LinkedHashMap<Integer, Tag>();
					System.gc();
					System.runFinalization();
					System.gc();
					
					JSONArray tags = json.getJSONArray("tags");
					for (int x = 0; x < tags.length(); x++)
					{
						JSONObject response = tags.getJSONObject(x);
						
						// An entry whose t_id is missing or empty is skipped instead of failing
						// the whole reply.
						if (response.optString("t_id").length() != 0)
						{
							Tag tag = new Tag();
							tag.ID = response.getInt("t_id");
							tag.channel_id = response.getInt("c_id");
							tag.channel_title = response.getString("c_title");
							tag.channel_color = 0xFF000000 | Integer.parseInt(response.getString("c_color"), 16);
							tag.title = response.getString("t_title");
							tag.descr = response.optString("t_descr");
							tag.lat = response.getDouble("t_lat");
							tag.lon = response.getDouble("t_lon");
							tag.lname = response.optString("t_lname", "");
							tag.tag_image = response.optInt("t_image", 0);
							
							// A JSON null becomes an empty string, while an absent key leaves the
							// field as Tag initialises it; the same holds for t_url below.
							if (response.has("t_image_url"))
							{
								if (response.isNull("t_image_url"))
									tag.tag_image_url = "";
								else
									tag.tag_image_url = response.optString("t_image_url", ""); // just in case type is not a string!
							}
							
							if (response.has("t_url"))
							{
								if (response.isNull("t_url"))
									tag.tag_url = "";
								else
									tag.tag_url = response.optString("t_url", ""); // just in case type is not a string!
							}
							
							// Whole metres, truncated: a distanceKm result of 0.4567 gives 456.
							tag.distance = (int) (GeoUtils.distanceKm(ourLat,ourLon,tag.lat,tag.lon) * 1000);
							if (tag.distance < rangeClose) {
								rangeClose = tag.distance;
							}
							if (tag.distance > rangeFar) {
								rangeFar = tag.distance;
							}
							
							// Math.toRadians is applied, so the bearing is taken to be in degrees.
							tag.azimuth = Math.toRadians(GeoUtils.bearing(ourLat,ourLon,tag.lat,tag.lon));
							
							newTags.put(tag.ID, tag);
						}
					}
					
					// Stores the farthest distance less 25 metres; for example, a farthest tag at
					// 1200 gives 1175, and a reply with no usable tags falls back to the full
					// search range.
					if (newTags.size() > 0) {
						ConfigClass.app.rangeFar = rangeFar - 25;
					} else {
						ConfigClass.app.rangeFar = ConfigClass.app.range;
					}
					
					mTags = newTags;
					parsed = true;
				}
			} catch (JSONException e) {
			}
		}
		
		return parsed;
	}
	
	/**
	 * Returns null for an empty reply, a non-OK status or any JSONException. Unlike the tag list,
	 * most fields here are read with getString or getInt, so one missing key turns the whole
	 * result into null.
	 */
	private TagDetail _parseDetailsJSON(String json_string)
	{
		TagDetail tagDetail = new TagDetail();
		
		if (json_string.length() == 0)
		{
			tagDetail = null;
		}
		else
		{
			try {
				JSONObject json = new JSONObject(json_string);
				String status = json.optString("status");
				
				if (!status.equals("OK"))
				{
					tagDetail = null;
				}
				else
				{
					JSONObject tag = json.getJSONObject("tag");
					
					tagDetail.ID = tag.getInt("t_id");
					tagDetail.channel_id = tag.getInt("c_id");
					tagDetail.channel_title = tag.getString("c_title");
					tagDetail.channel_color = 0xFF000000 | Integer.parseInt(tag.getString("c_color"), 16);
					tagDetail.title = tag.getString("t_title");
					tagDetail.descr = tag.getString("t_descr");
					tagDetail.attrib = tag.getString("t_attrib");
					tagDetail.lat = tag.getDouble("t_lat");
					tagDetail.lon = tag.getDouble("t_lon");
					tagDetail.lname = tag.getString("t_lname");
					// Any nonzero t_lname_glu value sets the flag.
					tagDetail.lname_google = tag.getInt("t_lname_glu") != 0;
					tagDetail.tag_image = tag.getInt("t_image");
					tagDetail.hascard = tag.optInt("hascard", 0) == 1 ? true : false;
					tagDetail.thanks = tag.optInt("thanks",0);
					
					if (tag.isNull("t_image_url"))
						tagDetail.tag_image_url = "";
					else
						tagDetail.tag_image_url = tag.optString("t_image_url","");
					
					if (tag.isNull("t_url"))
						tagDetail.tag_url = "";
					else
						tagDetail.tag_url = tag.optString("t_url","");
						
			        tagDetail.media = null;
			        
					JSONArray mediaJSON = tag.getJSONArray("media");
					// When the reply lists no media, one image entry is made from t_image, so a
					// successful result never has an empty media array.
					if (mediaJSON.length() == 0)
					{
						tagDetail.media = new TagMedia[1];
						TagMedia tm = new TagMedia();
						tm.ID = tagDetail.tag_image;
						tm.title = "";
						tm.descr = "";
						tm.attrib = "";
						tm.mtype = "i";
						tm.rurl = "";
						tm.lb_url = "";
						tagDetail.media[0] = tm;
					}
					else
					{
						tagDetail.media = new TagMedia[mediaJSON.length()];
						for (int y = 0; y < mediaJSON.length(); y++)
						{
							JSONObject media = mediaJSON.getJSONObject(y);
							TagMedia tm = new TagMedia();
							
							tm.ID = media.getInt("id");
							tm.title = media.getString("title");
							tm.descr = media.getString("descr");
							tm.attrib = media.getString("attrib");
							tm.mtype = media.getString("mtype");
							tm.rurl = media.getString("rurl");
							tm.lb_url = media.getString("lb_url");
							
							tagDetail.media[y] = tm;
						}
					}
					
					// An empty actions array leaves actions null rather than a zero-length array,
					// so callers must test for null.
					tagDetail.actions = null;
					JSONArray actionsJSON = tag.getJSONArray("actions");
					if (actionsJSON.length() > 0)
					{
						tagDetail.actions = new TagAction[actionsJSON.length()];
						for (int y = 0; y < actionsJSON.length(); y++)
						{
							JSONObject action = actionsJSON.getJSONObject(y);
							TagAction ta = new TagAction();
							ta.type = action.getString("t");
							ta.label = action.getString("l");
							ta.value = action.getString("v");
							
							tagDetail.actions[y] = ta;
						}
					}
					
					// optJSONObject yields null when services is absent or is not an object.
					tagDetail.services = tag.optJSONObject("services");
				}
			} catch (JSONException e) {
				tagDetail = null;
			}
		}
		
		return tagDetail;
	}
}
