/*
 * Forwards each playback call from the middleware's player interface to a proxy object through
 * reflection, once setClassProxy has supplied it. Each override looks up the proxy method with the
 * same name and matching parameter types and invokes it with the caller's arguments. Until a proxy
 * is set, calls do nothing and getters return 0. innerSetVolume then returns true, but returns
 * false when its invocation fails. Invocation errors are logged, not thrown to the caller.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.util.Log;

import cn.seldanix.process_utils.ReflectionMethodInvoker;

import com.quadarix.middleware.thirdImps.MediaPlayerImp;

public class MediaPlayerImplSeldanix extends MediaPlayerImp{

	private static final String TAG = "MediaPlayerImplSeldanix";
	/**
	 * Null until setClassProxy is called, and every override skips forwarding while it is null. It
	 * is public, so other code can also assign it directly.
	 */
	public ReflectionMethodInvoker mProxyInvoker;
	private Context mContext;
	
	public MediaPlayerImplSeldanix(Context context) {
		mContext = context;
	}

	/**
	 * Each call builds a new invoker from clazz and proxy, replacing any earlier one, so all later
	 * forwarding targets the new proxy.
	 */
	public void setClassProxy(Class<?> clazz, Object proxy) {
		mProxyInvoker = new ReflectionMethodInvoker(clazz, proxy);
	}
	
	@Override
	public void innerSetPlayUrl(String url) {
		Log.d(TAG, "moretv:innerSetPlayUrl: url=" + url);
		if (mProxyInvoker != null) {
			try {
				// The lookup uses String.class, so the proxy method must take exactly one String
				// parameter.
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerSetPlayUrl", String.class), url);
			} catch (Exception e) {
				Log.e(TAG, "innerSetPlayUrl(): invoke function error");
			}
		}
	}

	@Override
	public void innerPlay() {
		Log.d(TAG, "moretv innerplay");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerPlay"));
			} catch (Exception e) {
				Log.e(TAG, "innerPlay(): invoke function error");
			}
		}
	}
	
	@Override
	public void innerStop() {
		Log.d(TAG, "moretv innerStop");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerStop"));
			} catch (Exception e) {
				Log.e(TAG, "innerStop(): invoke function error");
			}
		}
	}
	
	@Override
	public void innerPause() {
		Log.d(TAG, "moretv innerPause");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerPause"));
			} catch (Exception e) {
				Log.e(TAG, "innerPause(): invoke function error");
			}
		}
	}

	@Override
	public void innerResume() {
		Log.d(TAG, "moretv innerResume");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerResume"));
			} catch (Exception e) {
				Log.e(TAG, "innerResume(): invoke function error");
			}
		}
	}

	@Override
	public int innerGetCurrentTime() {
		// Stays 0 when no proxy is set or the call fails, so callers can't tell a failure from
		// position zero. The Object result is cast to int: a non-Integer result throws
		// ClassCastException and a null result throws NullPointerException, and the catch absorbs
		// both.
		int ret = 0;
		if (mProxyInvoker != null) {
			try {
				ret = (int)mProxyInvoker.invoke(mProxyInvoker.getMethod("innerGetCurrentTime"));
			} catch (Exception e) {
				Log.e(TAG, "innerGetCurrentTime(): invoke function error");
			}
		}
		return ret;
	}
	
	@Override
	public int innerGetTotalTime() {
		int ret = 0;
		if (mProxyInvoker != null) {
			try {
				ret = (int)mProxyInvoker.invoke(mProxyInvoker.getMethod("innerGetTotalTime"));
			} catch (Exception e) {
				Log.e(TAG, "innerGetTotalTime(): invoke function error");
			}
		}
		return ret;
	}

	@Override
	public void innerSetSeekTime(int time) {
		Log.d(TAG, "moretv innerSetSeekTime, time=" + time);
		if (mProxyInvoker != null) {
			try {
				// int.class rather than Integer.class, so the lookup matches a primitive int
				// parameter; time is autoboxed for the invoke call.
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerSetSeekTime", int.class), time);
			} catch (Exception e) {
				Log.e(TAG, "innerSetSeekTime(): invoke function error");
			}
		}
	}

	@Override
	public int innerGetVolume() {
		int ret = 0;
		if (mProxyInvoker != null) {
			try {
				ret = (int) mProxyInvoker.invoke(mProxyInvoker.getMethod("innerGetVolume"));
			} catch (Exception e) {
				Log.e(TAG, "innerGetVolume(): invoke function error");
			}
		}
		return ret;
	}

	@Override
	public boolean innerSetVolume(int volume) {
		// Starts true, so a missing proxy reports success. Only a failed invocation sets it to
		// false, including a result that is null or not a Boolean, since that cast throws inside
		// the try.
		boolean  ret = true;
		if (mProxyInvoker != null) {
			try {
				ret = (boolean)mProxyInvoker.invoke(mProxyInvoker.getMethod("innerSetVolume", int.class), volume);
			} catch (Exception e) {
				Log.e(TAG, "innerSetVolume(): invoke function error");
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void innerSetMediaPlayerWin(int x, int y, int w, int h) {
		Log.d(TAG, "moretv innerSetMediaPlayerWin:" + x
			+","+ y +","+ w +"," + h);
		if (mProxyInvoker != null) {
			try {
				// The four bounds are passed as primitive ints in x, y, w, h order, and the proxy
				// method must declare them the same way.
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerSetMediaPlayerWin", int.class, int.class, int.class, int.class), x, y, w, h);
			} catch (Exception e) {
				Log.e(TAG, "innerSetMediaPlayerWin(): invoke function error");
			}
		}
	}

	@Override
	public void innerChangeScreenMode(int screenMode) {
		Log.d(TAG, "moretv innerChangeScreenMode:" + screenMode);
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerChangeScreenMode", int.class), screenMode);
			} catch (Exception e) {
				Log.e(TAG, "innerChangeScreenMode(): invoke function error");
			}
		}
	}

	@Override
	public void innerSkipHeadPrompt() {
		Log.d(TAG, "moretv skip video head");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerSkipHeadPrompt"));
			} catch (Exception e) {
				Log.e(TAG, "innerSkipHeadPrompt(): invoke function error");
			}
		}
	}

	@Override
	public void innerSkipTailPrompt() {
		Log.d(TAG, "moretv skip video tail");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("innerSkipTailPrompt"));
			} catch (Exception e) {
				Log.e(TAG, "innerSkipTailPrompt(): invoke function error");
			}
		}
	}
}
