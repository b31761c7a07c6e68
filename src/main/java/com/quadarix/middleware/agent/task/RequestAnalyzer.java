/*
 * Turns an incoming HTTPRequest into a RequestInfo by reading its query parameters. The media type
 * comes from curExt or, when that is empty, from probing the decoded url, and duration and preDur
 * are parsed as whole seconds. A request whose type cannot be found yields null, which RequestTask
 * answers with 404. Network probes go through RequestAnalyzerCache, so a URL already stored there
 * is not fetched again.
 */
package com.quadarix.middleware.agent.task;

import com.quadarix.middleware.agent.http.HttpDownload;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.net.URLDecoder;

public class RequestAnalyzer {
	private static final String TAG = "RequestAnalyzer";

	public static RequestInfo analyze(HTTPRequest req) {

		MLog.i(TAG, "start analyze request ... ");
        int type = getRequestType(req);
        RequestInfo ret = null;
        
        // type is -1 only when the network probe gave no answer, so no RequestInfo is built.
        if(type!=-1){

        	int duration=getDuration(req);
        	int preDuration=getPreDuration(req);
        	
        	ret = new RequestInfo(req, type, duration, preDuration);
        	MLog.i(TAG, "url=" + ret.getUrl());
        	MLog.i(TAG, "startpos=" + ret.getStartPos());
        	MLog.i(TAG, "type=" + type);
        }
        return ret;

	}

	// 类型: 0 其他, 1 m3u8, 2 ts
	private static int getRequestType(HTTPRequest req) {
		String ext = req.getParameterValue("curExt");
		int type;
		if (ext.equalsIgnoreCase("")) {
			String url = req.getParameterValue("url");
			type = getRequestTypeFromNet(URLDecoder.decode(url));
		} else {
			if (ext.equalsIgnoreCase("m3u8")) {
				type = RequestInfo.TYPE_M3U8;
			} else if (ext.equalsIgnoreCase("ts")) {
				type = RequestInfo.TYPE_TS;
			} else {
				type = RequestInfo.TYPE_SINGLEFILE;
			}
		}
		return type;
	}

	// 读取文件头判断: #EXTM3U 开头为 m3u8(1)，否则为其他(0)
	public static int getRequestTypeFromNet(String url) {
		int ret=RequestAnalyzerCache.getIns().get(url);
		// -1 from the cache means a miss, so the first bytes of the URL are fetched.
		if(ret==-1){
			HttpDownload httpReader = new HttpDownload();
			int retCode = httpReader.Open(url);

			if (retCode >= 200 && retCode < 300) {
				byte[] b = new byte[16];
				try {
					int byteReaded = httpReader.Read( b, 0, b.length);
					// Seven bytes is the length of the #EXTM3U marker. Fewer bytes leave ret at
					// -1, and that -1 is what gets cached, which a later get reports the same as a
					// miss.
					if (byteReaded >= 7) {
						// 开始进行判断
						String tmp = new String(b);
						
						if (tmp.startsWith("#EXTM3U")) {
							ret = RequestInfo.TYPE_M3U8;
						} else {		
							ret = RequestInfo.TYPE_SINGLEFILE;
						}
					}
					RequestAnalyzerCache.getIns().add(url, ret);
				} catch (IOException e) {

					MLog.i(TAG, "IOException ! ===>"+e.getMessage());
				}

			}else{
				MLog.i(TAG, "getSessionType Error: Connect Fail! ===>");
			}

			// Closed on every branch, including a failed connection.
			httpReader.close();
		}

		return ret;

	}

	private static int getDuration(HTTPRequest req) {
		int allDuration = 0;
		String s = req.getParameterValue("duration");
		if (!"".equals(s)) {
			// Fractional values are truncated, so "12.7" becomes 12.
			allDuration = (int) Double.parseDouble(s);
		}
		return allDuration;
	}

	private static int getPreDuration(HTTPRequest req) {
		int preDur = 0;
		String s = req.getParameterValue("preDur");
		if (!"".equals(s)) {
			preDur = (int) Double.parseDouble(s);
		}
		return preDur;
	}

}
