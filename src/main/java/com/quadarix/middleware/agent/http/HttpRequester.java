/*
 * Performs one GET through HttpUtil.InitConnecttion with the default user agent and referer. It
 * records status, encoding and content type, and reads a 2xx body fully into memory as UTF-8.
 * location is taken from the connection's URL once the exchange is done. The connection is
 * disconnected in finally, so an IOException while reading still releases it, but the exception
 * propagates to the caller.
 */
package com.quadarix.middleware.agent.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 取整个文本内容(m3u8), 连接经 HttpUtil.InitConnecttion 建立
 */
public class HttpRequester
{
	/**
	 * @return 响应, 连接失败为null; 非2xx时内容为空
	 */
	public HttpRespons sendGet(String url, long startPos, int timeOut) throws IOException
	{
		HttpURLConnection conn = HttpUtil.InitConnecttion(url, startPos, HttpUtil.Default_UserAgent, HttpUtil.Default_REFERER, timeOut);
		if (conn == null) {
			return null;
		}
		HttpRespons ret = new HttpRespons();
		try {
			ret.code = conn.getResponseCode();
			ret.contentEncoding = conn.getContentEncoding();
			ret.contentType = conn.getContentType();
			if (ret.code >= 200 && ret.code < 300) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// Bytes are collected first and decoded once, so a multi-byte UTF-8 character
				// split across two reads still decodes correctly.
				while ((n = in.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				in.close();
				ret.content = bos.toString("UTF-8");
			}
			ret.location = conn.getURL().toString();
		} finally {
			conn.disconnect();
		}
		return ret;
	}
}
