/*
 * Keeps objects under string keys in one shared instance, each with its own time-to-live measured
 * against caller-supplied timestamps. The default of 300000 is five minutes when timestamps are
 * milliseconds.
 */
package com.quadarix.middleware.utils;

import java.util.HashMap;

public class MemoryCache {
	static final int DEFAULT_TIMEOUT = 5 * 60 * 1000;

	private static MemoryCache instance = null;

	private HashMap<String, Object> memoryCaches = new HashMap<String, Object>();

	/**
	 * Created lazily on the first call.
	 */
	public static MemoryCache getInstance() {
		if (instance == null) {
			instance = new MemoryCache();
		}

		return instance;
	}

	private MemoryCache() {

	}

	public void addCache(String key, Object object, long curTimestamp) {
		addCache(key, object, curTimestamp, DEFAULT_TIMEOUT);
	}

	public void addCache(String key, Object object, long curTimestamp,
			int timeOut) {
		// The first entry for a key wins until it expires; an add after that replaces it.
		// Entries are never removed.
		if (!memoryCaches.containsKey(key) || getCache(key, curTimestamp) == null) {
			MemoryCacheInfo mc = new MemoryCacheInfo();
			mc.cacheTime = curTimestamp;
			mc.cacheTimeOut = timeOut;
			mc.object = object;
			memoryCaches.put(key, mc);
		}
	}

	public Object getCache(String key, long curTimestamp) {
		Object object = null;
		if (memoryCaches.containsKey(key)) {
			MemoryCacheInfo mc = (MemoryCacheInfo) memoryCaches.get(key);
			// The bound is inclusive: an entry stored at 1000 with timeout 300000 is returned
			// through 301000 and null after that, though it stays in the map.
			if ((curTimestamp - mc.cacheTime) <= mc.cacheTimeOut)
				object = mc.object;
		}
		return object;
	}

	private class MemoryCacheInfo {
        Object object;
		long cacheTime;
		long cacheTimeOut;
	}
}
