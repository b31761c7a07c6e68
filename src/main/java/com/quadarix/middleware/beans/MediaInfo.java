/*
 * Holds a movie description, its playable URLs and its hot points, and serializes them into one
 * JSON object whose keys are curext, page, HEAD, urllist and points.
 */
package com.quadarix.middleware.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo {
	private MovieInfo mInfo;
	private ArrayList<UrlInfo> uInfos;
	private ArrayList<HotPointInfo> hInfos;

	public MovieInfo getmInfo() {
		return mInfo;
	}

	public void setmInfo(MovieInfo mInfo) {
		this.mInfo = mInfo;
	}

	public ArrayList<UrlInfo> getuInfos() {
		return uInfos;
	}

	public void setuInfos(ArrayList<UrlInfo> uInfos) {
		this.uInfos = uInfos;
	}

	public ArrayList<HotPointInfo> gethInfos() {
		return hInfos;
	}

	public void sethInfos(ArrayList<HotPointInfo> hInfos) {
		this.hInfos = hInfos;
	}

	@Override
	public String toString() {
		String serialized = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("curext", this.mInfo.getMediaType());
			obj.put("page", this.mInfo.getFromPage());
			JSONObject hobj = new JSONObject();
			Map<String, String> header = this.mInfo.getHeader();
			Set<String> key = header.keySet();
			Iterator<String> it = key.iterator();
			// Header entries are copied one by one into a nested object, so HEAD mirrors the map's
			// keys and values.
			while (it.hasNext()) {
				String s = it.next();
				hobj.put(s, header.get(s));
			}
			obj.put("HEAD", hobj);
			JSONArray ulist = new JSONArray();
			for (UrlInfo info : this.uInfos) {
				JSONObject dul = new JSONObject();
				dul.put("url", info.getUrl());
				dul.put("duration", info.getDuration());
				dul.put("bittype", info.getBitType());
				dul.put("bitrate", info.getBitrate());
				ulist.put(dul);
			}
			obj.put("urllist", ulist);
			JSONArray plist = new JSONArray();
			for (HotPointInfo h : this.hInfos) {
				JSONObject dul = new JSONObject();
				dul.put("type", h.getType());
				dul.put("time", h.getTime());
				dul.put("info", h.getInfo());
				plist.put(dul);
			}
			obj.put("points", plist);
			serialized = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return serialized;
	}

}
