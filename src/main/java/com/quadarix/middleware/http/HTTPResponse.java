/*
 * Builds one HTTP/1.1 answer for HTTPRequest.post: a status code that defaults to 200, an ordered
 * header list and a body. Headers are matched by name regardless of case. setHeader replaces the
 * first match in place and keeps its position, while addHeader always appends, so a name can occur
 * more than once. The body is the stream when one is set, else the UTF-8 bytes of the string
 * content, which start empty.
 */
package com.quadarix.middleware.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Status, headers and body of an answer. The body is either a string content or an input
 * stream; HTTPRequest.post writes it.
 */
public class HTTPResponse
{
	private int statusCode = 200;
	private Vector<HTTPHeader> headers = new Vector<HTTPHeader>();
	private byte[] content = new byte[0];
	private InputStream contentInput = null;

	public void clearHeaders()
	{
		headers.clear();
	}

	private String getHeaderValue(String name)
	{
		for (HTTPHeader header : headers) {
			if (header.getName().equalsIgnoreCase(name))
				return header.getValue();
		}
		return null;
	}

	public void setHeader(String name, String value)
	{
		for (int n = 0; n < headers.size(); n++) {
			if (headers.get(n).getName().equalsIgnoreCase(name)) {
				// The stored header takes the caller's spelling of the name, e.g. "content-type"
				// replaces "Content-Type".
				headers.set(n, new HTTPHeader(name, value));
				return;
			}
		}
		addHeader(name, value);
	}

	public void addHeader(String name, String value)
	{
		headers.add(new HTTPHeader(name, value));
	}

	public void setServer(String value)
	{
		setHeader("Server", value);
	}

	public void setContentType(String value)
	{
		setHeader("Content-Type", value);
	}

	public void setConnection(String value)
	{
		setHeader("Connection", value);
	}

	/**
	 * With the flag set, Content-Length is the UTF-8 byte count, not the character count; "é"
	 * gives 2.
	 */
	public void setContent(String value, boolean updateWithContentLength)
	{
		try {
			content = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Debug.warning(e);
		}
		if (updateWithContentLength)
			setHeader("Content-Length", "" + content.length);
	}

	public void setContentInputStream(InputStream in)
	{
		contentInput = in;
	}

	/**
	 * The stream set by setContentInputStream, else the string content as a stream.
	 */
	public InputStream getContentInputStream()
	{
		// Each call without a stream builds a new ByteArrayInputStream, so the string content is
		// read from its start every time.
		return (contentInput != null) ? contentInput : new ByteArrayInputStream(content);
	}

	public void setStatusCode(int code)
	{
		statusCode = code;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isChunked()
	{
		String value = getHeaderValue("Transfer-Encoding");
		// Only the whole value "chunked" in any case counts; "gzip, chunked" returns false.
		return value != null && value.equalsIgnoreCase("chunked");
	}

	/**
	 * Status line and header lines, ended by the empty line.
	 */
	public String getHeaderString()
	{
		StringBuffer sb = new StringBuffer();
		// For example, status 206 gives "HTTP/1.1 206 Partial Content".
		sb.append("HTTP/1.1 " + statusCode + " " + getReasonPhrase(statusCode) + "\r\n");
		for (HTTPHeader header : headers)
			sb.append(header.getName() + ": " + header.getValue() + "\r\n");
		sb.append("\r\n");
		return sb.toString();
	}

	private static String getReasonPhrase(int code)
	{
		switch (code) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 302: return "Found";
		case 404: return "Not Found";
		}
		// Codes other than the four listed get an empty reason, e.g. "HTTP/1.1 500 " with a
		// trailing space.
		return "";
	}
}
