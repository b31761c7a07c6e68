/*
 * A test double for the host app's UI and player. start hands one HostRecorder to both the utils
 * and the player adapter through setClassProxy, builds the JavaScript core on them and registers
 * it on a Robolectric WebView under "moretv". It then reads back the registered object as page,
 * which tests drive as the web page would. Each recording method appends a string to calls, and
 * tests poll that list with await. The getters record nothing and return currentTime or fixed
 * values.
 */
package com.seldanix.moretvadapter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host app's UI and player objects in one: records each call the library makes on them. */
public class HostRecorder {
	/**
	 * The library may call from its own threads while the test thread reads, so the list is
	 * synchronized. Iterating it still needs the list's own lock, which await takes.
	 */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public MediaPlayerImplSeldanix player;
	public IJavaScriptCore page;
	/**
	 * volatile, so a value the test sets is seen by whichever thread calls innerGetCurrentTime.
	 */
	public volatile int currentTime = 0;

	/** Starts the library as the host does and returns the object the page finds on its WebView. */
	public static HostRecorder start(Context context) throws Exception {
		HostRecorder host = new HostRecorder();
		UtilsImplSeldanix utils = new UtilsImplSeldanix(context);
		// Both adapters get the same recorder, so UI calls and player calls land in one list in
		// the order they were made.
		utils.setClassProxy(HostRecorder.class, host);
		host.player = new MediaPlayerImplSeldanix(context);
		host.player.setClassProxy(HostRecorder.class, host);
		JavaScriptCoreSeldaNix core = new JavaScriptCoreSeldaNix();
		core.init(context, utils, host.player);
		WebView webView = new WebView(context);
		// addJavascriptInterface is passed as a reflected Method together with the name "moretv".
		// Robolectric's shadow keeps what was registered under that name, and the next line reads
		// it back.
		core.registerJavascript(webView, WebView.class.getMethod("addJavascriptInterface", Object.class, String.class), "moretv");
		host.page = (IJavaScriptCore) shadowOf(webView).getJavascriptInterface("moretv");
		return host;
	}

	/** Waits until the start-up script update has installed the Lua scripts. */
	public static void awaitScripts(Context context) throws InterruptedException {
		// This makes up to 200 polls of 100 ms, about 20 s. A luaVersion key in the "luas"
		// preferences counts as done. On timeout it returns without failing, so callers must
		// assert on the scripts themselves.
		for (int i = 0; i < 200 && !context.getSharedPreferences("luas", Context.MODE_PRIVATE).contains("luaVersion"); i++) {
			Thread.sleep(100);
		}
	}

	/** Waits until a call starting with the prefix has been made, and returns it. */
	public String await(String prefix) throws InterruptedException {
		// This makes up to 400 polls of 50 ms, about 20 s. The lock is held only while scanning
		// and is released during the sleep so the library can append. The earliest matching call
		// is returned.
		for (int i = 0; i < 400; i++) {
			synchronized (calls) {
				for (String call : calls) {
					if (call.startsWith(prefix)) {
						return call;
					}
				}
			}
			Thread.sleep(50);
		}
		// fail throws, so the return below only satisfies the compiler. The message lists every
		// call recorded so far.
		fail("no call " + prefix + " in " + calls);
		return null;
	}

	/**
	 * Arguments are joined after the name. For example, loadProgress(1.5f, 2f, 3) records
	 * "loadProgress 1.5,2.0,3", the string that await matches by prefix.
	 */
	public void runJS(String js) { calls.add("runJS " + js); }
	public void loadProgress(float x, float y, int type) { calls.add("loadProgress " + x + "," + y + "," + type); }
	public void hideProgress() { calls.add("hideProgress"); }
	public void setKeyTone(int mode) { calls.add("setKeyTone " + mode); }
	public void setNetWork() { calls.add("setNetWork"); }
	public void exitApp() { calls.add("exitApp"); }

	public void innerSetPlayUrl(String url) { calls.add("innerSetPlayUrl " + url); }
	public void innerPlay() { calls.add("innerPlay"); }
	public void innerPause() { calls.add("innerPause"); }
	public void innerResume() { calls.add("innerResume"); }
	public void innerStop() { calls.add("innerStop"); }
	public int innerGetCurrentTime() { return currentTime; }
	/**
	 * The total time is always 0, the volume always 7, and innerSetVolume always reports success.
	 */
	public int innerGetTotalTime() { return 0; }
	public void innerSetSeekTime(int time) { calls.add("innerSetSeekTime " + time); }
	public int innerGetVolume() { return 7; }
	public boolean innerSetVolume(int volume) { calls.add("innerSetVolume " + volume); return true; }
	public void innerSetMediaPlayerWin(int x, int y, int w, int h) { calls.add("innerSetMediaPlayerWin " + x + "," + y + "," + w + "," + h); }
	public void innerChangeScreenMode(int mode) { calls.add("innerChangeScreenMode " + mode); }
	public void innerSkipHeadPrompt() { calls.add("innerSkipHeadPrompt"); }
	public void innerSkipTailPrompt() { calls.add("innerSkipTailPrompt"); }
}
