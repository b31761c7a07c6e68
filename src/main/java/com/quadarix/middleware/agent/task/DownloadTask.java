/*
 * Wraps one RequestInfo in a job that builds a downloader through DownloaderFactory and runs it.
 * init must come before doWork or call, and stop halts whichever downloader is active.
 */
package com.quadarix.middleware.agent.task;

import com.quadarix.middleware.agent.downloader.DownloaderFactory;
import com.quadarix.middleware.agent.downloader.SimpleDownloader;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.log.MLog;

import java.util.concurrent.Callable;

public class DownloadTask  implements Callable<DownloadTask> {

	private static final String TAG = "DownloadTask";

	private SimpleDownloader downloader=null;
	
	private RequestInfo requestInfo;
	
	
	public DownloadTask(){

	}

	@Override
	public DownloadTask call() throws Exception{
		
		doWork();
		return this;
	}
	
	public void doWork(){
		
		downloader=DownloaderFactory.createDownloader(requestInfo);
		
		if(downloader==null){
			//不应该出现这种情
			MLog.i(TAG, "create downloader fail:Request ="+requestInfo.getUrl());
			// With no downloader, the request is answered with status 404.
			requestInfo.postErr(404);
		}else{
			downloader.get();
		}
		
	}
	
	public void init(RequestInfo requestInfo){
		this.requestInfo=requestInfo;
	
	}

	public void stop(){
		
		if(downloader!=null){
			downloader.stop();
			// Cleared so that a repeated stop does nothing.
			downloader=null;
		}
	}
	
}
