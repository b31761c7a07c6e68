/*
 * Abstract bundle of host hooks for script execution, exit, progress display, key tones and
 * network setup; only getAppVersion has a default.
 */
package com.quadarix.middleware.thirdImps;

public abstract class UtilsImp {


	
	public abstract void runJS(String script);

	public abstract void exitApp();
	
	public abstract void loadProgress(float left, float top,int type);

	public abstract void hideProgress();
	
	public abstract void setKeyTone(int mode);
	
	public abstract void setNetWork();

	public String getAppVersion() {
		return "MoreTV_Gen_Beta_KT";
	}

}
