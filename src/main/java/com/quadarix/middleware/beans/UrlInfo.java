/*
 * Bean for one stream variant: URL, bit type label, bitrate and duration. PlayerCmdQueue hands
 * lists of these to the player's bit type list.
 */
package com.quadarix.middleware.beans;

public class UrlInfo {
	private String url;
	private String bitType;
	private int bitrate;
	private int duration;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBitType() {
		return bitType;
	}

	public void setBitType(String bitType) {
		this.bitType = bitType;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

}
