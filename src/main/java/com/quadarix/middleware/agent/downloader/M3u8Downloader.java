/*
 * Serves an M3U8 playlist request. It fetches the playlist, parses it with the agent address plus
 * "&url=" as a prefix, and posts the regenerated text as the reply. Parsed playlists that are not
 * live are cached per URL and start offset, so later requests for them skip the network.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.agent.http.HttpRequester;
import com.quadarix.middleware.agent.http.HttpRespons;
import com.quadarix.middleware.agent.http.HttpUtil;
import com.quadarix.middleware.agent.m3u8.M3u8File;
import com.quadarix.middleware.agent.m3u8.M3u8Parser;
import com.quadarix.middleware.http.HTTPResponse;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;

public class M3u8Downloader extends SimpleDownloader {
	private static final String TAG = "M3u8Downloader";
	

	/**
	 * m3u8 downloader route
	 */
	@Override
	public void get() {

		MLog.i(TAG, "start download=>" + requestInfo.getUrl());
		HTTPResponse ret = this.getM3U8();
		if (ret != null) {
			requestInfo.postSuc(ret);
		} else {
			// Reached only with a null result, which happens when the fetch returned no reply or a
			// status outside 200 to 299.
			requestInfo.postErr(404);
		}
	}
	
	/**
	 * for m3u8 download
	 * @return
	 */
	public HTTPResponse getM3U8() {

		MLog.i(TAG, "Get M3U81 file :" + requestInfo.getStartPos());
		
		HTTPResponse ret = null;
 		
		// The key is the URL with the start offset appended, so the same playlist at different
		// offsets is cached separately.
		M3u8File m3u8Info = M3u8DownloaderCache.getIns().get(requestInfo.getUrl() + requestInfo.getStartPos());
		if(null != m3u8Info){
			MLog.i(TAG, "Get M3U81 file ========== use old parser info");
			String content = m3u8Info.toString();	
			// Rebuilds the reply from the cached parse, reusing its stored status code and type.
			ret = HttpUtil.EasyResponse(m3u8Info.getRetCode(), content,m3u8Info.gethttpType());			
		}else{
			MLog.i(TAG, "Get M3U81 file ========== use new parser info"); 
			try {
				HttpRequester httpRequester = new HttpRequester();
				// 获取M3U8文件内容
				HttpRespons httpRespons = httpRequester.sendGet(requestInfo.getUrl(), requestInfo.getStartPos(), 10000);
				
				if (null != httpRespons && httpRespons.getCode() >= 200 && httpRespons.getCode() < 300) {
					String agentStr = HttpAgent.getInstance().GetAgentAddr();
					agentStr += "&url=";
					httpRespons.getContentEncoding();
	
					/**
					 * 解析M3U8文件
					 */
					M3u8File m3u8InfoNew = M3u8Parser.parserString(httpRespons.getContent(), httpRespons.getLocation(),
							agentStr,httpRespons.getContentType(),httpRespons.getCode());

					if(m3u8InfoNew != null){
						String content = m3u8InfoNew.toString();
						// Live playlists are kept out of the cache, so each request for them
						// fetches again.
						if(m3u8InfoNew.isLive() == false){
							M3u8DownloaderCache.getIns().add(requestInfo.getUrl() + requestInfo.getStartPos(), m3u8InfoNew);
						}
						
						ret = HttpUtil.EasyResponse(httpRespons.getCode(), content,m3u8InfoNew.gethttpType());
					}else{
						ret = HttpUtil.EasyResponse(404, "Get M3u8 Error: ParserString Error!");
					}

				}
	
			} catch (IOException e1) {
				// An IO failure gives a 404 reply rather than null, so get posts it through
				// postSuc.
				ret = HttpUtil.EasyResponse(404, "Get M3u8 Error : IOException!");
			}			
		}
		
		MLog.i(TAG, "Get M3U81 file end");
		return ret;
	}
}
