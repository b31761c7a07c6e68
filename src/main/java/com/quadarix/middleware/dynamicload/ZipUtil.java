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
					name = name.substring(0, name.length() - 1);
					File file = resolveEntry(storePath, name);
					file.mkdirs();
				} 
				else 
				{
					File file = resolveEntry(storePath, ze.getName());
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[10240];
						int i;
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
	
	/**
	 * Throws for names such as "../x" whose canonical path leaves storePath.
	 */
	private static File resolveEntry(String storePath, String name) throws IOException
	{
		String basePath = new File(storePath).getCanonicalPath();
		File file = new File(storePath + File.separator + name);
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
		{
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return file;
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
