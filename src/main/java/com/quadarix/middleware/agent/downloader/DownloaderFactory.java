/*
 * Picks a downloader for a request by type, tested in the order single file, M3U8, TS, and hands
 * it the request; any other type gets null.
 */
package com.quadarix.middleware.agent.downloader;

import android.util.Log;

import com.quadarix.middleware.agent.http.RequestInfo;

public class DownloaderFactory {

	private static final String TAG = "DownloaderFactory";

	public static SimpleDownloader createDownloader(RequestInfo requestInfo) {

		return create(requestInfo);
	}

	private static SimpleDownloader create(RequestInfo requestInfo) {
		SimpleDownloader downloader = null;
		// A request flagged as both single file and M3U8 gets a SimpleDownloader, because this
		// test comes first.
		if (requestInfo.isSingleFile()) {
			Log.i(TAG, "Create SimpleDownloader.");
			downloader = new SimpleDownloader();
		} else if (requestInfo.isM3U8()) {
			Log.i(TAG, "Create M3u8Downloader.");
			downloader = new M3u8Downloader();
		} else if (requestInfo.isTSFile()) {
			Log.i(TAG, "Create SimpleDownloader.");
			downloader = new SimpleDownloader();
		} else {
			Log.i(TAG, "unkown type, no Downloader created.");
		}

		if (downloader != null && requestInfo != null) {
			downloader.init(requestInfo);
		}
		return downloader;
	}

}
