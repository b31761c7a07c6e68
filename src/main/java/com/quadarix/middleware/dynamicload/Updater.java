/*
 * Performs one update round. It fetches a JSON description with ver, md5, desc and url, and stops
 * if ver matches the current version. Otherwise it downloads the zip into zipStorePath, checks its
 * MD5, unpacks it into a folder named after the version, and deletes the zip. Any failed step logs
 * and returns null. On success, the returned UpdateInfo carries the version and the unpack path
 * for DynamicLoadClass to persist.
 */
package com.quadarix.middleware.dynamicload;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import com.quadarix.middleware.utils.MD5Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级模块
 */
public class Updater {
	private static final String TAG = "Updater";
	
	public UpdateInfo update(String versionFileUrl, Context context, String zipStorePath, String curVer)
	{
		Log.i(TAG,"======== update :; "+zipStorePath+","+curVer);
		UpdateInfo updateInfo = getUpdateDescription(versionFileUrl);
		if(updateInfo == null)
		{
			Log.i(TAG,"getUpdateDescription fail, url : " + versionFileUrl);
			return null;
		}
		else
		{
			//如果版本一致，不需要升级
			if(curVer.equalsIgnoreCase(updateInfo.ver))
			{
				// The version comparison ignores case, so "V2" and "v2" count as the same.
				Log.i(TAG,"update end  :  ver is no update" + curVer);
				return null;
			}
		}
		
		// The millisecond timestamp keeps repeated downloads of one version from colliding; ver 3
		// gives 3_<millis>.zip.
		String storeName = updateInfo.ver + "_" + System.currentTimeMillis() + ".zip";
		File zipFile = download(zipStorePath, storeName, updateInfo.url);
		if(zipFile == null)
		{
			Log.i(TAG,"download fail : " + updateInfo.url);
			return null;
		}
			
		//校验md5
		if(!verifyMd5(zipFile, updateInfo.md5))
		{
			Log.i(TAG,"download fail : " + updateInfo.url);
			return null;
		}
		else
		{
			// zipStorePath is expected to end with a separator. For ver 3 and .../dynamicfiles/,
			// the target is .../dynamicfiles/3/.
			String extractDir = zipStorePath + updateInfo.ver + "/";
			if(!extractFile(zipFile, extractDir))
			{
				Log.i(TAG,"extractFile fail : " + extractDir);
				//删除源文件不关心是否删除成功
				zipFile.delete();
				return null;
			}
		}
		// The zip is removed after a successful unpack, and unZipPath repeats extractDir.
		zipFile.delete();
		updateInfo.unZipPath = zipStorePath + updateInfo.ver + "/";
		return updateInfo;
	}

	/**
	 * Filled from the description JSON. Keys absent there leave the field null, and unZipPath is
	 * set only after a successful unpack.
	 */
	public class UpdateInfo{
		String ver;
		String md5;
		String describe;
		String url;
		String name;
		String unZipPath;
	}
	
	/**
	 * 获得这次的升级信息
	 */
	private UpdateInfo getUpdateDescription(String url)
	{
		Log.i(TAG,"======== getUpdateDescription is ："+url);
		Downloader downloader = new Downloader();
		Downloader.DownloadResult ret = downloader.httpGet(url);
		if(ret != null)
		{
			if(ret.resultType == Downloader.DOWNLOAD_TYPE_STRING)
			{
				// An empty body, a non-string result or a parse failure all yield null.
				if(!ret.stringResult.equals(""))
				{
					try {
						JSONObject jsonObject = new JSONObject(ret.stringResult);
						UpdateInfo info = new UpdateInfo();
						if(jsonObject.has("ver"))
						{
							info.ver = jsonObject.getString("ver");
						}
						if(jsonObject.has("md5"))
						{
							info.md5 = jsonObject.getString("md5");
						}
						if(jsonObject.has("desc"))
						{
							info.describe = jsonObject.getString("desc");
						}
						if(jsonObject.has("url"))
						{
							info.url = jsonObject.getString("url");
						}
						return info;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * 下载文件
	 */
	private File download(String storePath, String storeName, String url)
	{
		Log.i(TAG,"======== download is :" + storePath + storeName);
		Downloader downloader = new Downloader();
		Downloader.DownloadResult ret = null;
		try {
			// An IOException is only printed, leaving ret null so that download returns null.
			ret = downloader.httpGet(url, storePath, storeName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(ret != null)
		{
			if(ret.resultType == Downloader.DOWNLOAD_TYPE_FILE)
			{
				File file = new File(ret.storePathResult);
				if(file.exists())
				{
					return file;
				}
			}
		}
		return null;
	}
	
	/**
	 * 校验md5
	 */
	private boolean verifyMd5(File zipFile, String md5)
	{
		// A missing or blank checksum fails verification rather than skipping it.
		if(md5 == null || md5.trim().length() == 0)
		{
			return false;
		}
		try {
			// Compared case-insensitively after trimming, so upper- or lower-case hex both match.
			return MD5Util.getFileMD5String(zipFile).equalsIgnoreCase(md5.trim());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 解压
	 */
	private boolean extractFile(File zipFile, String storePath)
	{
		Log.i(TAG,"======== extractFile is :" + storePath);
		return ZipUtil.extractFile(zipFile,storePath);
	}

}
