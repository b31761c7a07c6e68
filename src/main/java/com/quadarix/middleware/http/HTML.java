/*
 * Holds the content-type header value used for HTML responses encoded as UTF-8.
 */
package com.quadarix.middleware.http;

public class HTML
{
	////////////////////////////////////////////////
	//   Content Type
	////////////////////////////////////////////////

	public static final String CONTENT_TYPE = "text/html; charset=\"utf-8\"";
}
