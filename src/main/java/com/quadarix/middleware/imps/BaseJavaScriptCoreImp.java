package com.quadarix.middleware.imps;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.IVideoCrack;
import com.quadarix.middleware.VideoCrackImp;
import com.quadarix.middleware.agent.HttpAgent;
import com.quadarix.middleware.interfaces.IInerJavaScriptCore;
import com.quadarix.middleware.interfaces.forjs.ILogUpload;
import com.quadarix.middleware.interfaces.forjs.IMoreTVMediaplayer;
import com.quadarix.middleware.interfaces.forjs.IMoretvVideoCrack;
import com.quadarix.middleware.interfaces.forjs.INetWorkUtil;
import com.quadarix.middleware.interfaces.forjs.ITestSpeedManage;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;
import com.quadarix.middleware.util.NetworkUtil;
import com.quadarix.middleware.util.ProductUtil;
import com.quadarix.middleware.util.SystemUtil;

/**
 * Wires the shared JsCodeRunnerImp into the video crack and the player, and starts the local HTTP
 * agent. Returns false and leaves every field unset when any argument is null.
 */
public final class BaseJavaScriptCoreImp implements IInerJavaScriptCore {
	protected final static String TAG="BaseJavaScriptCoreImp";
	Context mContext = null;
	UtilsImp mUtils = null;
	INetWorkUtil mNetWorkUtil = null;
	MediaPlayerImp mMediaPlayerImp = null;
	ILogUpload mLogUpload = null;
	
	TestSpeedManageImp testSpeedManageImp = null;
	
	IMoretvVideoCrack mMoretvVideoCrack = null;
	
	IVideoCrack  mVideoCrack = null;
	public boolean init(Context context,UtilsImp utils,MediaPlayerImp player) {
		
		if(context == null || utils == null || player == null) {
			return false;
		}
		mContext = context;
		
		mUtils = utils;
		mNetWorkUtil = new INetWorkUtil() {
			
			@Override
			public void setNetWork() {
				mUtils.setNetWork();
			}
		};
		
		// The singleton gets the utils here, before it is handed to the video crack and the player
		// as their callback below.
		JsCodeRunnerImp.getInstance().init(mUtils);
		
		mVideoCrack = new VideoCrackImp();
		mVideoCrack.init(mContext);
		mVideoCrack.update();
		mVideoCrack.setCallback(JsCodeRunnerImp.getInstance());
		mMoretvVideoCrack = mVideoCrack;
		// 开启服务
		if(!HttpAgent.getInstance().IsOpen()){
			Log.i(TAG, "Agent start ...");
			// The agent is started on port 12581 only when it is not already open, so calling init
			// again does not start it twice.
			HttpAgent.getInstance().Start(12581);
		}
		
		mMediaPlayerImp = player;
		mMediaPlayerImp.setJsCodeRunner(JsCodeRunnerImp.getInstance());
		mMediaPlayerImp.setVideoCrackImp(mVideoCrack);
		mLogUpload = new LogUploadImp();
		testSpeedManageImp = new TestSpeedManageImp();
		Log.i(TAG, "init suc!");
		return true;
	}
	public void unInit() {
		Log.i(TAG, "unInit !");
		if(mLogUpload != null) {
			((LogUploadImp)mLogUpload).close();
		}
	}
	
	public void exitApp() {
		Log.i(TAG, "exitApp !");
		// The log upload is closed before utils are asked to exit the app.
		unInit();
		if(mUtils != null) {
			mUtils.exitApp();
		}
	}
	public void startLive() {
		Log.i(TAG, "startLive !");
		
	}
	public ITestSpeedManage testSpeed() {
		Log.i(TAG, "netWork !");
		return testSpeedManageImp;
	}
	public INetWorkUtil netWork() {
		Log.i(TAG, "netWork !");
		return mNetWorkUtil;
	}
	public void refreshWebViewBackground() {
		Log.i(TAG, "refreshWebViewBackground !");
	}
	public ILogUpload log() {
		Log.i(TAG, "log !");
		return mLogUpload;
	}
	public IMoretvVideoCrack videoCrack() {
		return mMoretvVideoCrack;
	
	}
	public IMoreTVMediaplayer player() {
		Log.i(TAG, "player !");
		return mMediaPlayerImp;
	}
	
	public void loadProgress(float x,float y,int type) {
		Log.i(TAG, "loadProgress !");
		if(mUtils != null) {
			mUtils.loadProgress(x, y, type);
		}
	}
	public void hideProgress() {
		Log.i(TAG, "hideProgress !");
		if(mUtils != null) {
			mUtils.hideProgress();
		}
	}
	
	
	public void setKeyTone(int Tonetype) {
		Log.i(TAG, "setKeyTone !");
		if(mUtils != null) {
			mUtils.setKeyTone(Tonetype);
		}
	}
	public Object ota() {
		// This hands back the utils object itself, so it is null until init succeeds.
		return mUtils;
	}
	
	public Object uid() {
		return null;
	}
	public void setCache() {
		
	}
	public boolean getIsCached() {
		
		return false;
	}
	public void deleteDatabase() {
		
	}
	public void deleteCache() {
		
	}
	public boolean getCacheUpdate() {
		return false;
	}
	public void setCacheUpdate() {
		
	}
	public Object mobilePlay() {
		return null;
	}
	public String getMacAddress() {
		// mContext stays null until init succeeds, so the context-based lookups need init to have
		// run first.
		return NetworkUtil.getMacAddress(mContext);
	}
	public String getProductModel() {
		return ProductUtil.getProductModel();
	}
	public String getProductSerial() {
		return ProductUtil.getProductSerial();
	}
	public String getProductVersion() {
		return ProductUtil.getProductVersion();
	}
	public String getWifiMac() {
		return NetworkUtil.getWifiMac(mContext);
	}
	public String getSysVer() {
		return SystemUtil.getSysVer();
	}
	
	
}
