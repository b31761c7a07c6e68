/*
 * Copies an HttpURLConnection's response into fields in a single constructor pass. The fields hold
 * the status code, an absolute final location, the content type, a resolved length or chunked
 * flag, and a header map in which repeated values are joined. The location and length rules follow
 * HttpUtil.Connect and reuse HttpUtil.GetDomainFromUrl. A 206 answer without Content-Range gets
 * one built from the length.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * http响应结构定义
 */
public class ReponseInfo
{
	//请求路由
	private String requsetUrl = "";
	
	//http响应码
	private int responseCode = -1;
	
	//路由
	private String location = "";
	
	//http内容类型
	private String contentType = "";
	
	//http内容长度
	private long contentLength = 0;
	
	/**
	 * True for chunked transfer or a missing Content-Length; contentLength is then 0 or -1
	 * respectively, not a size.
	 */
	private boolean isChunked = false;
	
	//内容数据流内容指针
	private InputStream inputStream = null;
	
	//http内容
	private String content = "";
	
	private Map<String, String> httpResponseHeader = new HashMap<String, String>();

	
	
	public ReponseInfo(String reqUrl, HttpURLConnection connect)
	{
		requsetUrl = reqUrl;
		
		// If reading the status fails, responseCode stays -1 and the rest of the constructor still
		// runs.
		try 
		{
			responseCode = connect.getResponseCode();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		
		location = connect.getURL().toString();				    	
    	if (!location.startsWith("http://") && !location.startsWith("https://"))
        {
    		if (location.startsWith("/"))
            {
    			location = HttpUtil.GetDomainFromUrl(requsetUrl) + location.substring(1);
    		}
    		else
            {
    			location = HttpUtil.GetDomainFromUrl(requsetUrl) + location;
    		}
    	}
    	
		contentType = connect.getContentType();
    	String chunked = connect.getHeaderField("Transfer-Encoding");						
		// Unlike HttpUtil.Connect, a chunked response leaves contentLength at its initial 0 rather
		// than -1.
		if(chunked != null && chunked.equalsIgnoreCase("chunked"))
		{
			isChunked = true;
		}
		else
		{
			contentLength = connect.getContentLength();

	    	if (contentLength == -1) 
	    	{
	    		String strContentLength = connect.getHeaderField("Content-Length");
				
	    		if((strContentLength == null)||(strContentLength.equals("")))
				{
		    		isChunked = true;
				}
	    		else
				{
		    		try
					{
	    				contentLength = StringUtils.StringToLong(strContentLength);
					}
					catch (NumberFormatException e) 
					{
						contentLength = 0;
					}
				}
	    	}
		}		
		
		
		Map<String, List<String>> maps = connect.getHeaderFields();  
        Iterator<Map.Entry<String, List<String>>> keyValuePairs = maps.entrySet().iterator();    
        for (int i = 0, mapsize = maps.size(); i < mapsize; i++) 
        {    
    	    Map.Entry<String, List<String>> entry = keyValuePairs.next();    	
    	    String key = entry.getKey();    
    	    
    	    if(key!=null)
    	    {
    	    	List<String> values = entry.getValue();	  
    	    	// All values of a repeated header are joined in list order with ", ", e.g. values
    	    	// "a=1" and "b=2" become "a=1, b=2".
    	    	StringBuilder sb = new StringBuilder();
        	    for(String tmp : values)
        	    {
        	    	if(sb.length() > 0)
        	    		sb.append(", ");
        	    	sb.append(tmp);
        	    }
	    	    if(values.size() > 0)
	    	    {	    	    	
    	    		httpResponseHeader.put(key, sb.toString());
	    	    }
    	    }
    	    	
        }    
        
        // A 206 without Content-Range gets one covering the whole known length, e.g. 1000 yields
        // "bytes 0-999/1000"; nothing is added when the length is 0 or -1.
        if(responseCode == 206 && !httpResponseHeader.containsKey("Content-Range"))
		{
        	if(contentLength>0)
        	{
	        	String contentRange = "bytes 0-"+(contentLength-1)+"/"+contentLength;
	        	httpResponseHeader.put("Content-Range", contentRange);
        	}
		}
	}

	/**
	 * @return the requsetUrl
	 */
	public String getRequsetUrl() {
		return requsetUrl;
	}

	/**
	 * @return the responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the contentLength
	 */
	public long getContentLength() {
		return contentLength;
	}
	
	public boolean getIsChunked()
	{
		return isChunked;
	}

	/**
	 * @return the inputStream
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the httpResponseHeader
	 */
	public Map<String, String> getHttpResponseHeader() {
		// Returns the internal map itself, so changes made by the caller show up in later calls
		// and in toString.
		return httpResponseHeader;
	}
	
	@Override
	public String toString()
	{
		return httpResponseHeader.toString();
	}
}
