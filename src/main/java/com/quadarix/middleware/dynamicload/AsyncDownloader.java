/*
 * Declares an HTTP download API with a settable event callback. Each shorter httpGet overload
 * fills in defaults and delegates toward the six-argument form.
 */
package com.quadarix.middleware.dynamicload;

import java.util.Map;

/**
 * 下载http
 */
public class AsyncDownloader {

	public AsyncDownloader()
	{
		
	}
	
	public AsyncDownloader(EventCallback eventcallback)
	{
		mEventCallback = eventcallback;
	}
	
	public void setEventCallback(EventCallback eventcallback)
	{
		mEventCallback = eventcallback;
	}
	
	public boolean httpGet(String url, Map httpHeader, String storePath,String storeName, String md5, boolean bAutoExtract)
	{
		return false;
	}
	
	public boolean httpGet(String url, Map httpHeader, String storePath,String storeName, String md5)
	{
		// Omitting the checksum passes an empty md5 and turns automatic extraction on.
		return httpGet(url, httpHeader, storePath, storeName, md5, true);
	}
	
	public boolean httpGet(String url, Map httpHeader, String storePath,String storeName)
	{
		return httpGet(url, httpHeader, storePath, storeName, "", true);
	}
	
	public boolean httpGet(String url, String storePath, String storeName)
	{
		// A null header map is passed on.
		return httpGet(url, null, storePath, storeName);
	}
	
	public String httpGet(String url)
	{
		return "";
	}
	
	/************************************************************************
	 * 事件接口
	 ************************************************************************/
	EventCallback mEventCallback = null;
	
	/**
	 * An inner, non-static class, so creating one needs an enclosing AsyncDownloader instance. Its
	 * four hooks are empty by default, and the ERRCODE constants identify the failure passed to
	 * onErr.
	 */
	public class EventCallback{
		public static final int ERRCODE_CONNECTTIMEOUT = 0;
		public static final int ERRCODE_READTIMEOUT = 1;
		public static final int ERRCODE_MD5 = 2;
		public static final int ERRCODE_EXTRACT = 3;
		
		public void onStart(){}
		public void onProgress(int progress){}
		public void onComplete(){}
		public void onErr(int ErrCode){}
	}
}
