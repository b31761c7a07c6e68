/*
 * Sends HTTP GET or POST requests through Apache HttpClient and keeps a small cookie jar between
 * requests to the same host. A caller sets the method, user agent, timeout and extra headers with
 * the setters, then calls getResponse and passes the returned HttpResponse to getStatus,
 * getContent and getSerializedHeader. getResponse parses Set-Cookie headers into Cookie objects
 * through SaveCookies and sends them back as one cookie header through AddCookies on the next
 * request. The jar is emptied whenever the target host changes. getContent reads the method field
 * again, so the method should stay the same between getResponse and getContent for one response.
 */
package com.quadarix.middleware.urlAgent.luaModule;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyHttpSession 
{
	private static final String TAG = "luaModule.EasyHttpSession";
    /**
     * Sent as User-Agent whenever user_agent still equals the empty string it starts with.
     */
    private final String defaultUa = "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
	private String url = "";
	/**
	 * Compared case-insensitively in getResponse: GET and HEAD build an HttpGet, POST builds an
	 * HttpPost, and any other value sends nothing and returns null.
	 */
	private String method = "get";
	private String version = "1.1";
	/**
	 * Written as the UTF-8 body of every POST; starts empty.
	 */
	private String post_data = "";
	/**
	 * Milliseconds, applied both as the connection timeout and as the socket read timeout of each
	 * new client.
	 */
	private int time_out = 15000;
	private String user_agent = "";
	/**
	 * Extra headers added to every request after the built-in ones; removed only by clearHeader.
	 */
	private Map<String, String> headers = null;
	/**
	 * Cookie jar holding at most one entry per name, because SaveCookies drops older entries with
	 * the same name.
	 */
	private List<Cookie> cookies = null;
	/**
	 * Host of the last requested URL; a request to a different host empties the jar, so cookies do
	 * not carry across sites.
	 */
	private String domain = "";
	
	EasyHttpSession()
	{
		headers = new HashMap<String, String>();
		cookies = new ArrayList<EasyHttpSession.Cookie>();
	}
	
	public Map<String, String> getHeaders()
	{
		return headers;
	}
	
	public void setMethod(String _method)
	{
		method = _method;
	}
	
	public void setVersion(String _version)
	{
		version = _version;
	}
	
	public void setUserAgent(String _user_agent)
	{
		user_agent = _user_agent;
	}
	
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	public void setTimeOut(int time)
	{
		time_out = time;
	}
	
	public void clearHeader()
	{
		headers.clear();
	}
	
	public void clearCookie()
	{
		cookies.clear();
	}

    /**
     * Returns null for an empty URL, for an unsupported method, or when execution throws
     * ClientProtocolException or IOException; in those cases the stack trace is printed. Each call
     * creates a new DefaultHttpClient, so only the cookie list carries over between calls.
     */
    public HttpResponse getResponse(String url) {
        HttpResponse r;

        r = null;

        if (url.equals("")) {
            return r;
        }
        
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // The host match ignores case: fetching a.com and then A.COM keeps the cookies, while
        // a.com and then b.com clears them. A URL without a host stores the empty string.
        if (!this.domain.equalsIgnoreCase(host)) 
        {
        	this.domain = host == null ? "" : host;
        	this.cookies.clear();
		}
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        // The client follows redirects itself, so the returned response is the last one in the
        // chain.
        httpParams.setParameter(
                "http.protocol.handle-redirects", true);

        HttpClientParams.setCookiePolicy(httpParams,
                CookiePolicy.RFC_2965);
        HttpConnectionParams
                .setConnectionTimeout(httpParams, time_out);
        HttpConnectionParams.setSoTimeout(httpParams, time_out);

        // HEAD is also sent as a GET request; only getContent treats HEAD differently.
        if (method.toUpperCase().equals("GET") || method.toUpperCase().equals("HEAD")) {
        	
            HttpGet httpGet = new HttpGet(url);
            if (user_agent == "") {
                httpGet.addHeader("User-Agent", defaultUa);
            } else {
                httpGet.addHeader("User-Agent", user_agent);
            }

            httpGet.addHeader("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            httpGet.addHeader("Accept-Charset", "utf-8");
            httpGet.addHeader("Accept-Encoding", "gzip");
            
            // Caller headers are added rather than replaced, so a name that matches a built-in
            // header such as Accept is sent twice.
            if (headers.size() > 0) {
                Set<Map.Entry<String, String>> set = headers.entrySet();
                Iterator<Map.Entry<String, String>> it = set
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it
                            .next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    httpGet.addHeader(key, value);
                }
            }

            // Cookies are attached last, from the jar as it stood before this response.
            AddCookies(httpGet);
            
            try {
                r = httpClient.execute(httpGet);
                if (null != r) {
                	// Only a response that arrived updates the jar; a failed request leaves it
                	// unchanged.
                	SaveCookies(r);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } else if (method.toUpperCase().equals("POST")) {
        	
            try {
                HttpPost httpPost = new HttpPost(url);
                if (user_agent == "") {
                    httpPost.addHeader("User-Agent", defaultUa);
                } else {
                    httpPost.addHeader("User-Agent", user_agent);
                }

                httpPost.addHeader("Accept", "text/html");
                httpPost.addHeader("Accept-Charset", "utf-8");
                httpPost.addHeader("Accept-Encoding", "gzip");
                
                
                if (headers.size() > 0) {
                    Set<Map.Entry<String, String>> set = headers.entrySet();
                    Iterator<Map.Entry<String, String>> it = set
                            .iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it
                                .next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        httpPost.addHeader(key, value);
                    }
                }
                
                // The body is produced when the client writes the request, so post_data is read at
                // that moment.
                ContentProducer cp = new ContentProducer() {
                    public void writeTo(OutputStream outstream)
                            throws IOException {
                        Writer writer = new OutputStreamWriter(
                                outstream, "UTF-8");
                        writer.write(post_data);
                        writer.flush();
                        writer.close();
                    }

                };

                HttpEntity entity = new EntityTemplate(cp);
                httpPost.setEntity(entity);
                
                AddCookies(httpPost);
                
                r = httpClient.execute(httpPost);
                if (null != r) 
            	{
                	SaveCookies(r);
                }
                
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return r;
    }
    
    /**
     * 600 is the value returned for a missing response. runRule in LuaEngine tests for it to tell
     * a network failure apart from an HTTP error status.
     */
    public int getStatus(HttpResponse response) throws SocketTimeoutException {
        int status;
        if (null != response) {
            status = response.getStatusLine().getStatusCode();
        } else {
            status = 600;
        }
        return status;
    }
    
    /**
     * Flattens all response headers into one JSON object string and returns the empty string for
     * null. A repeated name overwrites the earlier value, so only the last Set-Cookie value is
     * kept.
     */
    public String getSerializedHeader(HttpResponse response)
    {
        String ret = "";
        if (null != response) {
            Header[] allheader = response.getAllHeaders();
            JSONObject jobj = new JSONObject();
            for (int i = 0; i < allheader.length; i++) {
                Header h = allheader[i];
                try {
                    jobj.put(h.getName(), h.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ret = jobj.toString();
        }
        
        return ret;
    }

    /**
     * Returns the body as one string without line breaks, because readLine drops the line endings
     * and lines are appended directly; for example, a body a\nb becomes ab. Any exception,
     * including one from a null response, makes it return the literal Error.
     */
    public String getContent(HttpResponse response) 
    {
        String responseString = "";
        try {
            if (response.toString() != null && response.toString() != "") {
                StringBuilder builder = new StringBuilder();
                Header h = response.getEntity().getContentEncoding();
                String ce = "";
                if (h != null) {
                    ce = h.getValue();
                }

                InputStreamReader ir;
                // Only an exact gzip Content-Encoding is decompressed. That path reads with the
                // platform default charset, while the plain path forces UTF-8.
                if (ce != null && ce.equals("gzip")) {
                    InputStream gzinbuff = response.getEntity().getContent();
                    GZIPInputStream gzin = new GZIPInputStream(gzinbuff);
                    ir = new InputStreamReader(gzin);
                } else {
                    ir = new InputStreamReader(response
                            .getEntity().getContent(), "utf-8");
                }

                // For HEAD no body is read and the result is the marker 1, so the caller still
                // gets a non-empty string.
                if (!method.toUpperCase().equals("HEAD")) {
                    BufferedReader bufferedReader = new BufferedReader(ir);
                    String s = bufferedReader.readLine();
                    while (s != null) {
                        builder.append(s);
                        s = bufferedReader.readLine();
                    }

                    responseString = builder.toString();

                } else {
                    responseString = "1";
                }
                ir.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	try 
        	{
        		return ("Error");
            } 
        	catch (Exception e2) 
            {
        		e2.printStackTrace();
            }
        }
        return responseString;
    }

    public void close() 
    {
    	// do nothing at the moment
    }
    
    /**
     * Splits each Set-Cookie header on ';' and each item on its first '='. The first item gives
     * the name and value; later items fill expires, path, domain and version by case-insensitive
     * key. For example, sid=a=b; Path=/ gives name sid, value a=b and path /.
     */
    private void SaveCookies(HttpResponse httpResponse)
    {
    	Header [] headers = httpResponse.getHeaders("Set-Cookie");
    	if (null == headers) {
			return;
		}
    	
    	for (int i = 0; i < headers.length; i++) 
    	{
			String headerStr = headers[i].getValue();
			String [] cookie_items = headerStr.split(";");
			Cookie ck = new Cookie();
			for (int j = 0; j < cookie_items.length; j++) 
			{
				String keyPair[] = cookie_items[j].split("=", 2);
				String key = keyPair[0].trim();
				String value = "";
				if (keyPair.length > 1) {
					value = keyPair[1].trim();
				}
				
				// The first item also goes through the attribute checks below, so a cookie named
				// path would set ck.path as well.
				if (j == 0) 
				{
					ck.name = key;
					ck.value = value;
				}

				if (key.equalsIgnoreCase("expires")) {
					ck.expires = value;
				}
				else if (key.equalsIgnoreCase("path")) {
					ck.path = value;
				}
				else if (key.equalsIgnoreCase("domain")) {
					ck.domain = value;
				}
				else if (key.equalsIgnoreCase("version")) {
					ck.version = value;
				}
				
			}
			// Walking backwards lets remove(k) run without skipping entries. Older cookies with
			// the same name are dropped before the new one is appended, so the jar keeps the
			// latest value.
			for (int k = cookies.size() - 1; k >= 0; k--) {
				if (cookies.get(k).name.equals(ck.name)) {
					cookies.remove(k);
				}
			}
			cookies.add(ck);
		}
    }
    
    /**
     * Joins every stored cookie as name=value followed by a semicolon, for example a=1;b=2;, into
     * one cookie header. Nothing is added when the jar is empty, and domain, path and expiry are
     * not checked.
     */
    private void AddCookies(HttpPost request)
    {
    	if (cookies.size() > 0) 
    	{
    		StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cookies.size(); i++) 
			{
				Cookie c = cookies.get(i);
				sb.append(c.name);
				sb.append("=");
				sb.append(c.value);
				sb.append(";");
			}

			request.addHeader("cookie", sb.toString());
    	}
    }
    
    /**
     * Same joining as the HttpPost overload, for GET and HEAD requests.
     */
    private void AddCookies(HttpGet request)
    {
    	if (cookies.size() > 0) 
    	{
    		StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cookies.size(); i++) 
			{
				Cookie c = cookies.get(i);
				sb.append(c.name);
				sb.append("=");
				sb.append(c.value);
				sb.append(";");
			}

			request.addHeader("cookie", sb.toString());
    	}
    }
	
    /**
     * One parsed Set-Cookie header. Only name and value are sent back; the other fields are stored
     * but not read in this class.
     */
    public class Cookie
	{
		public String name;
		public String value;
		public String domain;
		public String path;
		public String expires;
		public String version;

		Cookie() {}
	}
}
