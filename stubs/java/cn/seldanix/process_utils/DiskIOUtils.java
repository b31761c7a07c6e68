// Replaces the maker's helper library cn.seldanix.process_utils, which no registry serves: only what the adapters call.
package cn.seldanix.process_utils;

import java.io.File;

public class DiskIOUtils {
	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static boolean createDir(String path) {
		return new File(path).mkdirs();
	}

	public static boolean deleteFileOrDir(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child.getPath());
			}
		}
		return file.delete();
	}
}
