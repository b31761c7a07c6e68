/*
 * Forwards each of the middleware's utility callbacks to a proxy object set through setClassProxy.
 * Each method is looked up by the same name and parameter types. Before a proxy is set, every
 * override only logs. Invocation failures are logged and dropped, never passed on to the caller.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.util.Log;

import cn.seldanix.process_utils.ReflectionMethodInvoker;

import com.quadarix.middleware.thirdImps.UtilsImp;

public class UtilsImplSeldanix extends UtilsImp{
	private static final String TAG = "UtilsImplSeldanix";
	/**
	 * Null until setClassProxy runs, and every override checks it before forwarding. It is public,
	 * so other code can also assign it directly.
	 */
	public ReflectionMethodInvoker mProxyInvoker;
	private Context mContext;
	
	public UtilsImplSeldanix(Context context) {
		mContext = context;
	}
	
	/**
	 * Calling again replaces the invoker, so later callbacks go to the new proxy.
	 */
	public void setClassProxy(Class<?> clazz, Object proxy) {
		mProxyInvoker = new ReflectionMethodInvoker(clazz, proxy);
	}
	
	@Override
	public void hideProgress() {
		Log.d(TAG, "moretv hideProgress");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("hideProgress"));
			} catch (Exception e) {
				Log.e(TAG, "hideProgress(): invoke function error");
			}
		}
	}

	@Override
	public void loadProgress(float left, float top, int type) {
		Log.d(TAG, "moretv loadProgress: "+ left +"," + top + "," + type);
		if (mProxyInvoker != null) {
			try {
				// The parameter types are primitive float, float, int, so the proxy method must
				// declare exactly those. left, top and type are autoboxed into the argument list.
				mProxyInvoker.invoke(mProxyInvoker.getMethod("loadProgress", float.class, float.class, int.class), left, top, type);
			} catch (Exception e) {
				Log.e(TAG, "loadProgress(): invoke function error");
			}
		}
	}

	@Override
	public void runJS(String script) {
		// The full script text is logged even when no proxy is set.
		Log.d(TAG, "moretv runJS: " + script);
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("runJS", String.class), script);
			} catch (Exception e) {
				Log.e(TAG, "runJS(): invoke function error");
			}
		}
	}

	@Override
	public void setKeyTone(int mode) {
		Log.d(TAG, "moretv setKeyTone");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("setKeyTone", int.class), mode);
			} catch (Exception e) {
				Log.e(TAG, "setKeyTone(): invoke function error");
			}
		}
	}

	@Override
	public void setNetWork() {
		Log.d(TAG, "moretv setNetWork");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("setNetWork"));
			} catch (Exception e) {
				Log.e(TAG, "setNetWork(): invoke function error");
			}
		}
	}

	@Override
	public void exitApp() {
		Log.d(TAG, "moretv exitApp");
		if (mProxyInvoker != null) {
			try {
				mProxyInvoker.invoke(mProxyInvoker.getMethod("exitApp"));
			} catch (Exception e) {
				Log.e(TAG, "exitApp(): invoke function error");
			}
		}
	}
}
