package com.quadarix.middleware.interfaces;

public interface IPlayerEventCallback {

	/**
	 * @brief 通知当前播发器开始播发，状态被置成开始播发态
	 * @param 无
	 * @return 无
	 */
	void onStartPlay();

	/**
	 * @brief 通知当前播发已经下载完成,准备缓冲
	 * @return 无
	 */
	void onBuffering(int percent);

	/**
	 * @brief 通知当前播发已经缓冲开始，状态被置成播发态
	 * @param 无
	 * @return 无
	 */
	void onBufferDone();

	/**
	 * @brief 通知当前播发播发结束，状态切成播发静止态
	 * @param 无
	 * @return 无
	 */
	void onPlayEnd();

	/**
	 * @brief 通知上层当前播发发生错误，状态切到播发静止态
	 * @param errNO:
	 *            错误码
	 * @return 无
	 */
	void onPlayError(int errNO);

	/**
	 * @brief 通知上层当前播发的网速界面，用于显示当前的下载的速度
	 * @param speed:
	 *            当前的下载速度
	 * @return 无
	 */
	void onShowSpeed(int speed);

}
