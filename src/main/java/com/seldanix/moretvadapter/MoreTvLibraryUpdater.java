/*
 * Keeps a dex file and a native library in the app's MoreTvLibrary folder in step with copies on a
 * file server. Only the first autoUpdate call creates an instance. The constructor starts a
 * background looper thread and posts a single check to it, delayed 3000 ms. The check fetches an
 * .md5 file for each download URL and compares it with the local file's digest. For each mismatch
 * it downloads a temporary _new copy, verifies that copy's digest and swaps it in. If either
 * digest can't be fetched, neither file is touched.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreTvLibraryUpdater {
	private static final String TAG = "MoreTvLibraryUpdater";
	/**
	 * Set by the first autoUpdate call and never cleared, so the check is scheduled only once
	 * while the class stays loaded.
	 */
	private static MoreTvLibraryUpdater mMoreTvLibraryUpdater = null;
	
	private Context mContext = null;
	private HandlerThread mCheckUpdateThread = null;
	private Handler mCheckUpdateThreadHandler = null;
	
	private String mLibraryFolder = null;
	private String DEX_URL = "http://filedata.example/dex/seldanix_moretv.dex";
	private String SO_URL  = "http://filedata.example/dex/libluajava_moretv.so";
	
	private MoreTvLibraryUpdater(Context ctx) {
		mContext = ctx;
		mCheckUpdateThread = new HandlerThread("moretv_auto_update");
		mCheckUpdateThread.start();
		// The check runs on the new thread's looper, not the caller's thread. The same handler is
		// passed to each download.
		mCheckUpdateThreadHandler= new Handler(mCheckUpdateThread.getLooper());
		mLibraryFolder = "/data/data/" + mContext.getPackageName() + "/MoreTvLibrary/";
		mCheckUpdateThreadHandler.postDelayed(mCheckNewVersionWithServer, 3000);
	}
	
	/**
	 * Later calls keep the first context and only log.
	 */
	public static void autoUpdate(Context ctx) {
		if (mMoreTvLibraryUpdater == null) {
			mMoreTvLibraryUpdater = new MoreTvLibraryUpdater(ctx);
		} else {
			Log.i(TAG, "Already checked");
		}
	}
	
	/**
	 * Downloads to file_full_path plus "_new", so the existing file stays in place until the new
	 * copy passes its digest check. On a download error the _new file is deleted. On a digest
	 * mismatch the _new file is left where it is.
	 */
	private void downloadAndReplace(String file_url, final String md5, final String file_full_path, Handler thread_handler) {
		new HttpDownload(file_url, file_full_path + "_new", new HttpDownload.StatusCallback() {
			
			@Override
			public void onProgress(double percentage) {
				Log.i(TAG, "downloadAndReplace(): autoupdate: file downloading");
			}
			
			@Override
			public void onError(int error_code) {
				Log.i(TAG, "downloadAndReplace(): autoupdate: file download error, error_code=" + error_code);
				DiskIOUtils.deleteFileOrDir(file_full_path + "_new");
			}

			@Override
			public void onDone() {
				Log.i(TAG, "downloadAndReplace(): autoupdate: file download done");
				if (MathProxy.checkMd5sum(file_full_path + "_new", md5)) {
					File old_lib_file = new File(file_full_path);
					File new_lib_file = new File(file_full_path + "_new");
					// The old file is removed before the rename. The new copy is then made
					// executable for all users, not only the owner, and renamed to the original
					// path.
					old_lib_file.delete();
					new_lib_file.setExecutable(true, false);
					new_lib_file.renameTo(old_lib_file);
				}
			}
		}, thread_handler);
	}
	
	/**
	 * Builds the digest URL by dropping any query string and appending .md5; for example,
	 * host/a.dex?x=1 becomes host/a.dex.md5. Returns the first run of characters from 0-9, a-f or
	 * a comma in the response. Returns null if the fetch throws or nothing matches, because
	 * group() throws IllegalStateException after a failed find and the catch handles it.
	 */
	private String getMd5FromServer(String origin_download_url) {
		String md5_url = origin_download_url;
		if (md5_url.indexOf("?") > 0) {
			md5_url = md5_url.substring(0, md5_url.indexOf("?"));
		}
		
		md5_url += ".md5";
		try {
			String md5_string = HttpCommunication.getFileStringFromServer(md5_url);
			Pattern pattern = Pattern.compile("[0-9,a-f]+");
			Matcher matcher = pattern.matcher(md5_string);
			matcher.find();
			Log.i(TAG, "getMd5FromServer(): url=" + origin_download_url + " md5=" + matcher.group());
			return matcher.group();
		} catch (Exception e) {
			Log.e(TAG, "getMd5FromServer(): HttpCommunication.getFileStringFromServer failed, md5_url=" + md5_url);
			return null;
		}
	}
	
	private Runnable mCheckNewVersionWithServer = new Runnable() { 
		public void run() {
			String dex_md5 = getMd5FromServer(DEX_URL);
			String so_md5 = getMd5FromServer(SO_URL);
			if (dex_md5 == null || so_md5 == null) {
				Log.e(TAG, "mCheckNewVersionWithServer(): Failed to get md5, give up auto-update");
				return;
			}
			
			final String dex_file_full_path = mLibraryFolder + "/seldanix_moretv.dex";
			// The dex file and the library are compared and replaced independently, so one can be
			// updated while the other is not.
			if (!dex_md5.equals(MathProxy.getFileMd5(dex_file_full_path))) {
				// need update dex file
				downloadAndReplace(DEX_URL, dex_md5, dex_file_full_path, mCheckUpdateThreadHandler);
			} else {
				Log.i(TAG, "mCheckNewVersionWithServer(): dex is up to date");
			}
			
			final String so_file_full_path = mLibraryFolder + "/libluajava_moretv.so";
			if (!so_md5.equals(MathProxy.getFileMd5(so_file_full_path))) {
				// need update so file
				downloadAndReplace(SO_URL, so_md5, so_file_full_path, mCheckUpdateThreadHandler);
			} else {
				Log.i(TAG, "mCheckNewVersionWithServer(): so is up to date");
			}
		}
	};
}
