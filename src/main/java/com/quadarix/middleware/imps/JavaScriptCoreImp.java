/*
 * Implements the internal JS core interface by handing each call to one BaseJavaScriptCoreImp
 * created with this object. Nearly every method logs its own name first. Return values come
 * straight from the delegate, so JS callers receive whatever objects it supplies. init passes in
 * the context, utilities and media player that the delegate works with, and unInit hands teardown
 * to it. Two methods differ from the rest: videoCrack delegates without logging, and mobilePlay
 * returns null without calling the delegate.
 */
package com.quadarix.middleware.imps;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.interfaces.IInerJavaScriptCore;
import com.quadarix.middleware.interfaces.forjs.ILogUpload;
import com.quadarix.middleware.interfaces.forjs.IMoreTVMediaplayer;
import com.quadarix.middleware.interfaces.forjs.IMoretvVideoCrack;
import com.quadarix.middleware.interfaces.forjs.INetWorkUtil;
import com.quadarix.middleware.interfaces.forjs.ITestSpeedManage;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

/**
 * 
 * corejs内部模块的实现类
 *
 */
public class JavaScriptCoreImp implements IInerJavaScriptCore {
    private static final String TAG="JavaScriptCoreImp";

    /**
     * The single delegate, created with this object, before init runs. Every forwarding method
     * uses it.
     */
    BaseJavaScriptCoreImp mBaseJavaScriptCoreImp = new BaseJavaScriptCoreImp();
    @Override
    public void exitApp() {
    	Log.i(TAG, "exitApp");
    	mBaseJavaScriptCoreImp.exitApp();
    }

    @Override
    public void startLive() {
    	Log.i(TAG, "startLive");
    	mBaseJavaScriptCoreImp.startLive();
    }

    @Override
    public ITestSpeedManage testSpeed() {
    	Log.i(TAG, "testSpeed");
    	return mBaseJavaScriptCoreImp.testSpeed();
    }    

    @Override
    public INetWorkUtil netWork() {
    	Log.i(TAG, "netWork");
    	return mBaseJavaScriptCoreImp.netWork();
    }

    @Override
    public void refreshWebViewBackground() {
    	Log.i(TAG, "refreshWebViewBackground");
    	mBaseJavaScriptCoreImp.refreshWebViewBackground();
    }

    @Override
    public ILogUpload log() {
    	Log.i(TAG, "log");
    	return mBaseJavaScriptCoreImp.log();
    }    
    
    /**
     * The only forwarding method here that writes no log line before delegating.
     */
    @Override
    public IMoretvVideoCrack videoCrack() {
    	return mBaseJavaScriptCoreImp.videoCrack();
    }

    @Override
    public IMoreTVMediaplayer player() {
    	Log.i(TAG, "player");
        return mBaseJavaScriptCoreImp.player();
    }

	@Override
	public Object mobilePlay() {
		// Always returns null and never reaches the delegate.
		return null;
	}

    @Override
    public void loadProgress(float x, float y, int type){
    	Log.i(TAG, "loadProgress");
    	mBaseJavaScriptCoreImp.loadProgress(x, y, type);
    }

    @Override
    public void hideProgress(){
    	Log.i(TAG, "hideProgress");
    	mBaseJavaScriptCoreImp.hideProgress();
    }
    
    @Override
    public void setKeyTone(int Tonetype){
    	Log.i(TAG, "setKeyTone");
    	mBaseJavaScriptCoreImp.setKeyTone(Tonetype);
    }
    
    @Override
    public Object ota(){
    	Log.i(TAG, "ota");
    	return mBaseJavaScriptCoreImp.ota();
    } 
  
    @Override
    public Object uid(){
    	Log.i(TAG, "uid");
    	return mBaseJavaScriptCoreImp.uid();
    }    
       
    @Override
    public void setCache(){
    	Log.i(TAG, "setCache");
    	mBaseJavaScriptCoreImp.setCache();
    }
    
    @Override
    public boolean getIsCached(){
    	Log.i(TAG, "getIsCached");
    	return mBaseJavaScriptCoreImp.getIsCached();
    }

    @Override
    public void deleteDatabase(){
    	Log.i(TAG, "deleteDatabase");
    	mBaseJavaScriptCoreImp.deleteDatabase();
    }

    @Override
    public void deleteCache(){
    	Log.i(TAG, "deleteCache");
    	mBaseJavaScriptCoreImp.deleteCache();
    }      
    
    @Override
    public boolean getCacheUpdate(){
    	Log.i(TAG, "getCacheUpdate");
    	return mBaseJavaScriptCoreImp.getCacheUpdate();
    }
    
    @Override
    public void setCacheUpdate(){
    	Log.i(TAG, "setCacheUpdate");
    	mBaseJavaScriptCoreImp.setCacheUpdate();
    }       

	/**
	 * The boolean result is the delegate's own success value. Calls that need the context,
	 * utilities or player depend on this having run.
	 */
	@Override
	public boolean init(Context context, UtilsImp utils, MediaPlayerImp mediaPlayerImp) {
		Log.i(TAG, "init");
		return mBaseJavaScriptCoreImp.init(context, utils, mediaPlayerImp);
	}
	
	@Override
	public void unInit() {
		Log.i(TAG, "unInit");
		mBaseJavaScriptCoreImp.unInit();
	}
}
