/*
 * Extracts a zip file into storePath, creating the folder if needed, and checks every entry's path
 * with resolveEntry so nothing lands outside it. Any exception returns false, and files already
 * written stay.
 */
package com.quadarix.middleware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	public static boolean extractFiles(String zipName, String storePath) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipName));

			// 判断解压后存放解压文件的文件夹是否存在
			File f = new File(storePath);    
			if (!f.exists()) {
				f.mkdirs();
			}

			byte buf[] = new byte[10240];

			for (ZipEntry ze=zis.getNextEntry(); ze!=null; ze=zis.getNextEntry()) {
				if (ze.isDirectory()) {   
					// 文件夹就在目标路径中先创建   
					String name = ze.getName();
					// Drops the trailing "/" of a directory name, so "lua/" becomes "lua".
					name = name.substring(0, name.length()-1);    

					File file = resolveEntry(storePath, name);        
					// mkdirs also creates parents that have no entry of their own.
					file.mkdirs();    
				} else {
					File file = resolveEntry(storePath, ze.getName());
					// Parents are created here too, since a file entry can come before or without
					// its directory entry.
					file.getParentFile().mkdirs();
					file.createNewFile();

					FileOutputStream fos = new FileOutputStream(file);
					try {
						// read returns -1 at the end of the current entry, not of the archive.
						for (int len=-1; (len=zis.read(buf))!=-1; ) {
							fos.write(buf, 0, len);
						}

						fos.flush();
					} finally {
						fos.close();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	public static File resolveEntry(String storePath, String name) throws IOException {
		String basePath = new File(storePath + File.separator).getCanonicalPath();
		File file = new File(storePath + File.separator + name);
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The separator in prefix stops "/data/outx" from passing for base "/data/out". A name
		// like "../x" resolves outside the base and throws.
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return file;
	}
}
