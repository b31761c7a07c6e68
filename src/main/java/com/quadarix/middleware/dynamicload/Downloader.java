/*
 * Fetches a URL over HTTP either into a file or into a string, and returns a DownloadResult
 * recording the status code, the kind of result, and the path or text. Both forms accept only
 * status 200 and return null otherwise. Both read in 512 KiB chunks until Read reports -1. Updater
 * uses the string form for its version description and the file form for the archive.
 */
package com.quadarix.middleware.dynamicload;

import android.util.Log;

import com.quadarix.middleware.dynamicload.http.HttpDownload;
import com.quadarix.middleware.dynamicload.http.ReponseHeaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 动态下载文件
 */
public class Downloader {
	private static final String TAG = "Downloader";
	
	public static final int DOWNLOAD_TYPE_STRING = 0;
	public static final int DOWNLOAD_TYPE_FILE = 1;
	
	public DownloadResult httpGet(String url, String storePath,String storeName) throws IOException
	{
		Log.i(TAG,"======== httpGet is ："+url+";"+storePath+storeName);
		HttpDownload httpDownload = new HttpDownload();
		ReponseHeaders rep = httpDownload.Open(url);

		if (rep != null) 
		{
			int resultCode = rep.getResponseCode();
			Log.i(TAG,"======== getResponseCode is ："+resultCode);
			if (resultCode == 200) 
			{
				// The target directory is created on demand. fileName joins storePath and
				// storeName directly, so storePath must end with a separator.
				File baseDir = new File(storePath);
				if(!baseDir.exists())
				{
					baseDir.mkdirs();
				}
				
				int needRead = 512*1024;
				byte[] buffer = new byte[needRead];
				int readed = 0;
				
				File retFile = null;
				String fileName = storePath + storeName;
				retFile = new File(fileName);
				FileOutputStream fOutput = new FileOutputStream(retFile);
				try {
					// Zero-length reads are skipped, and only -1 ends the loop.
					while (readed!=-1) 
					{
						readed = httpDownload.Read(buffer, 0, needRead);
						if (readed!=-1 && readed>0) 
						{
							fOutput.write(buffer, 0, readed);
						}
					}
				} finally {
					fOutput.close();
					httpDownload.close();
				}
				
				if (retFile.exists()) 
				{
					DownloadResult result = new DownloadResult();
					result.respondCode = resultCode;
					result.resultType = DOWNLOAD_TYPE_FILE;
					result.stringResult = null;
					result.storePathResult = storePath+storeName;
					return result;
				}
			}
		}
		httpDownload.close();
		return null;
	}
	
	public DownloadResult httpGet(String url)
	{
		Log.i(TAG,"======== httpGet is ："+url);
		HttpDownload httpDownload = new HttpDownload();
		ReponseHeaders rep = httpDownload.Open(url);
		
		if (rep != null) 
		{
			int resultCode = rep.getResponseCode();
			Log.i(TAG,"======== getResponseCode is ："+resultCode);
			if (resultCode == 200) 
			{
				StringBuffer retBuffer = new StringBuffer();
				int 			needRead = 512*1024;
				byte[] 			buffer = new byte[needRead];
				int 			readed = 0;
				while (readed!=-1) 
				{
					try {
						readed = httpDownload.Read(buffer, 0, needRead);
						if (readed!=-1 && readed>0) 
						{
							// Each chunk is decoded separately with the platform default charset.
							String subContent = new String(buffer, 0, readed);
							retBuffer.append(subContent);
						}
					} catch (IOException e) {
						e.printStackTrace();
						httpDownload.close();
						return null;
					}					
				}
				httpDownload.close();
				
				DownloadResult result = new DownloadResult();
				result.respondCode = resultCode;
				result.resultType = DOWNLOAD_TYPE_STRING;
				result.stringResult = retBuffer.toString();
				result.storePathResult = null;
				return result;
			}
		}
		Log.i(TAG,"======== getResponseCode is null");
		httpDownload.close();
		return null;
	}
	
	/**
	 * Plain fields without accessors, read directly by Updater in this package. resultType holds
	 * DOWNLOAD_TYPE_STRING or DOWNLOAD_TYPE_FILE.
	 */
	public class DownloadResult{
		int respondCode;
		int resultType;
		String stringResult;
		String storePathResult;
	}
}
