/*
 * Mutable holder for a bittype, duration, bitrate, size and dulnum, filled through setters, plus a
 * list of Durlbean items that grows one at a time through addUrlbean.
 */
package com.quadarix.middleware.urlparser.cloundparser;

import java.util.ArrayList;

public class Urlbean {
	private int dulnum;
	private String bittype;
	private int duration;
	private int bitrate;
	private int size;
	private ArrayList<Durlbean> durlbeanlist = new ArrayList<Durlbean>();

	public void setDulnum(int dulnum) {
		this.dulnum = dulnum;
	}

	public String getBittype() {
		return bittype;
	}

	public void setBittype(String bittype) {
		this.bittype = bittype;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Returns the field itself, not a copy, so a caller's changes to the list show in this bean.
	 */
	public ArrayList<Durlbean> getDurlbeanlist() {
		return durlbeanlist;
	}

	public void addUrlbean(Durlbean durlbean) {
		this.durlbeanlist.add(durlbean);
	}

}
