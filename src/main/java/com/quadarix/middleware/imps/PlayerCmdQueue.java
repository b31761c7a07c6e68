/*
 * Serialises player commands onto one worker thread fed by a queue of {what, obj} pairs, so a play
 * queued after a parse runs only once that parse is done. For command 1 the worker starts a parse,
 * then waits on the "PARSER_SYNC" monitor for up to 60 seconds until parserUrl becomes non-null.
 * After that it either sets the play URL or reports error -1. unInit sets the destroy flag, wakes
 * a waiting parse and queues a dummy message so a blocked take returns and the loop ends.
 */
package com.quadarix.middleware.imps;

import android.util.Log;

import com.quadarix.middleware.IVideoCrack;
import com.quadarix.middleware.beans.HotPointInfo;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.beans.UrlInfo;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the player's commands in order on one worker thread: 1 parse and set the url, 2 play,
 * 4 pause, 5 resume, 8 seek.
 */
class PlayerCmdQueue {
	private static final String TAG = "PlayerCmdQueue";
	private static final long PARSE_TIMEOUT = 60000;
	private static final int ERR_PARSE = -1;

	/**
	 * volatile because unInit writes it on the caller's thread while the worker reads it.
	 */
	volatile boolean mIsDestroy = false;
	BaseMoreTVPlayerImp mPlayer = null;
	String parserUrl = null;
	private IVideoCrack mVideoCrack = null;
	private final LinkedBlockingQueue<Object[]> mMessages = new LinkedBlockingQueue<Object[]>();

	void init(BaseMoreTVPlayerImp player, IVideoCrack videoCrack) {
		mPlayer = player;
		mVideoCrack = videoCrack;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!mIsDestroy) {
						Object[] msg = mMessages.take();
						if (!mIsDestroy) {
							// Messages taken after unInit are dropped instead of handled.
							handleMessage((Integer) msg[0], msg[1]);
						}
					}
				} catch (InterruptedException e) {
					Log.i(TAG, "worker interrupted");
				}
			}
		}, TAG).start();
	}

	void addMessage(int what, Object obj) {
		mMessages.add(new Object[] { what, obj });
	}

	void unInit() {
		mIsDestroy = true;
		// String literals are interned, so every "PARSER_SYNC" here is one shared monitor object;
		// notifyAll wakes a parse wait in progress.
		synchronized ("PARSER_SYNC") {
			"PARSER_SYNC".notifyAll();
		}
		// This extra message only unblocks take; the loop then sees the flag and exits.
		mMessages.add(new Object[] { 0, null });
	}

	private void handleMessage(int what, Object obj) throws InterruptedException {
		Log.i(TAG, "handleMessage: " + what);
		switch (what) {
		case 1:
			synchronized ("PARSER_SYNC") {
				parserUrl = null;
				mVideoCrack.parser((String) obj, new PlayerCmdQueueParseCallback(this));
				long end = System.currentTimeMillis() + PARSE_TIMEOUT;
				// The loop rechecks the URL, the flag and the deadline after each wake.
				// Math.max(1, ...) keeps the wait argument positive, because wait(0) would block
				// with no timeout once the remaining time reaches 0.
				while (parserUrl == null && !mIsDestroy && System.currentTimeMillis() < end) {
					"PARSER_SYNC".wait(Math.max(1, end - System.currentTimeMillis()));
				}
			}
			if (mIsDestroy) {
				return;
			}
			// A timeout leaves parserUrl null. Null, "" and "unKnownUrl" all report ERR_PARSE
			// instead of setting a URL.
			if (parserUrl == null || parserUrl.equals("") || parserUrl.equals("unKnownUrl")) {
				mPlayer.onPlayError(ERR_PARSE);
			} else {
				mPlayer.innerSetPlayUrl(parserUrl);
			}
			break;
		case 2:
			mPlayer.innerPlay();
			break;
		case 4:
			mPlayer.innerPause();
			break;
		case 5:
			mPlayer.innerResume();
			break;
		case 8:
			// obj must be an Integer. A ClassCastException here ends the worker thread, because
			// only InterruptedException is caught.
			mPlayer.innerSetSeekTime((Integer) obj);
			break;
		default:
			break;
		}
	}

	/**
	 * A media with no hot point list changes nothing; points of any other type are skipped.
	 */
	void setHeadTailPoint(MediaInfo mf) {
		if (mf.gethInfos() == null) {
			return;
		}
		for (HotPointInfo point : mf.gethInfos()) {
			if ("head".equals(point.getType())) {
				mPlayer.setHeadPoint(point.getTime() * 1000L);
			} else if ("tail".equals(point.getType())) {
				mPlayer.setTailPoint(point.getTime());
			}
		}
	}

	/** The host player takes no headers: a media that has headers is played through the agent. */
	void checkHeaders(MediaInfo mf) {
		// getmInfo() must return non-null here; any header at all switches the media to agent
		// playback.
		if (!mf.getmInfo().getHeader().isEmpty()) {
			mf.getmInfo().setUseAgent(true);
		}
	}

	void setBitTypesInPlayer(ArrayList<UrlInfo> list) {
		mPlayer.setBitTypeList(list);
	}
}
