/*
 * Contract for a URL parser backend: setup with a Context, then parsing.
 */
package com.quadarix.middleware.urlparser;

import android.content.Context;

import com.quadarix.middleware.IParseResult;

public interface IUrlParserAdapter {	
	 void init(Context context);
	 
	 IParseResult Parser(String url, int curTimestamp);
}
