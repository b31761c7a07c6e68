/*
 * Runs on a timer to estimate how much playback time has been downloaded so far, and pushes that
 * estimate with the total duration to the callback registered on the current DownInfo.
 */
package com.quadarix.middleware.agent.task;

import android.os.Message;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.agent.downloader.DownInfo;
import com.quadarix.middleware.agent.http.RequestInfo;

import java.util.TimerTask;

public class BufferTimerTask extends TimerTask {

	private static final String TAG = "BufferTimer";

	@Override
	public void run() {
		
		DownInfo info=DownInfo.getCurInstance();
		RequestInfo rInfo=info.getRequestInfo();
		int allDuration=info.getAllDuration();
		double curDownDuration;
			
		        // For a TS request the estimate is the time before this segment plus the
		        // downloaded share of it. For example, preduration 120, duration 10 and percent
		        // 5400 give 120 + 10*5400/10800 = 125.
		        if(rInfo!=null && rInfo.isTSFile()){
		        	int curTDuration=rInfo.getDuration();
		        	curDownDuration=rInfo.getPreduration()+(double)curTDuration*info.getDownPercent()/10800;
		        }
		        else{
		        	curDownDuration=(double)allDuration*info.getDownPercent()/10800;
		        }
			
		    Message retMsg = new Message();
			retMsg.what = 1028;
			// The cast truncates, so 124.9 is sent as 124.
			retMsg.arg1 = (int)curDownDuration;
			retMsg.arg2 = allDuration;
			
			HttpAgent.Callback cb=info.getCallback();
			// With no callback registered, the estimate is dropped.
			if(cb!=null){
			  cb.update(retMsg);
			}
		    
	}
}
