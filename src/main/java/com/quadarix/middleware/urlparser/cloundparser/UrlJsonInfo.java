/*
 * Holds one parsed reply from the parsing service as filled by Json2Object.buildObject: page,
 * media extension, stream mode, the quality list with its segments, hot points and HEAD header
 * pairs. parseScucess starts true and is cleared only when conversion fails. The getters hand out
 * the live lists and map, so callers share them and see each other's changes.
 */
package com.quadarix.middleware.urlparser.cloundparser;

import java.util.ArrayList;
import java.util.HashMap;

public class UrlJsonInfo {
	private String page;
	private String curext;
	private int streamMode;
	private ArrayList<Urlbean> urllist = new ArrayList<Urlbean>();

	private long createTime;
	private ArrayList<Points> points = new ArrayList<Points>();
	/**
	 * Header name to value; a repeated name overwrites the earlier value.
	 */
	private HashMap<String, String> heads = new HashMap<String, String>();
	/**
	 * Not set by buildObject, so it stays 0 unless a caller sets it.
	 */
	public int parseResultcode;
	public boolean parseScucess = true;

	public boolean isParseScucess() {
		return parseScucess;
	}

	public void setParseScucess(boolean parseScucess) {
		this.parseScucess = parseScucess;
	}

	public int getParseResultcode() {
		return parseResultcode;
	}

	public void setParseResultcode(int parseResultcode) {
		this.parseResultcode = parseResultcode;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getCurext() {
		return curext;
	}

	public void setCurext(String curext) {
		this.curext = curext;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public ArrayList<Urlbean> getUrllist() {
		return urllist;
	}

	public void setUrllist(ArrayList<Urlbean> urllist) {
		this.urllist = urllist;
	}

	public void AddUrllist(Urlbean urlbean) {
		this.urllist.add(urlbean);
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public ArrayList<Points> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Points> points) {
		this.points = points;
	}

	public void addPoint(Points points) {
		this.points.add(points);
	}

	public HashMap<String, String> getHeads() {
		return heads;
	}

	public void addHead(String key, String value) {
		this.heads.put(key, value);
	}

}
