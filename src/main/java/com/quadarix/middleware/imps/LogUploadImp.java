/*
 * Queues log lines in a static linked list and uploads them one at a time, by HTTP GET, from a
 * single background LogThread. uploadLog builds the line from the type, the text and a timestamp.
 * addLog appends it under the ReentrantLock, then either starts the thread when none is alive or
 * wakes it. The thread waits while the list is empty, removes the head and sends it URL-encoded as
 * the log parameter. close clears bRunning and wakes the thread so its loop ends.
 */
package com.quadarix.middleware.imps;

import android.util.Log;

import com.quadarix.middleware.interfaces.forjs.ILogUpload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public  final class LogUploadImp implements ILogUpload{
	private static String TAG="LogUpload";
	private static LinkedList<String> logList=new LinkedList<String>();
	private static ReentrantLock lock = new ReentrantLock();
	private static  LogThread logThread=null;
	private static volatile boolean bRunning=false;
	private static  String  LOG_URL="http://log.vendor.example/uploadlog/?";
    public void close(){
    	bRunning=false;
    	if(logThread==null){
    		return;
    	}
    	synchronized (logThread) {
    		logThread.notify();
		}
    }
	/**
	 * 把日志加入上传队列，必要时开启log上传线程
	 * 
	 * @param logString
	 */
	@Override
	public void uploadLog(String logType,String logString) {
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	    Date curDate = new Date(System.currentTimeMillis());
	    String currentTime = formatter.format(curDate);
	    // The result has the form "type-text-yyyyMMddHHmmss". A null type or text becomes "null"
	    // in the string.
	    String logContent =new StringBuilder(String.valueOf(logType)).append("-").append(logString).append("-").append(currentTime).toString();		
		addLog(logContent);
	}

	private void addLog(final String log) {
		lock.lock();
		try {
			logList.addLast(log);
		} finally{
			  lock.unlock();  
		}
		
		synchronized (LogThread.class) {
			// Setting the flag again before any start lets a thread started after close() run its
			// loop.
			bRunning=true;
			if(logThread==null || !logThread.isAlive()){
				// A finished Thread cannot be started again, so the cached instance is cleared and
				// getInstance builds a new one.
				LogThread.logThread=null;
				logThread=LogThread.getInstance();
				logThread.start();
			}
			else {
				// notify needs the thread object's monitor, which is the one run() waits on
				// through synchronized(this).
				synchronized (logThread) {
					logThread.notify();
				}
			}
		}
		
	}	

	public static class LogThread extends Thread{
		public static LogThread logThread = null;
		public synchronized static LogThread getInstance() {
			if(logThread==null){
				logThread= new LogThread();
			}
			return logThread;
		}	
		  @Override
		  public void run() {
			while(bRunning){
				synchronized (this) {
					if(logList.isEmpty())
					{
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				//可能是通过close来唤醒
				if(bRunning)
				{				
					 String s;
					 lock.lock();  // 取出锁  
					  try {
						  s = logList.removeFirst();
					} finally{
						  lock.unlock();  
					}
					 uplog(s);
				}
			}
		}
		  private void uplog(String s){
				HttpClient httpClient = new DefaultHttpClient();
				// The connection attempt times out after 5000 ms. The response is never read.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),5000);
				String uploadUrl=null;
				try {
					String encodedLog = URLEncoder.encode(s, "utf-8");
					uploadUrl = new StringBuilder(LOG_URL).append("log=").append(encodedLog).toString();
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				if(uploadUrl==null)
				{
					Log.i(TAG,"uploadUrl == null");
					return;
				}
				HttpGet httpGet = new HttpGet(uploadUrl);  
				try {
					httpClient.execute(httpGet);
				} catch (Exception e) {
					Log.i(TAG, "uplog fail:"+s);
				}
				finally{
					// httpGet is always non-null here. abort releases the connection whether the
					// request succeeded or threw.
					if(httpGet!=null)
						httpGet.abort();
				}		
		  }
	}
}
