/*
 * Chooses the bridge implementation. DynamicLoadClass is asked for JavaScriptCoreImp by class
 * name, and the copy compiled into this library is used when that lookup yields null. init must
 * run before getJavaScriptObject, which otherwise returns null.
 */
package com.quadarix.middleware;

import android.content.Context;

import com.quadarix.middleware.dynamicload.DynamicLoadClass;
import com.quadarix.middleware.imps.JavaScriptCoreImp;
import com.quadarix.middleware.interfaces.IInerJavaScriptCore;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

/**
 * The host's entry: takes the bridge from the dynamically loaded jar, else the built-in one.
 */
public class JavaScripCore {
	private IInerJavaScriptCore mJavaScriptCore = null;

	public void init(Context context, UtilsImp utils, MediaPlayerImp player) {
		mJavaScriptCore = new DynamicLoadClass<IInerJavaScriptCore>().load(context,
				"com.quadarix.middleware.imps.JavaScriptCoreImp");
		// A null from the loader, whatever its cause, falls back to the built-in class, so
		// mJavaScriptCore is non-null when init is called on it.
		if (mJavaScriptCore == null) {
			mJavaScriptCore = new JavaScriptCoreImp();
		}
		mJavaScriptCore.init(context, utils, player);
	}

	public Object getJavaScriptObject() {
		return mJavaScriptCore;
	}
}
