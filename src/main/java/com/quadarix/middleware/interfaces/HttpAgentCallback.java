package com.quadarix.middleware.interfaces;

import com.quadarix.middleware.beans.MediaInfo;

import java.util.HashMap;

/**
 * @brief HttpAgent回调接口,用于由HttpAgent通知上层HTTP的返回信息
 */
public abstract interface HttpAgentCallback {

    /**
     * @brief 开始播放前回调接口
     *
     * @param mediaInfo
     *            在call的setMediaInfo时保存的信息
     * @param playUrl
     *            播放地址
     * @param headers
     *            HTTP头
     * @return String
     */
    String startAgent(MediaInfo mediaInfo, String playUrl, HashMap<String, String> headers);


    /**
     * @brief 停止播放时回调接口
     *
     * @return 无
     */
    void stopAgent();
 
    /**
     * @brief 当前缓冲结束
     *
     * @return 无
     */
    void NotifyPlayBufferDone();

    /**
     * @brief 开始缓冲
     *
     * @return 无
     */
    void NotifyPlayBuffering();
}
