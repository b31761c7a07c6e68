/*
 * Opens outbound HTTP connections and builds ready-made HTTPResponse objects. Connect and Connect2
 * first normalise the user agent and timeout. They then call InitConnecttion to open and configure
 * an HttpURLConnection. For status codes 200 to 300 they record the final URL, the content type,
 * and either a resolved content length or a chunked flag. Connect puts these and a MyInputStream
 * over the body into a new HttpInfo, while Connect2 writes them into the HttpMessage it was given.
 * GetDomainFromUrl, GetHostFromUrl and GetBasesUrl only slice strings; the EasyResponse and
 * EasyLocation builders all set Connection: close, and fillResponse copies headers into an
 * existing response.
 */
package com.quadarix.middleware.agent.http;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.agent.cache.MyInputStream;
import com.quadarix.middleware.http.HTTPResponse;
import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * http 读取html文本信息
 */
public class HttpUtil  
{
	private final static String TAG = "HttpUtil";
	 
	 /**
	  * Public, mutable and shared by every caller: Connect and Connect2 use it for a timeout of
	  * exactly 0, and InitConnecttion uses it for any timeout not above 0, so changing it affects
	  * all later connections.
	  */
	 public static int Default_ConTimeOut = 5000;
	 public static int Default_ReadTimeOut = 5000;
	 public static final String Default_UserAgent = "Mozilla/5.0 (Windows NT 5.1)" +
				" AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31";
	 public static final String Default_REFERER = "";
	 public static final String RESPONSE_200 = "<h1>Tip : Your Request is OK!</h1>";
	 public static final String RESPONSE_404 = "<h1>Warnning : 404 File Not Found</h1>";
	 public static int  NotNeedResponseCode = -1;

	/**
	 * 根据获取到的超链接，访问对应的文档服务器
	 * @param strUrl		欲访问的文档的超链接
	 * @param bAutoSize		为false且内容长度已知时，按内容长度限制读取
	 */
	public static HttpInfo Connect(String strUrl, boolean bAutoSize)
	{
		// A start position of 0 still makes InitConnecttion send "Range: bytes=0-", because only
		// negative positions omit that header.
		return Connect(strUrl, 0, Default_UserAgent, Default_REFERER, Default_ConTimeOut, bAutoSize);
	}
	/**
	 * 根据获取到的超链接，访问对应的文档服务器
	 * @param strUrl		欲访问的文档的超链接
	 * @param StartPos		起始位置
	 * @param bAutoSize		为false且内容长度已知时，按内容长度限制读取
	 */	
    public static HttpInfo Connect(String strUrl, long StartPos, boolean bAutoSize)
    {
		return Connect(strUrl, StartPos, Default_UserAgent, Default_REFERER, Default_ConTimeOut, bAutoSize);
	}
    
