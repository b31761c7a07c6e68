// Replaces the maker's helper library cn.seldanix.process_utils, which no registry serves: only what the adapters call.
package cn.seldanix.process_utils;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownload {
	public interface StatusCallback {
		void onProgress(double percentage);
		void onDone();
		void onError(int error_code);
	}

	public HttpDownload(final String url, final String savePath, final StatusCallback callback, Handler handler) {
		handler.post(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					int code = conn.getResponseCode();
					if (code != 200) {
						conn.disconnect();
						callback.onError(code);
						return;
					}
					long length = conn.getContentLengthLong();
					long done = 0;
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(savePath);
					byte[] buffer = new byte[8192];
					for (int n; (n = is.read(buffer)) != -1; ) {
						fos.write(buffer, 0, n);
						done += n;
						if (length > 0) {
							callback.onProgress(done * 100.0 / length);
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
				} catch (Exception e) {
					callback.onError(-1);
					return;
				}
				callback.onDone();
			}
		});
	}
}
