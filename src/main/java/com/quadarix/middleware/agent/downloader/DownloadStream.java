/*
 * Wraps an HTTP download as an InputStream and records its progress in the DownInfo that was
 * current when the stream was built. Open starts the transfer and turns the reply headers and
 * status into an HTTPResponse, returning null on an IO failure. read then pulls bytes from the
 * same HttpDownload until one of three things happens: Stop or close drops it, or the DownInfo is
 * flagged as stopped.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.http.HttpDownload;
import com.quadarix.middleware.agent.http.HttpUtil;
import com.quadarix.middleware.agent.http.ReponseInfo;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPResponse;
import com.quadarix.middleware.log.MLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件流下载类，文件流下载流程在此类中定义
 * @Package com.quadarix.middleware.agent.downloader.DownloadStream.java
 *
 */
public class DownloadStream extends InputStream {

	private final String TAG = "DownloadStream";
	HttpDownload httpDownload = null;
	//请求信息
	RequestInfo requestInfo = null;
	//相应信息
	ReponseInfo reponseInfo = null;
	/**
	 * Captured once at construction; if getNewInstance runs later, this instance is flagged as
	 * stopped and reads end.
	 */
	public DownInfo downInfo_ = DownInfo.getCurInstance();

	/**
	 * 初始化文件流下载，并远程调用URL地址获取文件流
	 * @param reqInfo
	 * @return
	 */
	public HTTPResponse Open(RequestInfo reqInfo){

		MLog.i(TAG, "Open =======>" + reqInfo.getUrl() + ",start at " + reqInfo.getStartPos());
		requestInfo = reqInfo;

		if(null == httpDownload){
			httpDownload = new HttpDownload();
		}

		HTTPResponse ret = null;

		try {
			long startPos = reqInfo.getStartPos();
			//在这个函数中Open会报IO异常，如果未能获取远程文件流
			reponseInfo = httpDownload.Open(reqInfo);

			if(downInfo_ != null){
				// Both counts start at the requested offset so that progress is measured against
				// the whole file.
				downInfo_.setNumDown(startPos);
				downInfo_.setNumReaded(startPos);
			}

			ret = new HTTPResponse();
			ret.clearHeaders();
			HttpUtil.fillResponse(ret , reponseInfo.getHttpResponseHeader());			
			ret.setStatusCode(reponseInfo.getResponseCode());		

		} catch (IOException e) {
			//如果未能获取远程文件流，ret设置为null
			httpDownload = null;
			ret = null;

			MLog.i(TAG, "Process Error: Connect Fail! " + e.getMessage());
		}  

		MLog.i(TAG, "Open end=======>");
		return ret;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int ret = read(b, 0, 1);
		// Masking with 0xFF maps the signed byte into 0 to 255, so -1 only means no data; a
		// zero-byte read also yields -1.
		return ret > 0 ? b[0] & 0xFF : -1;
	}

    public int read(byte[] buffer, int byteCount) throws IOException {
        return read(buffer, 0, byteCount);
    }
    
	@Override
	public int available() throws IOException{
		int ret = 0;

		HttpDownload cur = null;
		synchronized (this) {
			cur = httpDownload;
		}

		if(null != cur){
			ret = cur.available();
		}
		return ret;
	}

	@Override
	public void close() throws IOException {
		Stop();		
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		 int ret = -1;
		 HttpDownload cur = null;
		 //判断是否被停止了并且读取数据并写入buffer
	     synchronized (this) {
	     	// Only the reference is taken under the lock; the read runs outside it, so Stop can
	     	// proceed while a read blocks.
	     	cur = httpDownload;
	     }
	     
	  	// Returns -1 when the DownInfo is flagged as stopped or the download has been closed.
	  	if((downInfo_ == null || downInfo_.isStop() == false) && cur != null){
	     	try {
				ret = cur.Read(buffer, byteOffset, byteCount);
				if(ret > 0 && downInfo_ != null){
					downInfo_.addNumDown(ret);
					updateDownInfo();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
	     }  	
		 return ret;
	}
	
	/**
	 * 跳过指定字节大小
	 */
	@Override
	public long skip(long byteCount) throws IOException {
        MLog.i(TAG, "skip(byteCount[" + byteCount + "])");
        // The default InputStream skip works by calling read, so skipped bytes are counted in
        // numDown.
        return super.skip(byteCount);
	}
	
    public void Stop() {

        MLog.i(TAG, "Stop =======>");    	
        synchronized (this) {
	        if(null != httpDownload){
	        	// After this, available returns 0 and read returns -1.
	        	httpDownload.close();
	        	httpDownload = null;
	        }
        }
        MLog.i(TAG, "Stop end=======>");
    }

	public DownInfo updateDownInfo(){

		double downPercent_ = 0;

		synchronized (this) {
			if(httpDownload == null || downInfo_ == null){
				downInfo_.setDownPercent(-1);
			}else{
				// Progress is scaled so that 10800 means complete. Chunked replies carry no
				// length, so they report 10800 outright. Otherwise, with start 1000, content
				// length 9000 and 5500 bytes counted, the value is 10800*5500/10000 = 5940.
				if(reponseInfo.getIsChunked()){
					downInfo_.setDownPercent(1080.0*10);
				}else{
					downPercent_ = 1080.0* 10 * downInfo_.getNumDown() / (reponseInfo.getContentLength() + requestInfo.getStartPos());
					downInfo_.setDownPercent(downPercent_);
				}
			}	
		}
		return downInfo_;
	}
}
