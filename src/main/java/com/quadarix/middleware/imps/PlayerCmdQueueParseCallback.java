/*
 * Handles a parse result for a PlayerCmdQueue. On success with at least one URL info, and only
 * while the queue is not being destroyed, it sets the head and tail points, headers, real play URL
 * and bit types. In every other case it stores "unKnownUrl". It then notifies on the "PARSER_SYNC"
 * literal so a thread waiting on it can read parserUrl.
 */
package com.quadarix.middleware.imps;

import android.util.Log;

import com.quadarix.middleware.IParseCallback;
import com.quadarix.middleware.beans.MediaInfo;

class PlayerCmdQueueParseCallback implements IParseCallback {
	
	final PlayerCmdQueue queue;
	
	PlayerCmdQueueParseCallback(final PlayerCmdQueue queue){
		this.queue = queue;
	}

	@Override
	public void onParseEvent(int result, MediaInfo mf,int errorCode) {
		// String literals are interned, so every lock on "PARSER_SYNC" shares this one monitor.
		// notify must run inside this block.
		synchronized("PARSER_SYNC"){
			if(result == 0 && mf != null && mf.getuInfos() != null && mf.getuInfos().size() > 0 && !queue.mIsDestroy){
				//队列在不是在析构的过程中，才执行该过程。
				
				//设置头尾点
				queue.setHeadTailPoint(mf);
				
				//检测header是否需要加入到播放器
				queue.checkHeaders(mf);
				// The URL comes from the queue's player after the head and tail points and headers
				// have been applied.
				queue.parserUrl = queue.mPlayer.getRealPlayUrl(mf);
				queue.setBitTypesInPlayer(mf.getuInfos());
	    		Log.i("PlayerCmdQueue",queue.parserUrl);
			}else{
				queue.parserUrl = "unKnownUrl";
			}
    		
			"PARSER_SYNC".notify();
    	}
	}
}
