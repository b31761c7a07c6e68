/*
 * Fields are package-private so HttpRequester fills them directly. Defaults are code -1, empty
 * content and location, and null encoding and type.
 */
package com.quadarix.middleware.agent.http;

/**
 * HttpRequester.sendGet 的结果
 */
public class HttpRespons
{
	int code = -1;
	String content = "";
	String contentEncoding;
	String contentType;
	//最终请求的地址
	String location = "";

	public int getCode()
	{
		return code;
	}

	public String getContent()
	{
		return content;
	}

	public String getContentEncoding()
	{
		return contentEncoding;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getLocation()
	{
		return location;
	}
}
