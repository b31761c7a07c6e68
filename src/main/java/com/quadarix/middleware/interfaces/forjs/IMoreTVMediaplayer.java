package com.quadarix.middleware.interfaces.forjs;

public interface IMoreTVMediaplayer {

	/**
	 * @brief 通知当前播发开始播发，状态被置成开始播发态
	 */
	int EVENT_STARTPLAY = 14;

	/**
	 * @brief 通知当前播发已经下载完成,准备缓冲
	 */
	int EVENT_BUFFERING = 2;

	/**
	 * @brief 通知当前播发已经缓冲开始，状态被置成播发态
	 */
	int EVENT_BUFFERDONE = 15;

	/**
	 * @brief 通知当前播发播发结束，状态切成播发静止态
	 */
	int EVENT_PLAYEND = 6;

	/**
	 * @brief 通知上层当前播发发生错误，状态切到播发静止态
	 */
	int EVENT_PLAYERR = 9;

	/**
	 * @brief 通知上层当前播发的网速界面，用于显示当前的下载的速度
	 */
	int EVENT_SHOWSPEED = 20;

/**
 * 
 * 
 *         照妖镜   <method> 
 *         	<name>setExternalPlay</name> 
 *        	 <input>
 *           	 <arg name="type" required="true" type="int">播放器类型(1:efm,2:mokuai,3:exoplayer)</arg> 
 *           	 <arg name="url" required="true" type="string">播放地址</arg>
 *             <arg name="targetStart" required="true" type="int">跳转位置</arg> 
 *             <arg name="duration" required="true" type="int">片长</arg> 
 *             <arg name="extras" required="true" type="string">其他，备用 ("0","0","0","0","0")</arg>
 *           </input>
 *         </method>
 * 
 */

	void setExternalPlay(int type, String url, int targetStart, int duration, String extras);
	
	/**
	 * 照妖镜
	 * 
	 *  <method> 
	 *          <name>changeScreenMode</name> 
	 *          <input> 
	 *            <arg name="mode" required="true" type="int">目标全屏/小屏</arg>
	 *           </input> 
	 *             </method>
	 * 
	 */
	void changeScreenMode(int mode);
	
	/**
	 * 
	 *  <method> 
	 *           	<name>play</name> 
	 *              <input> 
	 *          </input> 
	 *      </method>
	 */
	void play();
	
	/**
	 * 
	 *  <method> 
	 *           	<name>stop</name> 
	 *              <input> 
	 *          </input> 
	 *      </method>
	 */
	void stop();
	/**
	 *  <method> 
	 *              <name>pause</name> 
	 *              <input> 
	 *           </input>
	 *         </method>
	 */
	void pause();

	/**
	 * 
	 *  <method> 
	 *              <name>resume</name> 
	 *              <input> 
	 *           </input> 
	 *   </method>
	 */
	void resume();

	/**
	 *  <method> 
	 *              <name>getCurrentTime</name> 
	 *              <input> 
	 *           </input>
	 *         </method>
	 */
	int getCurrentTime();
	/**
	 *  <method> 
	 *              <name>getTotalTime</name> 
	 *              <input> 
	 *           </input> 
	 *     </method>
	 */
	int getTotalTime();

	/**
	 * 
	 *  <method> 
	 *             <name>setScreenMode</name> 
	 *             <input> 
	 *             <arg name="mode" required="true" type="int">1:全屏/0:小屏</arg> 
	 *      </input>
	 *     </method>
	 * @param mode
	 */
	void setScreenMode(int mode);


	/**
	 *  <method> 
	 *            	<name>setVolume</name> 
	 *              <input> 
	 *                 <arg name="vol" required="true" type="int">设置音量</arg> 
	 *              </input>
	 *            </method>
	 *   @param vol
	 */
	boolean setVolume(int vol);
	
	/**
	 * 
	 *  <method> 
	 *              <name>getVolume</name> 
	 *              <input> 
	 *           </input> 
	 *        </method>
	 */
	int getVolume();


	/**
	 *  <method> 
	 *            	<name>setMediaPlayerWin</name> 
	 *              <input>
	 *                <arg name="x" required="true" type="int">位置X</arg>
	 *                 <arg name="y" required="true" type="int">位置Y</arg>
	 *                 <arg name="width" required="true" type="int">宽</arg>
	 *                 <arg name="height" required="true" type="int">高</arg> 
	 *        </input>
	 *            </method>
	 */
	void setMediaPlayerWin(int x, int y, int width, int height);
	
	/**
	 * 
	 *  <method> 
	 *             	<name>setPlayUrl</name> 
	 *             <input> 
	 *               <arg name="url" required="true" type="string">播放地址</arg> 
	 *           </input>
	 *    </method>
	 */
	void setPlayUrl(String url);
	/**
	 * 
	 *         <method> 
	 *              <name>setBitRate</name> 
	 *               <input> 
	 *                <arg name="index" required="true" type="int">码率序号</arg>
	 *               </input>
	 *          </method>
	 */
	void setBitRate(int index);
	/**
	 * 
	 *  <method> 
	 * 				<name>setBitRateType</name> 
	 * 				<input> 
	 * 					<arg name="type" required="true" type="string">码率类型
	 * 						ubhd(720)
	 * 						ubd(1080)
	 * 						uhd(4k)
	 * 					</arg>
	 * 				</input>
	 *     </method>
	 */
	void setBitRateType(String type);
	/**
	 *  <method> 
	 *              <name>getBitRateType</name> 
	 *              <input> 
	 *          </input>
	 *     </method>
	 */
	String getBitRateType();
	/**
	 *  <method> 
	 *              <name>getBitTypes</name> 
	 *              <input> 
	 *          </input>
	 *    </method>
	 */
	String getBitTypes();
	
	/**
	 *  <method> 
	 *              <name>useSkip</name> 
	 *              <input> 
	 *           </input>
	 *     </method>
	 */
	
	void useSkip(boolean use);
	
	/**
	 *  <method> 
	 *              <name>setSeekTime</name> 
	 *              <input> 
	 *               <arg name="position" required="true" type="int">设置快进时间(ms)</arg> 
	 *              </input>
	 *     </method>
	 */

	void setSeekTime(int position);

	
	
}
