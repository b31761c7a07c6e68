/*
 * Holds a single, lazily created instance that tries URL parsers in a fixed order, LocalParser and
 * then CloundParser. init passes the Context to each parser only once, guarded by bInit. parser
 * returns the first result whose status is 0, and otherwise the first result it received.
 */
package com.quadarix.middleware.urlparser;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.urlparser.cloundparser.CloundParser;
import com.quadarix.middleware.urlparser.localparser.LocalParser;

import java.util.ArrayList;
import java.util.Iterator;

public class UrlParser {
	private static UrlParser instance = null;
	public final static String TAG = "UrlParser";
	ArrayList<IUrlParserAdapter> parserList = new ArrayList<IUrlParserAdapter>();
	
	boolean bInit = false;
	private UrlParser(){
		
	};
	
	public static UrlParser getInstance(){
		if(instance == null){
			instance = new UrlParser();
			
			instance.parserList.add(new LocalParser());
			instance.parserList.add(new CloundParser());
		}
		
		return instance;		
	}
	
	public void init(Context context)
	{
		if (!bInit) {
			Iterator<IUrlParserAdapter> ite = parserList.iterator();
			while (ite.hasNext()) {
				IUrlParserAdapter p = ite.next();
				p.init(context);
			}
			
			bInit = true;
		}
	}
	
	public IParseResult parser(String url, int curTimestamp){
		IParseResult returnResult = null;
		Iterator<IUrlParserAdapter> ite = parserList.iterator();
		while (ite.hasNext()) {
			IUrlParserAdapter p = ite.next();
			IParseResult result = p.Parser(url, curTimestamp);
			// Status 0 means success and ends the search, and each adapter must return a non-null
			// result. If both parsers fail, the local parser's result is returned; an empty list
			// gives null.
			if(result.getParserStatus() == 0){
				Log.i(TAG,"parser result : ==============" + result.getParserStatus());
				return result;
			}else{
				if(returnResult == null){
					returnResult = result;
				}
			}
		}
		
		return returnResult;
	};
}
