/*
 * Holds the progress of the current download under the instance lock: byte counts, percentages,
 * the request and a stop flag. A single current instance is kept in a static field. getNewInstance
 * flags the previous instance as stopped and replaces it. Streams capture the current instance
 * when they are built and stop reading once it is flagged. The callback is static and shared by
 * every instance.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.agent.http.RequestInfo;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 下载相关信息
 */
public class DownInfo {

	//下载速度
	public double downSpeed_ = -1;
	//读取速度
	public double readSpeed_ = -1;
	//缓冲百分比
	private double bufferPercent_ = -1;
	//下载百分比
	private double downPercent_ = -1;
	//下载结束标记
	public boolean isDownEnd_ = false;
	//下载大小
	private long numDown_ = 0;
	//读取大小
	private long numReaded_ = 0;
	//请求信息
	private RequestInfo requestInfo;
	//总时间大小
	private int allDuration_ = 0;
	//等待被停止标记，用于让被吧的线程早点停止读取
	private boolean stopFlag = false;
	//回调
	private static HttpAgent.Callback cb;

	/**
	 * 设置下载标记，取消下载
	 * @param flag 
	 */
	public void setStop(boolean flag){

		synchronized (this) {
			// Stream read calls check this before each chunk, and once it is true they return -1
			// instead of data.
			stopFlag = flag;
		}
	}

	/**
	 * 下载模块是否应该停止下载
	 * @return
	 */
	public boolean isStop(){
		synchronized (this) {
			return stopFlag;
		}
	}

	/**
	 * 清除当前信息
	 */
	public void Clear(){
		// Resets without taking the instance lock; because cb is static, clearing it here removes
		// the callback for every instance.
		downSpeed_ = -1;
		readSpeed_ = -1;
		bufferPercent_ = -1;
		isDownEnd_ = false;
		numDown_ = 0;
		numReaded_ = 0;
		requestInfo = null;
		cb = null;
		allDuration_ = 0;
		stopFlag = false;
	}

	/**
	 * 设置总时间大小
	 * @param duration
	 */
	public void setAllDuration(int duration){

		synchronized (this) {
			allDuration_ = duration;		
		}
	}

	/**
	 * 获取总时间大小
	 * @return
	 */
	public int getAllDuration(){
		synchronized (this) {
			return allDuration_;		
		}
	}

	/**
	 * 设置回调接口
	 * @param value
	 */
	public static void setCallback(HttpAgent.Callback value){
		// Static and not synchronized, so the value is shared by all instances, old and new.
		cb = value;
	}

	/**
	 * 获取回调接口
	 * @return
	 */
	public HttpAgent.Callback getCallback(){
		synchronized (this) {
			return cb;		
		}
	}

	/**
	 * 设置请求信息
	 * @param _requestinfo
	 */
	public void setRequestInfo(RequestInfo _requestinfo){

		synchronized (this) {
			requestInfo = _requestinfo;				
		}
	}

	/**
	 * 获取请求信息
	 * @return
	 */
	public RequestInfo getRequestInfo(){
		synchronized (this) {
			return requestInfo;				
		}
	}

	/**
	 * 设置缓冲百分比
	 * @param val
	 */
	public void setBufferPercent(double val){
		synchronized (this) {
			bufferPercent_ = val;
		}
	}

	/**
	 * 获取缓冲百分比
	 * @return
	 */
	public double getBufferPercent(){
		synchronized (this) {
			return bufferPercent_;
		}
	}

	/**
	 * 设置下载百分比
	 * @param val
	 */
	public void setDownPercent(double val){	
		synchronized (this) {
			downPercent_ = val;
		}
	}

	/**
	 * 获取下载百分比
	 * @return
	 */
	public double getDownPercent(){
		synchronized (this) {
			return downPercent_;
		}
	}

	/**
	 * 设置下载大小
	 * @param val
	 */
	public void setNumDown(long val){
		synchronized (this) {
			numDown_ = val;
		}
	}

	/**
	 * 增加下载大小
	 * @param val
	 */
	public void addNumDown(long val){
		synchronized (this) {
			// Called by stream reads with each chunk's byte count, after Open has seeded the count
			// with the start offset.
			numDown_ += val;
		}
	}

	/**
	 * 获取下载大小
	 * @return
	 */
	public long getNumDown(){
		synchronized (this) {
			return numDown_;
		}
	}

	/**
	 * 设置读取大小
	 * @param val
	 */
	public void setNumReaded(long val){

		synchronized (this) {
			numReaded_ = val;
		}
	}

	/**
	 * 获取读取大小
	 * @return
	 */
	public long getNumReaded(){
		synchronized (this) {
			return numReaded_;
		}
	}

	/**
	 * 增加读取大小
	 * @param val
	 */
	public void addNumReaded(long val){

		synchronized (this) {
			numReaded_ += val;
		}
	}

	private static ReentrantLock lock = new ReentrantLock();
	private static DownInfo instance;

	/**
	 * 新生成一个信息，并把已有的信息置为被停止状态
	 * @return
	 */
	public static synchronized DownInfo getNewInstance(){

		lock.lock();
		if(instance != null){
			// Flags the old instance so that streams still holding it stop handing out data.
			instance.setStop(true);
		}
		// The new instance starts with zero counts and stopFlag false.
		instance = new DownInfo();

		lock.unlock();
		return instance;
	}

	/**
	 * 获取当前信息
	 * @return
	 */
	public static synchronized DownInfo getCurInstance(){

		lock.lock();
		// Created lazily so callers always get a non-null instance.
		if(instance == null){
			instance = new DownInfo();
		}
		lock.unlock();
		return instance;
	}

	/**
	 * 构造函数
	 */
	private DownInfo(){
	}
}
