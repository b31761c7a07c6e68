/*
 * Captures a response's status, final URL, content type, length, chunked flag and headers from an
 * already-connected HttpURLConnection in one pass at construction, and the getters return the
 * stored values. GetDomainFromUrl resolves a final URL that is not absolute against the request
 * URL. StringToLong recovers a length from the raw Content-Length header when getContentLength
 * could not give one.
 */
package com.quadarix.middleware.dynamicload.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReponseHeaders {
	private String requsetUrl = "";
	private int responseCode = -1;
	private String location = "";
	private String contentType = "";
	private long contentLength = 0;
	private boolean isChunked = false;
	private Map<String, String> httpResponseHeader;
	
	public ReponseHeaders(String reqUrl, HttpURLConnection connect){
		httpResponseHeader = new HashMap<String, String>();
		requsetUrl = reqUrl;
		
		// 这一代码必须保留，可以通过此调用 触发Location设置
		try {
			responseCode = connect.getResponseCode();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		location = connect.getURL().toString();
		if(!location.startsWith("http://") && !location.startsWith("https://")){
			if(location.startsWith("/")){
				location = GetDomainFromUrl(requsetUrl) + location.substring(1);
			}else{
				location = GetDomainFromUrl(requsetUrl) + location;
			}
		}
		
		contentType = connect.getContentType();
		// A chunked body has no known length. Otherwise, when getContentLength gives -1, the raw
		// Content-Length header is parsed with StringToLong, and a missing or empty header marks
		// the body as chunked.
		String chunked = connect.getHeaderField("Transfer-Encoding");
		if(chunked != null && chunked.equalsIgnoreCase("chunked")){
			isChunked = true;
		}else{
			contentLength = connect.getContentLength();
			if(contentLength == -1){
				String strContentLength = connect.getHeaderField("Content-Length");
				if (strContentLength != null && !strContentLength.equals("")) {
					try {
						contentLength = StringToLong(strContentLength);
					} catch (NumberFormatException e) {
						contentLength = 0;
					}
				}else{
					isChunked = true;
				}
			}
		}
		// get http header
		Map<String, List<String>> maps = connect.getHeaderFields();
		Iterator<Map.Entry<String, List<String>>> keyValuePairs = maps.entrySet().iterator();
		int mapsize = maps.size();
		// Multiple values of one header are joined with no separator. The status line, which is
		// stored under a null key, is skipped.
		for(int i=0; i< mapsize ; i++){
			Map.Entry<String, List<String>> entry = keyValuePairs.next();  
			String key = entry.getKey();  
			if(key != null){
				List<String> values = entry.getValue();
				StringBuilder sb = new StringBuilder();
				for(String tmp : values){
					sb.append(tmp);
				}
				if(values.size() > 0){
					httpResponseHeader.put(key, sb.toString());
				}
			}
		}
		
		// A 206 reply without a Content-Range header gets one covering the whole body; for
		// example, a length of 1000 gives bytes 0-999/1000.
		if(responseCode == HttpURLConnection.HTTP_PARTIAL && !httpResponseHeader.containsKey("Content-Range")){
			if(contentLength > 0){
				String contentRange = "bytes 0-" + (contentLength - 1) + "/" + contentLength;
				httpResponseHeader.put("Content-Range", contentRange);
			}
		}
	}
	
	public String getRequsetUrl(){
		return requsetUrl;
	}
	
	public int getResponseCode(){
		return responseCode;
	}
	
	public String getLocation(){
		return location;
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public long getContentLength(){
		return contentLength;
	}
	
	public boolean getIsChunked(){
		return isChunked;
	}
	
	public Map<String, String> getHttpResponseHeader(){
		return httpResponseHeader;
	}
	
	@Override
	public String toString(){
		return httpResponseHeader.toString();
	}
	
	public static String GetDomainFromUrl(String url){
		String ret = "";
		if(url != null && !url.equals("")){
			int endPos = 0;
			if(url.startsWith("http://")){
				endPos = url.substring(7).indexOf("/");
				if(endPos != -1){
					endPos += 7;
				}
			}else{
				endPos = url.indexOf("/");
			}
			
			if(endPos == -1){
				ret = url;
			}else{
				ret = url.substring(0, endPos + 1);
			}
		}
		
		if( !ret.endsWith("/") ){
			ret = ret + "/";
		}

		return ret;
	}
	
	/**
	 * Parses only the first run of digits and ignores anything before or after it, so "len=1024
	 * bytes" gives 1024. No digits, or a value too large for a long, gives -1.
	 */
	public static long StringToLong(String str){
		long ret = -1;
		int size = str.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;
		for(int i = 0; i < size; i++){
			char c = str.charAt(i);
			if(c >= '0' && c <= '9'){
				bFindFirstNum = true;
				sb.append(c);
			}else{
				if(bFindFirstNum){
					break;
				}
			}
		}		
		
		if(sb.length() > 0){
			try {
				ret = Long.parseLong(sb.toString());
			} catch (NumberFormatException e) {
				ret = -1;
				e.printStackTrace();
			}
		}
		return ret;
	}
}
