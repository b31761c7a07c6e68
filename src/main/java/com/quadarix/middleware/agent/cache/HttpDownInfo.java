/*
 * Holds download progress figures, with -1 marking a speed or percentage not yet measured. Clear
 * restores the start values for every field except downPercent_.
 */
package com.quadarix.middleware.agent.cache;

/** http下载信息,包括kbps，百分比等. */
public class HttpDownInfo {
	/** 下载速度 KB/s */
	public double downSpeed_ = -1.0f;
	/** 播放速度 */
	public double readSpeed_ = -1.0f;
	/** 缓冲进度 */
	public double bufferPercent_ = -1.0f;
	/** 下载进度 */
	public double downPercent_ = -1.0f;
	/** 下载是否完毕 */
	public boolean isDownEnd_ = false;
	/** 下载总量 */
	public long numDown_ = 0;
	/** 播放总量 */
	public long numReaded_ = 0;

	public void Clear() {
		downSpeed_ = -1.0f;
		readSpeed_ = -1.0f;
		bufferPercent_ = -1.0f;
		isDownEnd_ = false;
		numDown_ = 0;
		numReaded_ = 0;
	}
}
