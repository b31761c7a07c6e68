package com.quadarix.middleware.http;

import com.quadarix.middleware.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * One request read from an accepted socket: request line and headers. post writes the answer
 * back on the same socket.
 */
public class HTTPRequest
{
	private Socket socket;
	private String uri = "";
	private Vector<HTTPHeader> headers = new Vector<HTTPHeader>();

	public HTTPRequest(Socket socket)
	{
		this.socket = socket;
	}

	/**
	 * Reads the request line and the headers up to the empty line. False when the line is missing.
	 */
	public boolean read()
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = reader.readLine();
			if (line == null)
				return false;
			String[] parts = line.split(" ");
			if (parts.length < 2)
				return false;
			uri = parts[1];
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.add(new HTTPHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
			}
		} catch (IOException e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}

	/**
	 * The value of name in the query, still URL-encoded; "" when absent.
	 */
	public String getParameterValue(String name)
	{
		int q = uri.indexOf('?');
		if (q < 0)
			return "";
		for (String param : uri.substring(q + 1).split("&")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).equals(name))
				return param.substring(eq + 1);
		}
		return "";
	}

	public int getNHeaders()
	{
		return headers.size();
	}

	public HTTPHeader getHeader(int n)
	{
		return headers.get(n);
	}

	private String getHeaderValue(String name)
	{
		for (HTTPHeader header : headers) {
			if (header.getName().equalsIgnoreCase(name))
				return header.getValue();
		}
		return "";
	}

	public boolean hasHeader(String name)
	{
		for (HTTPHeader header : headers) {
			if (header.getName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * N of "Range: bytes=N-", -1 when there is no number.
	 */
	public long getContentRangeFirstPosition()
	{
		String range = getHeaderValue("Range");
		int dash = range.indexOf('-');
		return StringUtils.StringToLong(range.substring(range.indexOf('=') + 1, dash < 0 ? range.length() : dash));
	}

	/**
	 * Writes status line, headers and body: the body stream is read from offset 0 until it returns
	 * -1, and sent in chunks when the response carries Transfer-Encoding: chunked.
	 */
	public boolean post(HTTPResponse httpRes)
	{
		try {
			OutputStream out = socket.getOutputStream();
			out.write(httpRes.getHeaderString().getBytes("ISO-8859-1"));
			boolean chunked = httpRes.isChunked();
			InputStream in = httpRes.getContentInputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf, 0, buf.length)) != -1) {
				if (n == 0)
					continue;
				if (chunked)
					out.write((Integer.toHexString(n) + "\r\n").getBytes("ISO-8859-1"));
				out.write(buf, 0, n);
				if (chunked)
					out.write("\r\n".getBytes("ISO-8859-1"));
			}
			if (chunked)
				out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
		} catch (IOException e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}
}
