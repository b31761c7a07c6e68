/*
 * Downloads a resource over HTTP through one connection at a time. Open builds the connection via
 * initConnect and sends the request; on a 2xx status it keeps the body stream and returns the
 * response metadata as a ReponseHeaders. Read pulls body bytes from that stream, and close
 * releases both. The connection and stream fields are shared by these calls, so Open, Read and
 * close must run in that order and not concurrently.
 */
package com.quadarix.middleware.dynamicload.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpDownload{
	public static final String TAG = "HttpDownload";
	public static final String DEFAULT_USERAGENT = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31";
	public static final String DEFAULT_CONNECTION = "close";
	public static final int DEFAULT_CONTIMEOUT = 15000;
	public static final int DEFAULT_READTIMEOUT = 30000;
	
	public static final int ERRCODE_PARAMERR = -1;
	public static final int ERRCODE_INITERR = -2;
	public static final int ERRCODE_IOERR = -3;
	
	private HttpURLConnection connect_ = null;
	private InputStream inStream_ = null;
	
	public ReponseHeaders Open(String url){
		return Open(url, null);
	}
	
	
	
	/**
	 * Returns null when the URL cannot be opened or the status is outside 200-299. An IOException
	 * while connecting also yields null, but it leaves the connection for close to release.
	 */
	public ReponseHeaders Open(String url, Map httpHeaders){
		ReponseHeaders reponseHeader = null;
		Log.i(TAG, "======== Open is ： " + url );
		initConnect(url, httpHeaders);
		if(connect_ == null){
			return null;
		}
		try{
			// 获取响应头
			int responseCode = connect_.getResponseCode();
			// Any status outside 200-299, such as 404 or an unfollowed 302, closes the connection
			// so that no stream is left open.
			if(responseCode < 200 || responseCode >= 300){
				close();
				return null;
			}
			inStream_ = connect_.getInputStream();
			reponseHeader = new ReponseHeaders(url, connect_);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return reponseHeader;
	}
	
	/**
	 * Headers with a null or empty name are skipped. The User-Agent and Connection defaults are
	 * added only when the map lacks those exact keys, so the caller's own values win.
	 */
	private void initConnect(String requestUrl, Map<String, String> httpHeaders){
		URL url = null;
		try {
			url = new URL(requestUrl);
			connect_ = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			connect_ = null;
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			connect_ = null;
			return;
		}

		// set time-out
		connect_.setConnectTimeout(DEFAULT_CONTIMEOUT);
		connect_.setReadTimeout(DEFAULT_READTIMEOUT);
				
		if (httpHeaders != null) {
			Iterator<Map.Entry<String, String>> iter = httpHeaders.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				if (key != null && !"".equals(key)) {
					connect_.setRequestProperty(key, val);
				}
			}
			
			if(!httpHeaders.containsKey("User-Agent")){
				connect_.setRequestProperty("User-Agent", DEFAULT_USERAGENT);
			}
			if(!httpHeaders.containsKey("Connection")){
				connect_.setRequestProperty("Connection",DEFAULT_CONNECTION);
			}
		}else{
			connect_.setRequestProperty("User-Agent", DEFAULT_USERAGENT);
			connect_.setRequestProperty("Connection",DEFAULT_CONNECTION);
		}
		
		return;
	}
	
	/**
	 * Returns -1 when no stream is open, which is before a successful Open or after close. This is
	 * the same value that a finished stream gives.
	 */
	public int Read(byte[] b, int off, int len) throws IOException{
		int r = -1;
		if(inStream_ != null){
			r = inStream_.read(b, off, len);
		}
		return r;
	}
	
	public int available(){
		int ret = 0;
		try {
			ret = inStream_.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Can be called more than once: each field is checked for null and then reset, and errors from
	 * closing the stream are ignored.
	 */
	public void close(){
		if(inStream_ != null){
			try {
				inStream_.close();
			} catch (IOException e) {
			}
			inStream_ = null;
		}
		if(connect_ != null){
			connect_.disconnect();
			connect_ = null;
		}
	}
}
