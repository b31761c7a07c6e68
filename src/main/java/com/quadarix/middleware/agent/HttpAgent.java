package com.quadarix.middleware.agent;

import android.os.Message;

import com.quadarix.middleware.agent.downloader.DownInfo;
import com.quadarix.middleware.agent.downloader.SimpleDownloaderManager;
import com.quadarix.middleware.agent.task.BufferTimerTask;
import com.quadarix.middleware.agent.task.RequestTask;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.http.HTTPRequestListener;
import com.quadarix.middleware.http.HTTPServer;
import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.util.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;

/**
 * 本地http代理: 播放器请求 http://127.0.0.1:端口/?sessionid=..&url=.. ，代理带上媒体的http头去取远端数据
 */
public class HttpAgent implements HTTPRequestListener {

	private static final String TAG = "HttpAgent";
	private static final String HOST = "127.0.0.1";

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static HttpAgent instance = new HttpAgent();

	private HTTPServer httpServer = null;
	private int port = 0;
	/**
	 * Stays "-1" until NotifyPlayStart records a session, so GetAgentAddr before any play uses
	 * sessionid=-1.
	 */
	private String sessionId = "-1";
	private HashMap<String, String> requestHeaders = null;
	private Timer bufferTimer = null;

	/**
	 * 回调接口, BufferTimerTask 每秒通过它通知下载进度(what 1028)
	 */
	public interface Callback {
		void update(Message msg);
	}

	public static HttpAgent getInstance() {
		return instance;
	}

	private HttpAgent() {
	}

	public boolean IsOpen() {
		return httpServer != null && httpServer.isOpened();
	}

	/**
	 * Each call replaces httpServer. The port actually bound is read back from the server, so the
	 * generated URLs carry the real port even when it differs from the requested one.
	 */
	public boolean Start(int port) {
		httpServer = new HTTPServer(TAG);
		if (!httpServer.open(HOST, port)) {
			MLog.e(TAG, "open fail, port=" + port);
			return false;
		}
		this.port = httpServer.getBindPort();
		httpServer.addRequestListener(this);
		return httpServer.start();
	}

	/**
	 * http地址和本地文件路径可以走代理
	 */
	public boolean isSupportUrl(String url) {
		// Any string starting with "http", which includes https, or any path that exists on disk
		// qualifies; null gives false.
		return url != null && (url.startsWith("http") || new File(url).exists());
	}

	public String generateUID(String url) {
		return "" + StringUtils.newUniqueId();
	}

	public void setRequestHeaders(HashMap<String, String> headers) {
		requestHeaders = headers;
	}

	public HashMap<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public String GetAgentAddr() {
		return getAgentAddr(sessionId);
	}

	private String getAgentAddr(String id) {
		return "http://" + HOST + ":" + port + "/?sessionid=" + id;
	}

	public String generatePlayUrl(String id, String url) {
		return getAgentAddr(id) + "&url=" + URLEncoder.encode(url);
	}

	public String generatePlayUrl(String id, String url, String ext) {
		return generatePlayUrl(id, url) + "&curExt=" + ext;
	}

	public void NotifyPlayStart(String url, String id, String ext) {
		MLog.i(TAG, "NotifyPlayStart id=" + id + ", ext=" + ext + ", url=" + url);
		sessionId = id;
		DownInfo.getNewInstance();
		// Swapping the timer under the lock keeps a concurrent start and stop from leaving two
		// timers running.
		synchronized (this) {
			if (bufferTimer != null) {
				bufferTimer.cancel();
			}
			bufferTimer = new Timer("BufferTimer");
			// The first progress task runs after one second and then repeats every second until
			// cancelled.
			bufferTimer.schedule(new BufferTimerTask(), 1000, 1000);
		}
	}

	public void NotifyPlayStop(String id) {
		MLog.i(TAG, "NotifyPlayStop id=" + id);
		synchronized (this) {
			if (bufferTimer != null) {
				bufferTimer.cancel();
				bufferTimer = null;
			}
		}
		// Runs after the timer is cancelled, so no further progress task is scheduled for the
		// stopped session.
		DownInfo.getCurInstance().setStop(true);
		SimpleDownloaderManager.stopAll();
	}

	@Override
	public void httpRequestRecieved(HTTPRequest req) {
		new RequestTask().Process(req);
	}
}
