/*
 * Sends a playback URL through the HttpAgent singleton when the agent supports it, passing the
 * headers and media type from MediaInfo. It returns the agent's URL to play instead. The session
 * id kept in a static field lets stopAgent notify the end of that session. "-1" means no session
 * is active.
 */
package com.quadarix.middleware.imps;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.log.MLog;

import java.util.HashMap;

public class HttpAgentProxy {
	private static final String TAG="HttpAgentProxy";
	private static String playStrSessionId_ = "-1";
	
	//根据中间件的信息和当前播放的url，启动httpagent，返回新的url，替代当前播放的url
	public static String startAgent(MediaInfo mf,String url){
		String urlExt=null;
		HashMap<String, String> httpHeaders=null;
		if(mf!=null)
		{
			// If mf is non-null, its getmInfo() is used without a check, so it must be present.
			if(mf.getmInfo().getMediaType()!=null){
				urlExt = mf.getmInfo().getMediaType();
			}
			httpHeaders = mf.getmInfo().getHeader();
		}
		
		String initUrl=url;
		
		if(HttpAgent.getInstance().isSupportUrl(initUrl)){
			playStrSessionId_ = HttpAgent.getInstance().generateUID(initUrl);
			MLog.i(TAG, "headers is " + httpHeaders);
			HttpAgent.getInstance().setRequestHeaders(httpHeaders);
			HttpAgent.getInstance().NotifyPlayStart(initUrl, playStrSessionId_, urlExt);
			// With no media type known, the two-argument generatePlayUrl is used. Otherwise the
			// type is passed as the extension.
			if(urlExt == null){
				initUrl = HttpAgent.getInstance().generatePlayUrl(playStrSessionId_,  initUrl);
			}else{
		    	initUrl = HttpAgent.getInstance().generatePlayUrl(playStrSessionId_, initUrl, urlExt);
			}
		}
		// An unsupported URL comes back unchanged, and no session id is recorded.
		return initUrl;
	}
	
	public static void stopAgent(){
		if(!playStrSessionId_.equalsIgnoreCase("-1")){
			HttpAgent.getInstance().NotifyPlayStop(playStrSessionId_);
			playStrSessionId_ = "-1";
		}
	}
}
