/*
 * Keeps parsed playlists in one process-wide map keyed by string, with every access locked on the
 * singleton instance.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.m3u8.M3u8File;

import java.util.HashMap;

public class M3u8DownloaderCache {

	private static final String TAG = "M3u8DownloaderCache";

	private static M3u8DownloaderCache ins = new M3u8DownloaderCache();
	
	public static M3u8DownloaderCache getIns(){
		return ins;
	}
	
	private static HashMap<String,M3u8File> cache = new  HashMap<String,M3u8File> ();
	
	public void clear(){
		synchronized(this){
			cache.clear();
		}
	}
	
	public void add(String url,M3u8File info){
		synchronized(this){
			// An existing entry for the key is replaced; nothing is evicted except by clear.
			cache.put(url, info);
		}
	}

	public M3u8File get(String key){
		synchronized(this){
			M3u8File info = null;
			if(cache.containsKey(key)){
				info = cache.get(key);
			}
			return info;			
		}
	}

}
