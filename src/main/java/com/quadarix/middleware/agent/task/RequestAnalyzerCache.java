/*
 * Keeps up to ten URL-to-type results from RequestAnalyzer's network probes in one static map
 * shared by every instance, and returns -1 for URLs not stored.
 */
package com.quadarix.middleware.agent.task;

import com.quadarix.middleware.log.MLog;

import java.util.HashMap;
import java.util.Iterator;

public class RequestAnalyzerCache {

	private static final String TAG = "RequestAnalyzerCache";
	
	final private int MAX_SIZE=10;
	private static RequestAnalyzerCache instance=new RequestAnalyzerCache();
	
	public RequestAnalyzerCache(){
		
	}
	
	public static RequestAnalyzerCache getIns(){
		return instance;
	}
	
	private static HashMap<String,Integer> cache=new HashMap<String,Integer>();
	
	public void clear(){
		cache.clear();
	}
	
	public void add(String url ,int info){
		
		// At capacity, one key is dropped before inserting: whichever the HashMap iterator yields
		// first, which is not tied to insertion order. This also happens when url is already
		// present.
		if(cache.size()>=MAX_SIZE){
			//delete first
			Iterator<String> keys=cache.keySet().iterator();
			String key=keys.next();
			cache.remove(key);		
		}
		
		cache.put(url, info);
		
		MLog.i(TAG, "add=> "+url+":"+info+", total size:"+cache.size());
	}
	
	public int get(String url){
		
		int info=-1;
		if(cache.containsKey(url)){
			info=cache.get(url);
		}
		
		MLog.i(TAG, "get=> "+url+":"+info);

		return info;
	}
	
}
