package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPResponse;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;

public class SimpleDownloader {

	private static final String TAG = "SimpleDownloader";
	public DownloadStream inputScream;
	public RequestInfo requestInfo;

	/**
	 * download single file
	 */
	public void get() {

		MLog.i(TAG, "start download=>" + requestInfo.getUrl());

		if (requestInfo.getUrl().startsWith("http"))
			inputScream = new DownloadStream();
		else
			inputScream = new LocalStream();

		HTTPResponse ret = inputScream.Open(requestInfo);

		SimpleDownloaderManager.add(this);

		if (ret != null) {
			ret.setContentInputStream(inputScream);
			requestInfo.postSuc(ret);
		} else {
			MLog.i(TAG, "ret is null");
			requestInfo.postErr(404);
		}

		SimpleDownloaderManager.del(this);

		this.stop();

	}

	public void stop() {
		MLog.i(TAG, "stop download");
		synchronized (this) {
			if (inputScream != null) {
				try {
					MLog.i(TAG, "close download stream");
					inputScream.close();
					inputScream = null;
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
