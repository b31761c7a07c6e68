package com.quadarix.middleware.http;

/**
 * One header line of a request or a response.
 */
public class HTTPHeader
{
	private String name;
	private String value;

	public HTTPHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
