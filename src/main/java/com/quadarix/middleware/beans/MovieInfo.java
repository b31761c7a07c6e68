/*
 * Media description bean. The header map is created with the object and getHeader returns that
 * same map, never null. PlayerCmdQueue.checkHeaders sets useAgent when the map is non-empty.
 */
package com.quadarix.middleware.beans;

import java.util.HashMap;

public class MovieInfo {
	private String mediaType;
	private String fromPage;
	private HashMap<String, String> header = new HashMap<String, String>();
	private boolean useAgent = false;

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getFromPage() {
		return fromPage;
	}

	public void setFromPage(String fromPage) {
		this.fromPage = fromPage;
	}

	public HashMap<String, String> getHeader() {
		return header;
	}

	public void addHeader(String key, String value) {
		this.header.put(key, value);
	}

	public boolean isUseAgent() {
		return useAgent;
	}

	public void setUseAgent(boolean useAgent) {
		this.useAgent = useAgent;
	}

}
