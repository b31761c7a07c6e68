package com.quadarix.middleware.imps;

import android.util.Log;

import com.quadarix.middleware.IVideoCrack;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.beans.UrlInfo;
import com.quadarix.middleware.interfaces.IPlayerEventCallback;
import com.quadarix.middleware.interfaces.forjs.IMoreTVMediaplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Public commands are posted to a PlayerCmdQueue under the SYNC lock; subclasses supply the inner*
 * primitives that do the actual playback.
 */
public abstract class BaseMoreTVPlayerImp implements IMoreTVMediaplayer {
	IPlayerEventCallback mPlayerEventCallback = null;
	IVideoCrack mVideoCrackImp = null;
	public static final String TAG = "BaseMoreTVPlayerImp";
	PlayerCmdQueue mPlayerCmdQueue = null;

	/**
	 * 存放备选码率类型
	 */
	ArrayList<UrlInfo> bitTypeList;
	/**
	 * 码率类型字符串 e.g. "HD,SD,ST"
	 */
	String bitTypeString = "";
	/**
	 * 当前播放码率
	 */
	String curBitType;

	TreeMap<String, String> urlinfoMapCache = new TreeMap<String, String>();

	private String bitratetypeDefault = "HD";

	public static final String SYNC = "BaseMoreTVPlayerImpSync";

	private boolean mUseAgent = false;
	
	private String playStrSessionId_ = "-1";
	private int mSeekWhenPrepared = 0;
	private boolean isPrepared = false;

	public String getBitTypes() {
		// The result is "current|type,type" with types in TreeMap key order, e.g. current "SD" and
		// cached {SD, HD} give "SD|HD,SD". The last character is cut, so an empty cache gives just
		// "SD".
		String bitTypes = curBitType + "|";
		for (Iterator<Map.Entry<String, String>> iter = urlinfoMapCache
				.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			bitTypes += entry.getKey() + ",";
		}
		bitTypes = bitTypes.substring(0, bitTypes.length() - 1);
		Log.i(TAG, "get bit types: " + bitTypes);
		return bitTypes;
	}

	public void setBitTypeList(ArrayList<UrlInfo> bitTypeList) {
		Log.i(TAG, "set bitType Map size: " + bitTypeList.size());
		this.bitTypeList = bitTypeList;
	}

	public void setCurBitType(String bitType) {
		Log.i(TAG, "set cur bitType: " + bitType);
		this.curBitType = bitType;
	}

	public void changeBitType(String bittype, int seektime) {
		Log.i(TAG, "changeBitType bitType: " + bittype);
		// curBitType changes even when the type is not in the cache and nothing is replayed.
		curBitType = bittype;
		String url = urlinfoMapCache.get(bittype);
		if (url != null) {
			setPlayUrl(url);
			//已经跳过片尾，但切换码率后，提示操作不再生效，需要重置状态
			HeadTailSkiper.setbAlreadySkipTail(false);
			HeadTailSkiper.setbAlrealyShowSkipTailPrompt(false);
			
			Log.i(TAG, "changeBitType url=> " + url);
			// A seek time of 0 means keep the new stream at its start. isPrepared is not cleared
			// by setPlayUrl, so after an earlier start the seek is queued behind the new URL;
			// otherwise it waits for onStartPlay.
			if (seektime != 0) {
				setSeekTime(seektime);
				Log.i(TAG, "changeBitType seektime=> " + seektime);
			}

		} else {
			Log.w(TAG, "changeBitType Error: bittype not found");
		}
	}

	public final void setExternalPlay(int type, String url, int seektime,
			int screenmode, String bittype) {

	}

	public final void setPlayUrl(final String url) {
		Log.i(TAG, "setPlayUrl:" + url);
		// Each new URL resets the head/tail skip state and gets a fresh queue, so later commands
		// go only to the newest queue.
		HeadTailSkiper.reset();
		synchronized (SYNC) {
			mPlayerCmdQueue = new PlayerCmdQueue();
			mPlayerCmdQueue.init(this, mVideoCrackImp);
			mPlayerCmdQueue.addMessage(1, url);
		}
	}

	public final void play() {
		synchronized (SYNC) {
			// play, pause and resume are dropped when there is no queue, i.e. before setPlayUrl or
			// after stop.
			if (mPlayerCmdQueue != null) {
				mPlayerCmdQueue.addMessage(2, null);
			}
		}

	}