	/**
     * 根据获取到的超链接，访问对应的文档服务器
     * @param strUrl				欲访问的文档的超链接
     * @param StartPos				起始位置
     * @param userAgent				user-agent
     * @param referer				referer
     * @param timeOut				请求的超时时间
     * @param bAutoSize				为false且内容长度已知时，按内容长度限制读取
     * @return						服务器响应，失败时为null
     */
    public static HttpInfo Connect(String strUrl, long StartPos, String userAgent, String referer, int timeOut, boolean bAutoSize)
    {       	    
    	MLog.i(TAG, "Connect str["+strUrl+"], StartPos["+StartPos+"], userAgent["+userAgent+"], referer[], timeOut["+timeOut+"]");   	
    	HttpInfo hInfo = null;
        // With a null or empty URL nothing is attempted, and the method returns null.
        if((strUrl != null)&&(strUrl.equals("")==false))
        {
		    // 兼容处理//并进行超时设定
		    if(userAgent == null)
            {
		    	userAgent = Default_UserAgent;
		    }
		    else
            {
		    	if(userAgent.length() == 0)
                {
		    		userAgent = Default_UserAgent;
		    	}
		    	else if(userAgent.equals("none"))
                {
		    		// The literal "none" is a sentinel: a null user agent makes InitConnecttion
		    		// add no User-Agent header, whereas null or empty input falls back to
		    		// Default_UserAgent.
		    		userAgent = null;
		    	}
		    }
		
		    // Only exactly 0 is replaced here; a negative timeout reaches InitConnecttion, which
		    // then uses both defaults.
		    if(timeOut == 0)
            {
		    	timeOut = Default_ConTimeOut;
		    }
		    //初始化http连接    
		    HttpURLConnection con = InitConnecttion(strUrl, StartPos, userAgent, referer, timeOut);
		    // 如果成功执行完了上面的操作更新返回参数。
		    if (con != null)
            {
		    	try 
                {
					int retCode = con.getResponseCode();
					// Any status from 200 to 300 inclusive counts as success, so a 206 answer to
					// the Range header is accepted. Any other status leaves hInfo null, and the
					// connection is disconnected below.
					if((retCode >= 200) && (retCode <= 300)) 
                    {	
						hInfo = new HttpInfo();
						hInfo.fromUrl_ = strUrl;
						hInfo.startPos_ = StartPos;
						hInfo.userAgent_ = userAgent;
						hInfo.referer_ = referer;
						hInfo.connectTimeOut_ = timeOut;
						
						// The open connection goes to the caller inside hInfo and is not
						// disconnected on this path, so whoever consumes the HttpInfo owns it.
						hInfo.conn_ = con;
						MLog.i(TAG, "Remote HttpResponse====>");
						MLog.i(TAG, hInfo.conn_.getHeaderFields().toString());
						
						//最终请求数据的路径。
				    	hInfo.finalLocation_ = hInfo.conn_.getURL().toString();				    	
				    	if (!hInfo.finalLocation_.startsWith("http://") && !hInfo.finalLocation_.startsWith("https://"))
                        {
				    		if (hInfo.finalLocation_.startsWith("/"))
                            {
				    			hInfo.finalLocation_ = GetDomainFromUrl(hInfo.fromUrl_) + hInfo.finalLocation_.substring(1);
				    		}
				    		else
                            {
				    			hInfo.finalLocation_ = GetDomainFromUrl(hInfo.fromUrl_) + hInfo.finalLocation_;
				    		}
				    	}
				    	
						hInfo.content_type_ = hInfo.conn_.getContentType();				    	
						String chunked = hInfo.conn_.getHeaderField("Transfer-Encoding");						
						// Length resolution: chunked transfer forces -1. Otherwise the parsed
						// Content-Length is used; a missing header marks the body as chunked with
						// the length left at -1, and a header that fails to parse yields 0.
						if(chunked != null && chunked.equalsIgnoreCase("chunked"))
						{
							hInfo.isChunked_ = true;
							hInfo.content_length_ = -1;
						}
						else
						{
					    	hInfo.content_length_ = hInfo.conn_.getContentLength();
	
					    	if (hInfo.content_length_ == -1) 
					    	{
					    		String strContentLength = hInfo.conn_.getHeaderField("Content-Length");
								
					    		if((strContentLength == null)||(strContentLength.equals("")))
								{
						    		hInfo.isChunked_ = true;
								}
					    		else
								{
						    		try
									{
					    				hInfo.content_length_ = StringUtils.StringToLong(strContentLength);
									}
									catch (NumberFormatException e) 
									{
										hInfo.content_length_ = 0;
									}
								}
					    	}
						}						

					    //设置读取上限
				    	if((bAutoSize == false) && (hInfo.content_length_ > 0) ) 
				    	{
				    		hInfo.inputStream_ = new MyInputStream();
				    		hInfo.inputStream_.Open(hInfo.conn_.getInputStream(), (int)hInfo.content_length_);
				    	}
				    	else
				    	{
				    		hInfo.inputStream_ = new MyInputStream();
				    		hInfo.inputStream_.Open(hInfo.conn_.getInputStream());
				    	}
					}
				} 
                catch (IOException e1) 
                {
					// An IOException from the status, the headers or the body stream discards the
					// partly built HttpInfo, so the connection is disconnected and null is
					// returned.
					hInfo = null;
					e1.printStackTrace();
				}    
		    	if (hInfo == null)
		    	{
		    		con.disconnect();
		    	}
		    }
        }
        if(hInfo == null)
        {
        	MLog.i(TAG, "Connect Fail!");
        }
    	
    	return hInfo;
	}
    
 /**
     * 过滤掉URL中传参数的部分，去掉问号后的内容，留下基本的请求路径
     * @param url
     * @return
     */
    public static String GetBasesUrl(String url)
    {
    	String ret = "";
    	
		 if((url != null)&&(url.equals("")==false))
		 {
			int endPos = url.indexOf("?");
			
			if(endPos==-1)
			{
				ret = url;
			}
			else
			{
				ret = url.substring(0, endPos);
			}
		}
	     
		 return ret;
    }
	
