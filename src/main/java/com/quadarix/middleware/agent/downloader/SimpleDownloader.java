/*
 * Handles a single-file request by opening an HTTP or local stream, posting it as the body of the
 * reply, and closing it once posting returns.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPResponse;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;

public class SimpleDownloader {

	private static final String TAG = "SimpleDownloader";
	public DownloadStream inputStream;
	public RequestInfo requestInfo;

	/**
	 * download single file
	 */
	public void get() {

		MLog.i(TAG, "start download=>" + requestInfo.getUrl());

		// Any URL starting with "http", https included, goes over the network; everything else is
		// read as a local path.
		if (requestInfo.getUrl().startsWith("http"))
			inputStream = new DownloadStream();
		else
			inputStream = new LocalStream();

		HTTPResponse ret = inputStream.Open(requestInfo);

		// Registered with the manager only while the reply is being posted.
		SimpleDownloaderManager.add(this);

		if (ret != null) {
			ret.setContentInputStream(inputStream);
			requestInfo.postSuc(ret);
		} else {
			MLog.i(TAG, "ret is null");
			requestInfo.postErr(404);
		}

		SimpleDownloaderManager.del(this);

		// The stream is closed here, so the response body must be consumed inside postSuc before
		// it returns.
		this.stop();

	}

	public void stop() {
		MLog.i(TAG, "stop download");
		synchronized (this) {
			if (inputStream != null) {
				try {
					MLog.i(TAG, "close download stream");
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void init(RequestInfo reqInfo) {
		requestInfo = reqInfo;
	}

}