	public final void stop() {
		synchronized (SYNC) {

			if (mPlayerCmdQueue != null) {
				mPlayerCmdQueue.unInit();			
				mPlayerCmdQueue = null;
				
				// innerStop runs only when a queue existed. The agent is stopped only if
				// getRealPlayUrl started it.
				innerStop();
			}
			if (mUseAgent) {
				mUseAgent = false;
				stopAgent();
			}
		}
		isPrepared = false;
		mSeekWhenPrepared = 0;
	}

	public final void pause() {
		synchronized (SYNC) {
			if (mPlayerCmdQueue != null) {
				mPlayerCmdQueue.addMessage(4, null);
			}
		}
	}

	public final void resume() {
		synchronized (SYNC) {
			if (mPlayerCmdQueue != null) {
				mPlayerCmdQueue.addMessage(5, null);
			}
		}
	}

	public final int getCurrentTime() {
		//检查是否该跳尾返回
		checkTail(innerGetCurrentTime());
		
		return innerGetCurrentTime();
	}

	public final int getTotalTime() {
		return innerGetTotalTime();
	}

	public final void setSeekTime(final int time) {
		synchronized (SYNC) {
			if (mPlayerCmdQueue != null && isPrepared) {
				HeadTailSkiper.checkCancelSkipTail(time);
				mPlayerCmdQueue.addMessage(8, time);
			}else{
				// Before the player has started, only the latest seek is kept, and onStartPlay
				// applies it.
				mSeekWhenPrepared = time;
			}
		}

	}

	/**
	 * 设置是否跳头尾
	 * 
	 * @param isUseSkipHeadTail
	 */
	public final void useSkip(boolean isUseSkipHeadTail) {
		Log.i(TAG, "useSkip: " + isUseSkipHeadTail);
		HeadTailSkiper.setUseSkipHeadTail(isUseSkipHeadTail);
	}

	public final int getVolume() {
		return innerGetVolume();
	}

	public final boolean setVolume(int volume) {
		return innerSetVolume(volume);
	}

	public final void setMediaPlayerWin(int x, int y, int w, int h) {
		innerSetMediaPlayerWin(x, y, w, h);
	}


	public final void setScreenMode(int mode) {
		innerSetScreenMode(mode);
	}

	public final void changeScreenMode(int screenmode) {
		innerChangeScreenMode(screenmode);
	}

	public final void setBitRate(int bitrate) {
		innerSetBitRate(bitrate);
		
	}

	public final void setBitRateType(String bitratetype) {
		// This value is the preferred type that getPlayUrl uses for later selection.
		this.bitratetypeDefault = bitratetype;
		innerSetBitRateType(bitratetype);
		
	}
	public String getBitRateType() {
		
		return bitratetypeDefault;
	}

	/**
	 * 设置片头点
	 * 
	 * @param time
	 *            片头时间，单位：毫秒。
	 */
	void setHeadPoint(long time) {
		HeadTailSkiper.setHeadpoint(time);
	}

	/**
	 * 设置片尾点
	 * 
	 * @param time
	 *            距结束的时长，单位：秒
	 */
	void setTailPoint(long time) {
		// The skipper works in milliseconds, so a tail of 90 seconds is stored as 90000.
		HeadTailSkiper.setTailpoint(time * 1000);
	}

	/** 检查是否该跳尾 */
	private void checkTail(long curTime) {
		// Skipping the tail takes precedence over the prompt, and it ends playback through
		// JsCodeRunnerImp rather than through mPlayerEventCallback.
		if (HeadTailSkiper.shouldSkipTail(curTime)) {
			HeadTailSkiper.setbAlreadySkipTail(true);
			Log.i(TAG, "skip tail!");
			JsCodeRunnerImp.getInstance().onPlayEnd();

		} else if (HeadTailSkiper.shouldShowSkipTailPrompt(curTime)) {
			HeadTailSkiper.setbAlrealyShowSkipTailPrompt(true);
			innerSkipTailPrompt();
			Log.i(TAG, "show skip tail prompt!");
		}
	}

	// 播放器接口 start
	public abstract int innerGetVolume();

	public abstract boolean innerSetVolume(int volume);

