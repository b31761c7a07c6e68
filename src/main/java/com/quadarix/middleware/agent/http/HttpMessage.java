/*
 * Pairs a request description with a response description, both created with the message so
 * neither is null. resCode_ stays -1 until a code is stored, and the other fields start empty,
 * zero, false or null.
 */
package com.quadarix.middleware.agent.http;

import java.io.InputStream;

/**
 * HttpUtil.Connect2 的请求(requ_)和响应(resp_)
 */
public class HttpMessage
{
	public static class Request
	{
		public String fromUrl_ = "";
		public long startPos_ = 0;
		public String userAgent_ = "";
		public String referer_ = "";
		public int connectTimeOut_ = 0;
	}

	public static class Response
	{
		public int resCode_ = -1;
		//最终请求数据的路径
		public String finalLocation_ = "";
		public String contentType_ = "";
		public InputStream in_ = null;
		public boolean isChunked_ = false;
		public long contentLength_ = 0;
	}

	public Request requ_ = new Request();
	public Response resp_ = new Response();
}
