/*
 * Holds static, process-wide state for skipping a video's opening and ending: whether skipping is
 * on, the head and tail points, how early the tail prompt is shown, and flags for prompt shown,
 * tail skipped and tail skip cancelled. Callers ask shouldSkipHead when playback starts. They poll
 * shouldShowSkipTailPrompt and shouldSkipTail with the current position, call checkCancelSkipTail
 * on each seek, and call reset between episodes. reset never touches bUseSkipHeadTail, so the
 * on/off choice carries over to the next episode.
 */
package com.quadarix.middleware.imps;

import android.util.Log;

/*
 * 播放时跳头跳尾的状态管理
 */
public class HeadTailSkiper {

	private static final String TAG = "HeadTailSkiper";

	// 播放时，是否使用跳头跳尾功能。
	private static boolean bUseSkipHeadTail = false;

	// 是否显示跳头的toast。
	private static boolean bShowSkipHeadPrompt = false;

	// 是否已经显示了即将跳尾的toast.
	private static boolean bAlrealyShowSkipTailPrompt = false;

	// 是否已跳过尾段。
	private static boolean bAlreadySkipTail = false;
	
	// 是否取消跳尾。
	private static boolean bCancelSkipTail = false;

	// 到尾段之前多长时间显示提示toast,默认是6秒。
	private static long skipTailPromptTime = 6000;
	
	// 跳头的点。
	private static long headpoint = -1;

	// 跳尾的点。
	private static long tailpoint = -1;

	public static boolean isbAlrealyShowSkipTailPrompt() {
		return bAlrealyShowSkipTailPrompt;
	}

	public static void setbAlrealyShowSkipTailPrompt(
			boolean bAlrealyShowSkipTailPrompt) {
		HeadTailSkiper.bAlrealyShowSkipTailPrompt = bAlrealyShowSkipTailPrompt;
	}

	public static boolean isbCancelSkipTail() {
		return bCancelSkipTail;
	}

	public static void setbCancelSkipTail(boolean bCancelSkipTail) {
		HeadTailSkiper.bCancelSkipTail = bCancelSkipTail;
	}

	public static long getSkipTailPromptTime() {
		return skipTailPromptTime;
	}

	public static void setSkipTailPromptTime(long skipTailPromptTime) {
		HeadTailSkiper.skipTailPromptTime = skipTailPromptTime;
	}

	public static long getHeadpoint() {
		return headpoint;
	}

	public static void setHeadpoint(long headpoint) {
		HeadTailSkiper.headpoint = headpoint;
	}

	public static long getTailpoint() {
		return tailpoint;
	}

	public static void setTailpoint(long tailpoint) {
		HeadTailSkiper.tailpoint = tailpoint;
	}

	public static boolean isUseSkipHeadTail() {
		return bUseSkipHeadTail;
	}

	public static void setUseSkipHeadTail(boolean useSkipHeadTail) {
		Log.i(TAG, "set Skiper: " + useSkipHeadTail);
		HeadTailSkiper.bUseSkipHeadTail = useSkipHeadTail;
	}

	public static boolean isShowSkipHeadPrompt() {
		return bShowSkipHeadPrompt;
	}

	public static void setShowSkipHeadPromptFlag(boolean flag) {
		bShowSkipHeadPrompt = flag;
	}

	public static boolean isbAlreadySkipTail() {
		return bAlreadySkipTail;
	}

	public static void setbAlreadySkipTail(boolean bAlreadySkipTail) {
		HeadTailSkiper.bAlreadySkipTail = bAlreadySkipTail;
	}

	/*
	 * 每seek一次，核对一次 用于盒子播放时，快进到跳尾区域，触发一次toast 点击快退，取消跳尾功能
	 */
	public static void checkCancelSkipTail(int time) {
		/*
		 * 注意：必须在跳尾提示时间以前，才能取消跳尾。当condition1 为true时，condition2控制何时能够取消跳尾。
		 */
		// condition1
		if (time > (tailpoint - skipTailPromptTime)
				|| (bAlrealyShowSkipTailPrompt && time < tailpoint)) {
			// condition2
			bCancelSkipTail = true;
		}

		// 当第二次seek (倒退)，到了合适的位置后再取消取消跳尾功能。
		if (bCancelSkipTail) {
			// Example with tailpoint 100000 and prompt time 6000: a seek to 95000 is past 94000
			// and sets the cancel flag. A later seek back to 90000, with no prompt shown, clears
			// it again. While tailpoint is still -1, any non-negative time sets the flag and this
			// block cannot clear it, but the should* methods ignore that case because they require
			// tailpoint > 0.
			if (!bAlrealyShowSkipTailPrompt
					&& time < (tailpoint - skipTailPromptTime)) {
				bCancelSkipTail = false;
			}
		}

	}

	/*
	 * 每播放一集视频后需要重新重置此处。
	 */
	public static void reset() {
		// 是否显示跳头的toast。
		bShowSkipHeadPrompt = false;

		// 是否已经显示了即将跳尾的toast.
		bAlrealyShowSkipTailPrompt = false;

		// 是否已跳过尾段。
		bAlreadySkipTail = false;

		// 是否取消跳尾。
		bCancelSkipTail = false;

		// 到尾段之前多长时间显示提示toast,默认是6秒。
		skipTailPromptTime = 6000;

		// 跳头的点。
		headpoint = -1;

		// 跳尾的点。
		tailpoint = -1;
	}

	/*
	 * 视频开始播放时调用，判断是否跳头
	 */
	public static boolean shouldSkipHead() {
		Log.i(TAG, "use Skiper: " + bUseSkipHeadTail);
		// An unset point (-1) or a point of 0 never triggers a head skip, even with skipping on.
		if (bUseSkipHeadTail && headpoint > 0) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 需要显示跳尾toast 的判断
	 */
	public static boolean shouldShowSkipTailPrompt(long curTime) {
		// 当用于盒子时，快进到跳尾区域，已经显示跳尾提示toast,不需要再提示。
		if (bUseSkipHeadTail && !bCancelSkipTail && !bAlrealyShowSkipTailPrompt) {
			// Example: tailpoint 120000 and curTime 114000 give 6000 <= 6000, so this returns
			// true. It also holds once past the tail, because the difference turns negative. It
			// keeps returning true until the caller sets bAlrealyShowSkipTailPrompt.
			if (tailpoint > 0 && (tailpoint - curTime) <= skipTailPromptTime) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 判断是否需要跳尾
	 */
	public static boolean shouldSkipTail(long curTime) {
		if (bUseSkipHeadTail) {
			// This is true on every call at or past the tail until the caller sets
			// bAlreadySkipTail or the skip is cancelled.
			if (tailpoint > 0 && curTime >= tailpoint && !bAlreadySkipTail
					&& !bCancelSkipTail) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
