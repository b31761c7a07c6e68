/*
 * Loads a class of the given name from a downloaded jar and instantiates it, while a background
 * thread checks for a newer jar. State lives in the javascriptcore SharedPreferences: basePath for
 * downloads, curFile for the jar path with "-1" meaning none, and curVer for the installed
 * version. load uses whichever jar curFile names now, then starts the update, which on success
 * rewrites curVer and curFile. A new jar therefore takes effect only on a later load.
 */
package com.quadarix.middleware.dynamicload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;

public class DynamicLoadClass<T> {
	public static final String TAG = "DynamicLoadClass";
	Context 		mContext;
	
	/**
	 * The version-description endpoint can be overridden with the dynamicload.server system
	 * property.
	 */
	private static final String CLASS_SERVER_URL = System.getProperty("dynamicload.server", "http://192.168.1.101/version.json");
	
	@SuppressWarnings("unchecked")
	public T load(Context context, String className){
		Log.i(TAG,"======== load :" + className);
		mContext = context;
		T result = null;
		SharedPreferences sp = mContext.getSharedPreferences("javascriptcore", Context.MODE_PRIVATE);
		
		//获取路径
		String basePath = sp.getString("basePath","");
		// On first use, basePath is set to dynamicfiles/ under the app's files directory and
		// saved.
		if(basePath.equals(""))
		{
			basePath = context.getFilesDir().getPath() + File.separator + "dynamicfiles/";
			Log.i(TAG,"======== basePath is :" + basePath);
			File baseDir = new File(basePath);
			if(!baseDir.exists())
			{
				baseDir.mkdirs();
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("basePath", basePath);
			editor.commit();
		}
		
		//获取目标文件
		String curfile = sp.getString("curFile","-1");
		Log.i(TAG,"======== curfile is :" + curfile);
		if(!curfile.equals("-1"))
		{
			String fileName = curfile;
			Log.i(TAG,"======== fileName set : "+fileName);
			File dexFile = new File(fileName);
			//如果文件不存在
			if(!dexFile.exists())
			{
				// A jar that has vanished resets curFile to "-1". This early return also skips the
				// update check on this call.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("curFile", "-1");
				editor.commit();
				return null;
			}
				
			String 			dexPath = dexFile.getAbsolutePath();
			String 			dexExtractPath = dexFile.getParent();
			Log.i(TAG,"======== dexPath : "+dexFile.getAbsolutePath()+", optimizedDirectory : "+dexExtractPath);
			
			// The jar's own directory serves as the optimized-output directory, and the app's
			// class loader is the parent.
			DexClassLoader 	cl = new DexClassLoader(dexPath, dexExtractPath, null, context.getClassLoader());
			Class<?> libProviderClazz=null;
			try {
				libProviderClazz = cl.loadClass(className);
				try {
					// newInstance needs an accessible no-argument constructor. Any failure is
					// printed and null is returned, but the update check still runs.
					result = (T) libProviderClazz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		//检查升级
		String curVer = sp.getString("curVer","-1");
		update(context, basePath, curVer);
		return result;
	}
	
	private void update(final Context context, final String zipStorePath, final String curVer)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Updater updater = new Updater();
				Updater.UpdateInfo updateInfo = updater.update(CLASS_SERVER_URL, context, zipStorePath, curVer);
				if(updateInfo != null)
				{
					// The thread reads mContext, set earlier in load, rather than the context
					// parameter.
					SharedPreferences sp = mContext.getSharedPreferences("javascriptcore", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("curVer", updateInfo.ver);
					// curFile points at dynamic_javascriptcore_out.jar at the top of the extracted
					// folder, such as basePath + "3/dynamic_javascriptcore_out.jar" for version 3.
					editor.putString("curFile", updateInfo.unZipPath + "dynamic_javascriptcore_out.jar");
					editor.commit();
				}
				else
				{
					Log.i(TAG,"======== updateInfo is null");
				}
			}
		});
		thread.start();
	}

}