	public static String GetDomainFromUrl(String url)
	{
		String ret = "";
		
		 if((url != null)&&(url.equals("")==false))
	     {
			int endPos;
			if(url.startsWith("http://"))
			{
				endPos = url.substring(7).indexOf("/");
				if(endPos!=-1)
				{
					endPos += 7;
				}
				MLog.i(TAG, "url.substring(7)"+url.substring(7)+", endPos :"+endPos+"\n");
			}
			else
			{
				endPos = url.indexOf("/");
			}
			
			if(endPos==-1)
			{
				ret = url;
			}
			else
			{
				ret = url.substring(0, endPos+1);
			}
	    }
		if(!ret.endsWith("/"))
			ret += "/";
		 
		return ret;
	}
	 /**
     * 根据获取到的超链接，访问对应的文档服务器
     * @param hMsg			请求信息，响应结果填入其中
     * @return				传入的hMsg
     */
    public static HttpMessage Connect2(HttpMessage hMsg)
    {       	    
    	// hMsg and its requ_ must be non-null, because this log line dereferences them before any
    	// check.
    	MLog.i(TAG, "Connect fromUrl_["+hMsg.requ_.fromUrl_+"], StartPos["+hMsg.requ_.startPos_+"], userAgent["
    				+hMsg.requ_.userAgent_+"], referer["+hMsg.requ_.referer_+"], timeOut["+hMsg.requ_.connectTimeOut_+"]");   	
        		
	     // With a null or empty URL, hMsg is returned without any field of resp_ being touched.
	     if((hMsg.requ_.fromUrl_ != null)&&(hMsg.requ_.fromUrl_.equals("")== false))
	     {
		    // 兼容处理//并进行超时设定
		    if((hMsg.requ_.userAgent_ == null) || (hMsg.requ_.userAgent_.equals("")))
            {
		    	hMsg.requ_.userAgent_ = Default_UserAgent;
		    }
		    else
            {
		    	if(hMsg.requ_.userAgent_.equals("none"))
                {
		    		hMsg.requ_.userAgent_ = null;
		    	}
		    }
		    if(hMsg.requ_.connectTimeOut_ == 0)
            {
		    	hMsg.requ_.connectTimeOut_ = Default_ConTimeOut;
		    }
		    //初始化http连接
		    
		    HttpURLConnection con = InitConnecttion(hMsg.requ_.fromUrl_, hMsg.requ_.startPos_,hMsg.requ_.userAgent_,hMsg.requ_.referer_,hMsg.requ_.connectTimeOut_);
		    // 如果成功执行完了上面的操作更新返回参数。
		    if (con != null)
            {
		    	try 
                {
					// The status is stored before the success test, so callers can read resCode_
					// even when the request is rejected. The other resp_ fields keep their earlier
					// values in that case.
					hMsg.resp_.resCode_ = con.getResponseCode();
					
					MLog.i(TAG, "Remote HttpResponse====>");
					MLog.i(TAG, con.getHeaderFields().toString());
					
					if((hMsg.resp_.resCode_ >= 200) && (hMsg.resp_.resCode_ <= 300)) 
                    {
						hMsg.resp_.finalLocation_ = con.getURL().toString();						
				    	if (!hMsg.resp_.finalLocation_.startsWith("http://") && !hMsg.resp_.finalLocation_.startsWith("https://"))
                        {
				    		if (hMsg.resp_.finalLocation_.startsWith("/"))
                            {
				    			hMsg.resp_.finalLocation_ = GetDomainFromUrl(hMsg.requ_.fromUrl_) + hMsg.resp_.finalLocation_.substring(1);				    			
				    		}
				    		else
                            {
				    			hMsg.resp_.finalLocation_ = GetDomainFromUrl(hMsg.requ_.fromUrl_) + hMsg.resp_.finalLocation_;
				    		}
				    	}
						hMsg.resp_.contentType_ = con.getContentType();
				    	// The body stream is taken as it is, with no MyInputStream around it, and
				    	// the connection stays open for whoever reads resp_.in_.
				    	hMsg.resp_.in_ = con.getInputStream();
				    	
						String chunked = con.getHeaderField("Transfer-Encoding");						
						if(chunked != null && chunked.equalsIgnoreCase("chunked"))
						{
							hMsg.resp_.isChunked_ = true;
							hMsg.resp_.contentLength_ = -1;
						}
						else
						{
							// Same length rules as Connect: chunked gives -1, a missing header
							// sets isChunked_, and an unparsable header gives 0.
							hMsg.resp_.contentLength_ = con.getContentLength();
					    	if (hMsg.resp_.contentLength_ == -1) 
					    	{
					    		String strContentLength = con.getHeaderField("Content-Length");
								
					    		if((strContentLength == null)||(strContentLength.equals("")))
								{
					    			hMsg.resp_.isChunked_ = true;
								}
					    		else
								{
						    		try{
						    			hMsg.resp_.contentLength_ = StringUtils.StringToLong(strContentLength);
									}
									catch (NumberFormatException e) 
									{
										hMsg.resp_.contentLength_ = 0;
									}
								}
							}
						}
					}
					else
					{
						MLog.i(TAG, "Connect Fail!");
						// A status outside 200 to 300 closes the connection here, and this call
						// then sets no resp_ field other than resCode_.
						con.disconnect();
					}
			    	
				} 
                catch (IOException e1) 
                {
					e1.printStackTrace();
					con.disconnect();
				}    
		    }
	     }
    	
    	return hMsg;
	}
	
