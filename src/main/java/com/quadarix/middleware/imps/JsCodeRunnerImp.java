/*
 * Turns player and parse callbacks into calls of the page's JavaScript function
 * onMoreTVMediaPlayerEvent. Each call carries four comma-separated numbers: an event code, one
 * value, then two zeros. The script runs through the UtilsImp passed to init. Until init supplies
 * a non-null UtilsImp, every callback does nothing. getInstance creates the shared instance on its
 * first call and returns that same instance afterwards.
 */
package com.quadarix.middleware.imps;

import com.quadarix.middleware.IParseCallback;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.interfaces.IPlayerEventCallback;
import com.quadarix.middleware.thirdImps.UtilsImp;

/**
 * 
 * 
 * 把播放器和解析事件转成js回调的实现类
 *
 */
public class JsCodeRunnerImp implements IPlayerEventCallback ,IParseCallback{
    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private  static JsCodeRunnerImp ins=null;
    /**
     * The event codes from here to EVENT_SHOWSPEED become the first argument of
     * onMoreTVMediaPlayerEvent.
     */
    private  static final int EVENT_BUFFERING = 2;  
    private  static final int EVENT_PLAYEND = 6;
    private  static final int EVENT_STARTPLAY = 14;
    private  static final int EVENT_BUFFERDONE = 15;
    private  static final int EVENT_PLAYERR = 9;
    private  static final int EVENT_PARSER = 19;
    private  static final int EVENT_SHOWSPEED = 20;   
    UtilsImp mUtilsImp = null;

    public static JsCodeRunnerImp getInstance() {
        if (ins == null) {
            ins = new JsCodeRunnerImp();
        }
        return ins;
    }
    
    public void init(UtilsImp utilsImp){
    	// Passing null turns every callback below back into a no-op.
    	mUtilsImp = utilsImp;
    }
    
    /**
     * 有缓存的情况的OnBuffering
     */
    @Override
	public  void onBuffering(int bufferPercent){
        if (mUtilsImp != null) {
        	// Example: onBuffering(45) runs "javascript:onMoreTVMediaPlayerEvent(2,45,0,0)".
        	String data = new StringBuilder(String.valueOf(EVENT_BUFFERING))
					.append(",").append(bufferPercent).append(",")
					.append(0).append(",").append(0).toString();
			String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
			mUtilsImp.runJS(js);
        }
    }
    
    /**
     * 速度下发
     */
    @Override
	public  void onShowSpeed(int speed){
        if (mUtilsImp != null) {
        	// The speed goes in the second slot, so a speed of 300 gives (20,300,0,0).
        	String data = new StringBuilder(String.valueOf(EVENT_SHOWSPEED))
					.append(",").append(speed).append(",")
					.append(0).append(",").append(0).toString();
			String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
			mUtilsImp.runJS(js);
        }
    }    
    
    /**
     * 缓存完成下发
     */
    @Override
	public  void onBufferDone(){
    	if (mUtilsImp != null) {
			// This event has no value, so all three trailing numbers are 0, giving (15,0,0,0).
			String data = new StringBuilder(String.valueOf(EVENT_BUFFERDONE))
					.append(",").append(0).append(",")
					.append(0).append(",").append(0).toString();
			String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
			mUtilsImp.runJS(js);
        }
    }

    /**
     * 播放开始下发
     */
    @Override
	public  void onStartPlay(){
    	if (mUtilsImp != null) {
			// Sent as (14,0,0,0).
			String data = new StringBuilder(String.valueOf(EVENT_STARTPLAY))
					.append(",").append(0).append(",")
					.append(0).append(",").append(0).toString();
			String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
			mUtilsImp.runJS(js);
        }
    }
    
    /**
     * 播放结束下发
     */
    @Override
	public  void onPlayEnd(){
    	if (mUtilsImp != null) {
			// Sent as (6,0,0,0).
			String data = new StringBuilder(String.valueOf(EVENT_PLAYEND))
					.append(",").append(0).append(",")
					.append(0).append(",").append(0).toString();
			String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
			mUtilsImp.runJS(js);
        }        
    }
    
    /**
     * 播放出错下发
     */
    @Override
	public  void onPlayError(int errNO){
    	if (mUtilsImp != null) {
    		// Example: onPlayError(3) runs "javascript:onMoreTVMediaPlayerEvent(9,3,0,0)".
    		String data = new StringBuilder(String.valueOf(EVENT_PLAYERR))
					.append(",").append(errNO).append(",").append(0)
					.append(",").append(0).toString();
			String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
			mUtilsImp.runJS(js);
        }
    }

	@Override
	public void onParseEvent(int result, MediaInfo mf,int errorCode) {
    	// 错误码errorCode不下发
    	if (mUtilsImp != null) {
    		// Only the result reaches the script, for example (19,0,0,0) for result 0. The
    		// MediaInfo is not sent either.
    		String data = new StringBuilder(String.valueOf(EVENT_PARSER))
    										.append(",").append(result).append(",").append(0)
    										.append(",").append(0).toString();
    		String js = "javascript:onMoreTVMediaPlayerEvent(" + data + ")";
    		mUtilsImp.runJS(js);
        }
	}
}
