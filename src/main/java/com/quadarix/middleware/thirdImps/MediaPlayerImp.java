/*
 * Adapter base for a concrete media player: the player reports events through the call methods,
 * which forward to the inherited on-callbacks, while the inner methods it must implement do the
 * actual playback work.
 */
package com.quadarix.middleware.thirdImps;

import com.quadarix.middleware.imps.BaseMoreTVPlayerImp;

public abstract class MediaPlayerImp extends BaseMoreTVPlayerImp {
		


		// Media Player Callback Interface

		public final void callShowSpeed(int speed) {
			onShowSpeed(speed);
		}

		public final void callBuffering(int percent) {
			onBuffering(percent);
		}

		/**
		 * Unlike its sibling call methods this one is not final, so a subclass may override how
		 * buffer-done is reported.
		 */
		public void callBufferDone() {
			onBufferDone();
		}

		public final void callStartPlay() {
			onStartPlay();
		}

		public final void callPlayEnd() {
			onPlayEnd();
		}

		public final void callPlayError(int errNO) {
			onPlayError(errNO);
		}
		
		// MediaPlayer internal implement virtual methods
		@Override
		public abstract void innerSetPlayUrl( String url);
		/**
		 * Like innerSetPlayUrl above, each method here re-declares an inherited one as abstract,
		 * so every concrete player must implement it.
		 */
		@Override
		public abstract void innerPlay();
		@Override
		public abstract void innerStop();
		@Override
		public abstract void innerResume();
		@Override
		public abstract void innerPause();
		@Override
		public abstract int innerGetTotalTime();
		@Override
		public abstract int innerGetCurrentTime();
		@Override
		public abstract void innerSetMediaPlayerWin(int x, int y, int w, int h);
		@Override
		public abstract boolean innerSetVolume(int vol);
		@Override
		public abstract int innerGetVolume();
		@Override
		public abstract void innerSetSeekTime(int time);
		@Override
		public abstract void innerChangeScreenMode(int mode);
		
}
