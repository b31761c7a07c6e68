// Replaces the maker's helper library cn.seldanix.process_utils, which no registry serves: only what the adapters call.
package cn.seldanix.process_utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MathProxy {
	public static String getFileMd5(String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) != -1; ) {
				digest.update(buffer, 0, n);
			}
			is.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean checkMd5sum(String path, String md5) {
		String fileMd5 = getFileMd5(path);
		return fileMd5 != null && fileMd5.equalsIgnoreCase(md5);
	}
}
