/*
 * Handles one HTTP request end to end. It analyzes the request, registers the result in a fresh
 * DownInfo and runs a DownloadTask, or answers 404 when analysis yields null.
 */
package com.quadarix.middleware.agent.task;

import com.quadarix.middleware.agent.downloader.DownInfo;
import com.quadarix.middleware.agent.http.HttpUtil;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPRequest;

public class RequestTask {

	public static final String TAG = "RequestTask";

	// 处理请求
	private RequestInfo requestInfo;
	private DownloadTask curTask = null;
	private HTTPRequest httpReq;

	public final int MSG_FROM_OUT = 0;
	public final int MSG_FROM_DOWNLOAD = 1;

	public RequestTask() {

	}

	public void Stop() {

	}

	public void Process(HTTPRequest httpReq) {
		this.httpReq = httpReq;

		requestInfo = RequestAnalyzer.analyze(httpReq);

		if (requestInfo != null) {

			curTask = new DownloadTask();
			curTask.init(requestInfo);

			DownInfo.getNewInstance().setRequestInfo(requestInfo);

			// doWork runs here on the calling thread rather than through an executor, so Process
			// returns only after doWork does.
			curTask.doWork();
            
		} else {
			httpReq.post(HttpUtil.EasyResponse(404, ""));
		}
	}

}
