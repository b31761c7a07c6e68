/*
 * Public-field holder for one connection attempt. Every field starts empty, zero, false or null
 * until a caller fills it, and the fields are read and written directly.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.agent.cache.MyInputStream;

import java.net.HttpURLConnection;

/**
 * HttpUtil.Connect 的结果: 请求参数, 连接, 响应信息和内容流
 */
public class HttpInfo
{
	public String fromUrl_ = "";
	public long startPos_ = 0;
	public String userAgent_ = "";
	public String referer_ = "";
	public int connectTimeOut_ = 0;

	public HttpURLConnection conn_ = null;
	//最终请求数据的路径
	public String finalLocation_ = "";
	public String content_type_ = "";
	public boolean isChunked_ = false;
	public long content_length_ = 0;
	public MyInputStream inputStream_ = null;
}
