/*
 * Plain bean for one timed marker; PlayerCmdQueue reads its type ("head" or "tail") and time.
 */
package com.quadarix.middleware.beans;

public class HotPointInfo {
	private String type;
	private int time;
	private String info;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