	public abstract void innerSetMediaPlayerWin(int x, int y, int w, int h);

	public final void innerSetScreenMode(int mode) {

	}

	public abstract void innerChangeScreenMode(int screenMode);

	public final void innerSetBitRate(int bitrate) {

	}

	public final void innerSetBitRateType(String bitratetype) {

	}

	public abstract void innerSkipHeadPrompt();

	public abstract void innerSkipTailPrompt();

	// 播放器接口 end

	// 播放业务 start
	public final void setJsCodeRunner(IPlayerEventCallback playerEventCallback) {
		mPlayerEventCallback = playerEventCallback;
	}

	public final void setVideoCrackImp(IVideoCrack videoCrackImp) {
		mVideoCrackImp = videoCrackImp;
	}

	protected final void onBuffering(int bufferPercent) {
		if (mPlayerEventCallback != null) {
			mPlayerEventCallback.onBuffering(bufferPercent);
		}
	}

	protected final void onShowSpeed(int speed) {
		if (mPlayerEventCallback != null) {
			mPlayerEventCallback.onShowSpeed(speed);
		}
	}

	protected final void onBufferDone() {
		if (mPlayerEventCallback != null) {
			mPlayerEventCallback.onBufferDone();
		}
	}

	protected final void onStartPlay() {
		if (mPlayerEventCallback != null) {
			Log.i(TAG, "onStartPlay");
			mPlayerEventCallback.onStartPlay();

			int headpoint = 0;
			// isPrepared is set only when a callback is present. Without one, seeks stay pending.
			isPrepared = true;
			if (HeadTailSkiper.shouldSkipHead()) {
				headpoint = (int) HeadTailSkiper.getHeadpoint();
				HeadTailSkiper.setShowSkipHeadPromptFlag(true);
				innerSkipHeadPrompt();
			}
			Log.i(TAG, "onStartPlay,headpoint:" + headpoint + ",mSeekWhenPrepared:" + mSeekWhenPrepared);
			if(headpoint!=0 || mSeekWhenPrepared!=0){
				// The later of the head point and the pending seek wins, e.g. head 60000 and
				// pending 30000 seek to 60000.
				innerSetSeekTime(headpoint>mSeekWhenPrepared?headpoint:mSeekWhenPrepared);
				mSeekWhenPrepared=0;
			}
		}
	}
	public abstract void innerPause();

	public abstract void innerPlay();

	public abstract void innerResume();

	public abstract void innerSetPlayUrl(String url);

	public abstract void innerStop();

	public abstract int innerGetCurrentTime();

	public abstract int innerGetTotalTime();

	public abstract void innerSetSeekTime(int seekTime);

	protected final void onPlayEnd() {
		if (mPlayerEventCallback != null) {
			mPlayerEventCallback.onPlayEnd();
		}
	}

	protected final void onPlayError(int errNO) {
		if (mPlayerEventCallback != null) {
			mPlayerEventCallback.onPlayError(errNO);
		}
	}

	// 播放业务 end

	private String getUrlByBittype(String bitType) {
		String url = null;
		for (int i = 0; i < bitTypeList.size(); i++) {
			UrlInfo urlInfo = bitTypeList.get(i);
			Log.i(TAG, "bittype: " + urlInfo.getBitType());
			if (urlInfo.getBitType().equalsIgnoreCase(bitType)) {
				url = urlInfo.getUrl();
				break;
			}
		}
		return url;
	}

