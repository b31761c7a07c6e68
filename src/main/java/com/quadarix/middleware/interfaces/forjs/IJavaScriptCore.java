/*
 * Declares the operations exposed to page scripts: cache and database control, progress display,
 * key tones, app exit, and accessors for sub-services such as network, player, log upload, speed
 * test and video parsing.
 */
package com.quadarix.middleware.interfaces.forjs;

public interface IJavaScriptCore {


	
	void deleteDatabase();

	void deleteCache();
	
	void setCache();

	boolean getIsCached();

	void refreshWebViewBackground();
	
	void loadProgress(float left, float top,int type);

	/**
	 * Values accepted by the type argument of loadProgress.
	 */
	int PROGRESS_SMALLTYPE=2;
	int PROGRESS_BIGTYPE=1;
	void hideProgress();
	
	void startLive();

	void exitApp();

	//设置更新标志位
	void setCacheUpdate();

	//获取更新标志位
	boolean getCacheUpdate();

	/**
	 * 设置按键音： 1: 移动音 2: 错误音 3: 确定音 4: 返回音  
	 * */
	
	int KEY_MOVE_TONE=1;   //移动音
	int KEY_ERR_TONE=2;   //错误音
	int KEY_OK_TONE=3;   //确定音
	int KEY_BACK_TONE=4;   //返回音
	void setKeyTone(int mode);
	
	INetWorkUtil netWork();
	
	IMoreTVMediaplayer player();
	
	ILogUpload log();

	ITestSpeedManage testSpeed();
	
	IMoretvVideoCrack videoCrack();
	
	Object mobilePlay();
	
	Object ota();
	
	Object uid();
	
}