	public static String GetHostFromUrl(String url)
	{
		String ret = "";
		
		 if((url != null)&&(url.equals("")==false))
	     {
			int startPos = 0;
			int endPos = 0;
			if(url.startsWith("http://"))
			{
				startPos = ("http://".length());
				endPos = url.indexOf("/", 7);
			}
			else
			{
				endPos = url.indexOf("/");
			}
			
			if(endPos==-1)
			{
				ret = url.substring(startPos);
			}
			else
			{
				ret = url.substring(startPos, endPos);
			}
	    }	     
		 
		return ret;
	}
	
	/**
	 * Opens and connects an HttpURLConnection. It returns null if the URL is malformed or if
	 * opening or connecting throws an IOException. All request headers are set before connect(),
	 * because HttpURLConnection accepts them only before the request is sent.
	 */
	public static HttpURLConnection InitConnecttion(String strUrl, long startPos, String userAgent, String referer, int timeOut, HashMap<String, String> headers) {     

	   URL url = null;
	   HttpURLConnection conn = null;
	   try 
	   {
		   url = new URL(strUrl);
	   } 
	   catch (MalformedURLException e1) 
	   {
		   e1.printStackTrace();
	   }
	  
		   try 
			   {
				   if (url != null) 
				   {			
					   conn = (HttpURLConnection)url.openConnection();	
					   if(conn != null)
					   {
					       // A positive timeout is used for both connecting and reading; zero or
					       // negative falls back to the two defaults.
					       if (timeOut > 0)
					       {
					           conn.setConnectTimeout(timeOut);
					           conn.setReadTimeout(timeOut);
					       }
					       else 
					       {
					           conn.setConnectTimeout(Default_ConTimeOut);
					           conn.setReadTimeout(Default_ReadTimeOut);
					       }
					
					       // Any start position of 0 or more sends an open-ended range, e.g. 500
					       // gives "bytes=500-"; a negative value sends no Range header.
					       if (startPos >= 0) 
					       {
					       	   conn.addRequestProperty("Range", "bytes=" + startPos + "-");				
					       }
					
					       if ((userAgent != null)&&(userAgent.length() > 0)) 
					       {
					           conn.addRequestProperty("User-Agent", userAgent);
					       }

					       if ((referer != null) && (referer.length()>0)) 
					       {
					    	   conn.addRequestProperty("Referer", referer);
					       }
					       // These entries are applied with setRequestProperty after the built-in
					       // headers, so an entry with the same name replaces the Range,
					       // User-Agent or Referer added above.
					       if (headers!=null)
					       {
						       Iterator iter = headers.entrySet().iterator();
						       while (iter.hasNext()) 
						       {
				                  Map.Entry entry = (Map.Entry) iter.next();
				                  String key = (String) entry.getKey(); 
				                  String val = (String) entry.getValue();
				                  boolean status = (key != "") & (key !=null); // 没有实用意义
				                  if (status)
				                  {
					                  conn.setRequestProperty(key, val);
					                  MLog.i(TAG, "setRequestProperty:key="+key+",val="+val);
				                  }
						       }
					       	}
					       else
					       {
					    	   MLog.i(TAG, "headers is null");
					       }
						       MLog.i(TAG, "Remote HTTPRequest====>");
						       if(conn.getRequestProperties()!=null&&!conn.getRequestProperties().isEmpty())
						       {
						    	   MLog.i(TAG, conn.getRequestProperties().toString());
						       }
						       else
						       {
						    	   MLog.i(TAG, "conn.getRequestProperties() is null");
						       }
					       // connect() sends the request; the caller reads the status and body
					       // afterwards.
					       conn.connect();
				       }
					   else
					   {
						   MLog.i(TAG, "openConnection is null");
					   }
				   }
				   
				 } 
				 catch (IOException e)
				 {			   
					 e.printStackTrace();
					 conn = null;
		    }
	 
		return conn;
    }

