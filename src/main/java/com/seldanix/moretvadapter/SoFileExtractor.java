/*
 * Copies the bundled libluajava_moretv.so asset into a library folder and marks it executable,
 * once per installed app build. A marker file records each finished copy. Its name embeds the
 * package version code and last update time, so an upgrade or reinstall changes the name and
 * forces a fresh copy.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoFileExtractor {
	private static final String TAG = "SoFileExtractor";
	/**
	 * Copies when either the marker or the library file is missing. The marker is created only
	 * after the whole asset is written, so a copy cut short by an exception is redone on the next
	 * call.
	 */
	static void ensureSoLibraryFile(Context ctx, String library_folder) {
		String so_path = library_folder + "/libluajava_moretv.so";
		String time_stamp_file_name = getTimeStampFileName(ctx, so_path);
		if (!DiskIOUtils.isFileExist(time_stamp_file_name) || !DiskIOUtils.isFileExist(so_path)) {
			AssetManager asset_manager = ctx.getAssets();
			InputStream is = null;
			FileOutputStream fos = null;
			File file = null;
			try {
				DiskIOUtils.createDir(library_folder);

				file = new File(so_path);
				fos = new FileOutputStream(file);
				is = asset_manager.open("libluajava_moretv.so");
				boolean end = false;
				// Each 4 KB buffer is filled completely before it is written. The last buffer
				// holds whatever remains when read returns -1, possibly zero bytes.
				while (!end) {
					byte[] buffer = new byte[1024 * 4];
					int byteCount = 0;
					while (byteCount < buffer.length) {
						int readCount = is.read(buffer, byteCount, buffer.length-byteCount);
						if (readCount == -1) {
							end = true;
							break;
						} else {
							byteCount += readCount;
						}
					}
					fos.write(buffer, 0, byteCount);
				}
				new File(time_stamp_file_name).createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "ensureLocalDexFile: IO error ");
			} catch (Exception e) {
				Log.e(TAG, "ensureLocalDexFile: lang error ");
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "ensureLocalDexFile: IO error when close output stream");
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "ensureLocalDexFile: IO error when close input stream");
					}
				}
			}
			
			file.setExecutable(true, false);
		}
	}
	
	/**
	 * Builds path-time-versionCode-lastUpdateTime; for example, version code 12 and update time
	 * 500 give lib.so-time-12-500. If package info is unavailable, only the prefix is returned,
	 * and that name does not change across upgrades.
	 */
	private static String getTimeStampFileName(Context ctx, String file_full_path) {
		String TIMESTAMP_PREFIX = file_full_path + "-time-";
		PackageManager pm = ctx.getPackageManager();
		PackageInfo packageInfo;
		
		try {
			packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			if (packageInfo == null) {
				return TIMESTAMP_PREFIX;
			}
		} catch (NameNotFoundException e) {
			return TIMESTAMP_PREFIX;
		}
		
		TIMESTAMP_PREFIX += packageInfo.versionCode + "-" + packageInfo.lastUpdateTime;
		return TIMESTAMP_PREFIX;
	}
}
