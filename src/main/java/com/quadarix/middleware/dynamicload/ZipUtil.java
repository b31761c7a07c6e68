/*
 * Unpacks a zip archive into a directory, creating directories for folder entries and copying each
 * file entry in 10 KiB chunks. The File and String overloads only open the stream and delegate.
 * Entry paths are resolved against storePath through
 * com.quadarix.middleware.utils.ZipUtil.resolveEntry.
 */
package com.quadarix.middleware.dynamicload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	public static boolean extractFile(ZipInputStream zis, String storePath)
	{
		boolean ret = false;
		try {
			File zipDir = new File(storePath);
			if(!zipDir.exists())
			{
				zipDir.mkdirs();
			}
			
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) 
			{
				if (ze.isDirectory()) 
				{
					String name = ze.getName();
					// Drops the trailing slash that directory entry names carry.
					name = name.substring(0, name.length() - 1);
					File file = com.quadarix.middleware.utils.ZipUtil.resolveEntry(storePath, name);
					file.mkdirs();
				} 
				else 
				{
					File file = com.quadarix.middleware.utils.ZipUtil.resolveEntry(storePath, ze.getName());
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[10240];
						int i;
						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						while ((i = zis.read(buffer)) != -1) 
						{
							fos.write(buffer, 0, i);
						}
						fos.flush();
					} finally {
						fos.close();
					}
				}
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}
	
	public static boolean extractFile(File zipFile, String storePath)
	{
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			return extractFile(zis,storePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean extractFile(String zipName, String storePath)
	{
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipName));
			return extractFile(zis,storePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
}
