/*
 * Bean for one segment entry. Only url has a getter, so duration, index and size can be set but
 * not read here.
 */
package com.quadarix.middleware.urlparser.cloundparser;

public class Durlbean {
	private int duration;
	private int index;
	private String url;
	private int size;

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
