/*
 * Serves a file on the local file system through the DownloadStream interface, treating the
 * request URL as a path. Open seeks to the start offset and fabricates a 206 response whose
 * headers describe the rest of the file. read, available, Stop and updateDownInfo act on that
 * FileInputStream in place of the HTTP download. The progress value is measured against the full
 * file length.
 */
package com.quadarix.middleware.agent.downloader;

import com.quadarix.middleware.agent.http.HttpUtil;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.http.HTTPResponse;
import com.quadarix.middleware.log.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LocalStream extends DownloadStream{

	private final String TAG = "LocalStream";
	private FileInputStream inputStream = null;
	private long length  = 0;
	/**
	 * Hides the inherited field, but it is taken from the same current DownInfo at construction.
	 */
	public DownInfo downInfo_ = DownInfo.getCurInstance();

	@Override
    public HTTPResponse Open(RequestInfo reqInfo){
        
        MLog.i(TAG, "Open =======>" + reqInfo.getUrl() + ",start at " + reqInfo.getStartPos());
        String url = reqInfo.getUrl();  

        HTTPResponse ret = null;
        File file = new File(url);
        try {
        	long startPos = reqInfo.getStartPos();
        	// A negative start is treated as the start of the file.
        	if(startPos < 0){
        		startPos = 0;
        	}
        	// Closes any stream left from an earlier Open before opening a new one.
        	Stop();
        	inputStream = new FileInputStream(file);
        	// Positions the stream at the start offset so that the first read begins at byte
        	// startPos.
        	inputStream.skip(startPos);
        	
            if(downInfo_ != null){
            	downInfo_.setNumDown(startPos);
				downInfo_.setNumReaded(startPos);
			}
            ret = new HTTPResponse();
            ret.clearHeaders();
            Map<String, String> header = new HashMap<String, String>();
            length  = file.length();
            // Content-Length is the number of remaining bytes: a 5000-byte file opened at 1200
            // reports 3800.
            header.put("Content-Length", "" + (length - startPos));
            header.put("Server", "Tengine");
            header.put("Connection", "close");
            header.put("Content-Type", "application/octet-stream");
            header.put("Accept-Ranges", "bytes");
 			HttpUtil.fillResponse(ret , header);
            // 206 is reported whether or not an offset was given.
            ret.setStatusCode(206);       
        } catch (IOException e) {
        	// Any file opened before the failure is closed, and null is returned.
        	Stop();
        	ret=null;
            MLog.i(TAG, "Process Error: Connect Fail! " + e.getMessage());
        }   
        MLog.i(TAG, "Open end=======>");
        return ret;
    }

    @Override
    public int available() throws IOException{

        int ret = 0;

        FileInputStream cur = null;

        synchronized (this) {
        	cur = inputStream;
        }

        if(null != cur){
        	ret = cur.available();	
        }
        MLog.i(TAG, "speed: available=> " + ret);
        return ret;
    }

    @Override
    public void close() throws IOException {
        Stop();
    }
    
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
   
    	 int ret = -1;
    	 FileInputStream cur = null;
    	 //判断是否被停止了并且读取数据并写入buffer
         synchronized (this) {
         	cur = inputStream;
         }
         
      	// Returns -1 when the DownInfo is flagged as stopped or the file has been closed.
      	if((downInfo_ == null || downInfo_.isStop() == false) && cur != null){
	      	try {
				ret = cur.read(buffer, byteOffset, byteCount);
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

    public void Stop() {

        MLog.i(TAG, "Stop =======>");    	
        synchronized (this) {
	        if(null != inputStream){
	        	try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	inputStream = null;
	        }
        }
        MLog.i(TAG, "Stop end=======>");

    }

	public DownInfo updateDownInfo(){

		double downPercent_ = 0;

		synchronized (this) {
			if( inputStream == null || downInfo_ == null){
				downInfo_.setDownPercent(-1);
				MLog.i(TAG, "speed:  -1");
			}else{
				// Progress here is against the file length alone; numDown already includes
				// startPos, so 2500 bytes counted in a 5000-byte file gives 10800*2500/5000 =
				// 5400.
				downPercent_ = 1080.0* 10 * downInfo_.getNumDown() / (length);
				downInfo_.setDownPercent(downPercent_);
				MLog.i(TAG, "speed: " +downPercent_);
			}	
		}
		return downInfo_;
	}
}