    //初始化http连接
    
    public static HttpURLConnection InitConnecttion(String strUrl, long startPos, String userAgent, String referer, int timeOut)
    {
    	// Adds the extra request headers held by HttpAgent's shared instance, so every request
    	// from Connect and Connect2 carries them.
    	return InitConnecttion(strUrl, startPos,  userAgent,  referer,  timeOut, HttpAgent.getInstance().getRequestHeaders());
    }
    
    
    /**
     * Builds a text/html response with the given status and body, Connection: close and an
     * HTTP/1.0 server string. RequestInfo.postErr calls it with an empty body.
     */
    public static HTTPResponse EasyResponse(int retNO,String contentString)
    {
    	HTTPResponse ret = new HTTPResponse();
    	ret.clearHeaders();
    	ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");
    	ret.setContentType("text/html");
    	ret.setContent(contentString, true);
    	ret.setConnection("close");
    	ret.setStatusCode(retNO);
    	
    	return ret;
    }
    
    /**
     * Same as the two-argument form, but with a content type chosen by the caller and an HTTP/1.1
     * server string.
     */
    public static HTTPResponse EasyResponse(int retNO,String contentString,String contentType)
    {
    	HTTPResponse ret = new HTTPResponse();
    	ret.clearHeaders();
    	ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1");
    	ret.setContentType(contentType);
    	ret.setContent(contentString, true);
    	ret.setConnection("close");
    	ret.setStatusCode(retNO);
    	
    	return ret;
    }
    
    /**
     * A 302 redirect that carries only a Location header and no body.
     */
    public static HTTPResponse EasyLocation(String location)
    {
    	HTTPResponse ret = new HTTPResponse();
    	ret.clearHeaders();
    	ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1");
    	ret.addHeader("Location", location);
    	ret.setConnection("close");
    	ret.setStatusCode(302);
    	
    	return ret;
    }
    
    /**
     * Takes the body from the stream instead of a string; the stream is handed to the response and
     * is not read here.
     */
    public static HTTPResponse EasyResponse(int retNO,InputStream in,String contentType)
    {
    	HTTPResponse ret = new HTTPResponse();
    	ret.clearHeaders();
    	ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");
    	ret.setContentType(contentType);
    	ret.setContentInputStream(in);
    	ret.setConnection("close");    	
    	ret.setStatusCode(retNO);
    	
    	return ret;
    }
    
    /**
     * Sets no content type, and adds Transfer-Encoding only when bChunk is true.
     */
    public static HTTPResponse EasyResponse(int retNO,boolean bChunk,InputStream in)
    {
    	HTTPResponse ret = new HTTPResponse();
    	ret.clearHeaders();
    	ret.setServer("Linux/2.6.34-g4150423-dirty");
    	if(bChunk)
    	{
    		ret.setHeader("Transfer-Encoding", "Chunked");
    	}
    	
    	ret.setContentInputStream(in);
    	ret.setConnection("close");    	
    	ret.setStatusCode(retNO);
    	
    	return ret;
    }
    
    /**
     * Copies upstream headers onto ret, keeping only the first value of each name. The null-keyed
     * entry that HttpURLConnection uses for the status line is skipped, and the loop runs once per
     * map entry.
     */
    public static void fillResponse(HTTPResponse ret,HttpURLConnection connect)
    {
    	Map<String, List<String>> heads = connect.getHeaderFields();  
        Iterator<Map.Entry<String, List<String>>> keyValuePairs = heads.entrySet().iterator();    
        for (int i = 0, mapsize = heads.size(); i < mapsize; i++) 
        {    
    	    Map.Entry<String, List<String>> entry = keyValuePairs.next();    	
    	    String key = entry.getKey();    
    	    List<String> value = entry.getValue();	  
    	    if(key != null && !key.equals("") && value.size()>0)
    	    {
    	    	ret.setHeader(key, value.get(0));  	    	
    	    }
        }    
    }
    
    /**
     * Copies every entry whose key is not empty. The map must hold no null key, because key.equals
     * would then throw.
     */
    public static void fillResponse(HTTPResponse ret,Map<String, String> map)
    {    	
    	Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
    	while(it.hasNext())
    	{
    		Map.Entry<String, String> entry = it.next();
    		String key = entry.getKey();
    		String value = entry.getValue();
    		
    		if(!key.equals(""))
    			ret.setHeader(key, value);
    	}
    }
}
