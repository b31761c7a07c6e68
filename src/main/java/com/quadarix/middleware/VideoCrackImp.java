/*
 * Each parse runs on its own new thread and answers through the callback on that thread, never on
 * the caller's. A MemoryCache entry looked up with the current time is returned at once with
 * result 0. Otherwise UrlParser parses the URL, and only status-0 results are added to the cache.
 * init must come before update and parser, because they rely on the updater and the parser it sets
 * up.
 */
package com.quadarix.middleware;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.updater.UpdaterImp;
import com.quadarix.middleware.urlparser.UrlParser;
import com.quadarix.middleware.utils.MemoryCache;

/**
 * Parses page URLs on a background thread, answering from MemoryCache when it still holds the
 * url, and updates the Lua scripts.
 */
public class VideoCrackImp implements IVideoCrack {
	private static final String TAG = "VideoCrackImp";
	IParseCallback mCallback = null;
	IUpdater mUpdater = null;

	@Override
	public void init(Context context) {
		UrlParser.getInstance().init(context);
		mUpdater = new UpdaterImp();
		mUpdater.init(context);
	}

	@Override
	public void update() {
		// The check, download and install steps run off the caller's thread; install only happens
		// when both earlier steps return true.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mUpdater.check() && mUpdater.download()) {
					mUpdater.install();
				}
			}
		}).start();
	}

	@Override
	public void setCallback(IParseCallback callback) {
		mCallback = callback;
	}

	@Override
	public void parser(String url, long type) {
		// The type argument is not passed on; the callback stored by setCallback receives the
		// result.
		parser(url, mCallback);
	}

	@Override
	public void parser(final String url, final IParseCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				MediaInfo mf = (MediaInfo) MemoryCache.getInstance().getCache(url, now);
				if (mf != null) {
					Log.i(TAG, "parser from cache: " + url);
					callback.onParseEvent(0, mf, 0);
					return;
				}
				// The parser gets the current time in whole seconds since the epoch, narrowed to
				// int.
				IParseResult result = UrlParser.getInstance().parser(url, (int) (now / 1000));
				if (result.getParserStatus() == 0) {
					MemoryCache.getInstance().addCache(url, result.getMediaInfo(), now);
				}
				callback.onParseEvent(result.getParserStatus(), result.getMediaInfo(), result.getErrCode());
			}
		}).start();
	}
}
