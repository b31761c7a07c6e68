/*
 * Captures an incoming HTTPRequest: the decoded target taken from its "url" parameter, its headers
 * except Host, the start of any requested range, and the stream type and durations passed by the
 * caller. The request itself is kept, so postSuc and postErr send their answers back on it.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.http.HTTPHeader;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.http.HTTPResponse;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class RequestInfo
{
	public static final int TYPE_SINGLEFILE =0 ;//单独的文件
	public static final int TYPE_M3U8 =1 ;//.m3u8
	public static final int TYPE_TS = 2 ;//.ts
	
	private String url = "";//请求的url
	
	private Map<String, String> httpHeader = new HashMap<String, String>();//请求头信息
	
	private long startPos = 0;//请求的开始位置
	
	/**
	 * Stays -1 when the constructor gets a null request; otherwise it holds whatever type was
	 * passed.
	 */
	private int streamType = -1;//请求url所代表的流的类型 0 :单独的文件 1 :.m3u8 2 : .ts
	
	private int m3u8Duration = 0;//当请求的类型为m3u8时，流时间时长
	
	private int tsPreDuration = 0;//当请求的类型为ts时，这个ts文件之前的流时间时长
	
	HTTPRequest httpRequest;

	/**
	 * With a null request every field keeps its default and httpRequest stays null, so postSuc and
	 * postErr cannot be used.
	 */
	public RequestInfo(final HTTPRequest req, final int type, final int duration, final int preDuration)
	{
		if(req!=null)
		{
			this.url = URLDecoder.decode(req.getParameterValue("url"));
			
			this.httpRequest = req;
			
			int nHeaders = req.getNHeaders();
			for(int n=0;n<nHeaders;n++)
			{
				HTTPHeader header = req.getHeader(n);
				String headerName = header.getName();
				String headerValue = header.getValue();
				// Every header except Host, compared ignoring case, is kept; when a name repeats,
				// the later value replaces the earlier one in the map.
				if(!headerName.equalsIgnoreCase("Host"))
				{
					this.httpHeader.put(headerName, headerValue);
				}
			}
			
			// Without a Range header startPos is -1, and HttpUtil.InitConnecttion sends no Range
			// header for a negative position.
			if(req.hasHeader("Range"))
				this.startPos = req.getContentRangeFirstPosition();//该请求段在整个文件的起始位置
			else
				this.startPos = -1;
			
			this.streamType = type;
			
			this.m3u8Duration = duration;
			this.tsPreDuration = preDuration;
		}
	}
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * @return the httpHeader
	 */
	public Map<String, String> getHttpHeader() {
		return httpHeader;
	}

	
	public void setHttpHeader(String key, String value)
	{
		this.httpHeader.put(key, value);
	}

	public long getStartPos()
	{
		return this.startPos;
	}
	
	public int getType()
	{
		return this.streamType;
	}
	
	public int getDuration()
	{
		return this.m3u8Duration;
	}
	
	public int getPreduration()
	{
		return this.tsPreDuration;
	}
	
	public boolean isM3U8()
	{
		return (this.streamType == RequestInfo.TYPE_M3U8);
	}
	
	public boolean isTSFile()
	{
		return (this.streamType == RequestInfo.TYPE_TS);
	}
	
	public boolean isSingleFile()
	{
		return (this.streamType == RequestInfo.TYPE_SINGLEFILE);
	}
	
	public void postSuc(final HTTPResponse response)
	{
		httpRequest.post(response);
	}
	
	/**
	 * Replies with the given status and an empty text/html body built by HttpUtil.EasyResponse.
	 */
	public void postErr(int errCode)
	{				
		httpRequest.post(HttpUtil.EasyResponse(errCode,""));
	}
}
