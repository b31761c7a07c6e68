/*
 * Wraps one HTTP connection and its body stream for sequential reads. Both Open forms go through
 * connect, which first closes any previous connection. connect then asks HttpUtil.InitConnecttion
 * for a connection at a start position, -1 meaning none, and opens the body stream only for 2xx
 * codes. Read returns -1 while no stream is open.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 远端文件流读取, 连接经 HttpUtil.InitConnecttion 建立(带代理的http头和Range)
 */
public class HttpDownload
{
	private static final String TAG = "HttpDownload";

	private HttpURLConnection conn = null;
	private InputStream in = null;

	/**
	 * 打开url, 不带Range
	 * @return http响应码, 连接失败为-1
	 */
	public int Open(String url)
	{
		return connect(url, -1);
	}

	/**
	 * 从请求的起始位置打开请求的url
	 * @throws IOException 没有2xx的响应时
	 */
	public ReponseInfo Open(RequestInfo reqInfo) throws IOException
	{
		int retCode = connect(reqInfo.getUrl(), reqInfo.getStartPos());
		// A failed connection returns -1 from connect, so it also lands here and becomes an
		// IOException after the connection is closed.
		if (retCode < 200 || retCode >= 300) {
			close();
			throw new IOException("response code " + retCode + " for " + reqInfo.getUrl());
		}
		return new ReponseInfo(reqInfo.getUrl(), conn);
	}

	private int connect(String url, long startPos)
	{
		// Closing first means reopening the same object never keeps the previous stream or
		// connection.
		close();
		conn = HttpUtil.InitConnecttion(url, startPos, HttpUtil.Default_UserAgent, HttpUtil.Default_REFERER, HttpUtil.Default_ConTimeOut);
		if (conn == null) {
			return -1;
		}
		int retCode = -1;
		try {
			// If getInputStream throws after a 2xx code, that code is still returned but in stays
			// null, so Read returns -1.
			retCode = conn.getResponseCode();
			if (retCode >= 200 && retCode < 300) {
				in = conn.getInputStream();
			}
		} catch (IOException e) {
			MLog.e(TAG, "connect fail: " + e.getMessage());
		}
		return retCode;
	}

	public int Read(byte[] b, int off, int len) throws IOException
	{
		int r = -1;
		if (in != null) {
			r = in.read(b, off, len);
		}
		return r;
	}

	/**
	 * Returns 0 when no stream is open or when the stream throws.
	 */
	public int available()
	{
		int ret = 0;
		try {
			if (in != null) {
				ret = in.available();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Can be called repeatedly; each field is nulled after it is closed.
	 */
	public void close()
	{
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
		if (conn != null) {
			conn.disconnect();
			conn = null;
		}
	}
}
