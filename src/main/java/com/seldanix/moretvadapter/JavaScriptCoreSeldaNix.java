/*
 * Adapts the middleware's script core for this app. init first copies the native library into the
 * app's MoreTvLibrary folder, then runs the base setup, then starts the background library update
 * check. registerJavascript exposes the script object through a method the caller supplies.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.JavaScripCore;

import java.lang.reflect.Method;

public class JavaScriptCoreSeldaNix extends JavaScripCore {
	private static final String TAG = "JavaScriptCoreSeldaNix";
	
	/**
	 * adding_method is invoked on content_view with the script object and name as its two
	 * arguments, in that order. Any failure is logged and swallowed.
	 */
	public void registerJavascript(Object content_view, Method adding_method, String name) {
		try {
			adding_method.invoke(content_view, getJavaScriptObject(), name);
		} catch (Exception e) {
			Log.e(TAG, "registerJavascript(): invoke error");
		}
	}
	
	public void init(Context ctx, UtilsImplSeldanix utils_impl, MediaPlayerImplSeldanix mediaplayer_imp) {
		SoFileExtractor.ensureSoLibraryFile(ctx, "/data/data/" + ctx.getPackageName() + "/MoreTvLibrary/");
		super.init(ctx, utils_impl, mediaplayer_imp);
		MoreTvLibraryUpdater.autoUpdate(ctx);
	}
}
