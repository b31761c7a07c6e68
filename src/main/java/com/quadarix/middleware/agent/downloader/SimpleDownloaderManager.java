/*
 * Process-wide list of active downloaders shared across threads, with every access locked on the
 * list. stopAll calls stop on each registered downloader and then empties the list, so downloaders
 * added afterwards are not affected.
 */
package com.quadarix.middleware.agent.downloader;

import java.util.ArrayList;

/**
 * 正在输出数据的下载器, 停止播放时一起停止
 */
public class SimpleDownloaderManager {

	private static final ArrayList<SimpleDownloader> downloaders = new ArrayList<SimpleDownloader>();

	public static void add(SimpleDownloader downloader) {
		synchronized (downloaders) {
			downloaders.add(downloader);
		}
	}

	/**
	 * Removing a downloader that is not registered leaves the list unchanged.
	 */
	public static void del(SimpleDownloader downloader) {
		synchronized (downloaders) {
			downloaders.remove(downloader);
		}
	}

	public static void stopAll() {
		synchronized (downloaders) {
			for (SimpleDownloader downloader : downloaders) {
				downloader.stop();
			}
			downloaders.clear();
		}
	}
}