	/**
	 * Keeps one URL per bit type, the one with the highest bitrate; on a tie the first one wins.
	 * Example: HD 1500, HD 2000, SD 800 with the default "HD" picks the HD 2000 URL.
	 */
	public String getPlayUrl(ArrayList<UrlInfo> urllist) {
		TreeMap<String, String> urlinfoMap = new TreeMap<String, String>();
		TreeMap<String, Integer> biteratefoMap = new TreeMap<String, Integer>();

		for (int i = 0; i < urllist.size(); i++) {
			String bitetype = urllist.get(i).getBitType();			
			int urlbitrate = urllist.get(i).getBitrate();
			if (!urlinfoMap.containsKey(bitetype)) {
				urlinfoMap.put(bitetype, urllist.get(i).getUrl());
				biteratefoMap.put(bitetype, urlbitrate);

			} else {
				int bitraterec = biteratefoMap.get(bitetype);
				if (urlbitrate > bitraterec) {
					urlinfoMap.put(bitetype, urllist.get(i).getUrl());
					biteratefoMap.put(bitetype, urlbitrate);
				}
			}

		}

		int i = 0;
		String[] bittype = new String[urlinfoMap.size()];
		for (Iterator<Map.Entry<String, String>> iter = urlinfoMap.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			bittype[i] = entry.getKey();
			bitTypeString += entry.getKey() + ",";
			i++;
		}
		ArrayList<Integer> arrayList = sortBittypes(bittype);

		// If no known type is present this falls back to "SD", which may not be in the map, so the
		// URL can be null.
		String bitetypeString = "SD";
		if (arrayList != null && arrayList.size() > 0) {
			int playbitetypenum = getProperBitType(arrayList,
					mapBittype2num(bitratetypeDefault));
			bitetypeString = mapNum2Bittype(playbitetypenum);
		}
		Log.i(TAG, "choosed,bitetype:" + bitetypeString);

		// 初始化变量
		curBitType = bitetypeString;

		String playUrl = urlinfoMap.get(bitetypeString);
		Log.i(TAG, "choose,url:" + playUrl);

		// 放入cache
		urlinfoMapCache = urlinfoMap;

		return playUrl;

	}

	/**
	 * Ranks XD 0, HD 1, SD 2, ST 3 in ascending order. Unknown types are dropped.
	 */
	private static ArrayList<Integer> sortBittypes(String[] s) {

		ArrayList<Integer> bitrate = new ArrayList<Integer>();
		for (int i = 0; i < s.length; i++) {
			if (s[i].equals("XD")) {
				bitrate.add(0);
			} else if (s[i].equals("HD")) {
				bitrate.add(1);
			} else if (s[i].equals("SD")) {
				bitrate.add(2);
			} else if (s[i].equals("ST")) {
				bitrate.add(3);
			}
		}

		Collections.sort(bitrate);

		return bitrate;
	}

	/**
	 * Searches from the preferred rank up to 3, then back down to 0. For example, ranks [0,3] with
	 * preference 1 give 3, and [0] with preference 2 gives 0.
	 */
	private static int getProperBitType(ArrayList<Integer> arrayList,
			int bittypenum) {
		for (int j = bittypenum; j <= 3; j++) {
			for (int i = 0; i < arrayList.size(); i++) {
				if (arrayList.get(i).equals(j)) {
					return arrayList.get(i);
				}
			}
		}
		for (int j = bittypenum; j >= 0; j--) {
			for (int i = 0; i < arrayList.size(); i++) {
				if (arrayList.get(i).equals(j)) {
					return arrayList.get(i);
				}
			}
		}
		return arrayList.get(0);
	}

	private static int mapBittype2num(String bittype) {
		// Unknown types map to 0, the same as XD.
		int bittypenum = 0;
		if (bittype.equals("XD")) {
			bittypenum = 0;
		} else if (bittype.equals("HD")) {
			bittypenum = 1;
		} else if (bittype.equals("SD")) {
			bittypenum = 2;
		} else if (bittype.equals("ST")) {
			bittypenum = 3;
		}
		return bittypenum;
	}

	private static String mapNum2Bittype(int num) {
		// Any number outside 0..3 maps to "XD".
		String bittypeString = "XD";
		if (num == 0)
			bittypeString = "XD";
		else if (num == 1)
			bittypeString = "HD";
		else if (num == 2)
			bittypeString = "SD";
		else if (num == 3)
			bittypeString = "ST";
		return bittypeString;
	}

	private String startAgent(MediaInfo mf, String targeturl,
			HashMap<String, String> header) {
		return HttpAgentProxy.startAgent(mf, targeturl);
	}

	private void stopAgent() {
		HttpAgentProxy.stopAgent();
	}

	public String getRealPlayUrl(MediaInfo mf) {
		String parseUrl = getPlayUrl(mf.getuInfos());
		// The agent is used only when a header is present and the use-agent flag is set. mUseAgent
		// records this so that stop() shuts the agent down.
		if (mf.getmInfo().getHeader() != null && mf.getmInfo().isUseAgent()) {
			mUseAgent = true;
			parseUrl = startAgent(mf, parseUrl, null);
		}

		return parseUrl;
	}

}
