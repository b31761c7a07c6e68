/*
 * Drives the library the way a host app would, inside a Robolectric test. It first builds UI and
 * player adapters whose host objects only print, or in innerPlay read a URL. It then initialises
 * JavaScriptCoreSeldaNix with them, registers the core on a WebView under "moretv" and reads back
 * the object the WebView holds under that name. The run waits for the "luaVersion" key in the
 * "luas" preferences, then parses, sets and plays the page URL. It polls HostPlayer.ended to learn
 * when innerPlay has finished, and closes with stop and a log upload.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.quadarix.middleware.HostTestRunner;
import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;
import com.seldanix.moretvadapter.JavaScriptCoreSeldaNix;
import com.seldanix.moretvadapter.MediaPlayerImplSeldanix;
import com.seldanix.moretvadapter.UtilsImplSeldanix;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, with Robolectric as the host app: hands its UI and player objects in, starts the
 * library, registers the bridge on a WebView and makes the calls that a page's script would make.
 * Run: mvn -q -Pexample test -Dpage=http://video.example/index.html (services stand-in running).
 */
@RunWith(HostTestRunner.class)
public class HostExample {

	/**
	 * Every method only prints, so the "host ui" output lines show which of these methods were
	 * invoked during the run.
	 */
	public static class HostUi {
		public void runJS(String js) { System.out.println("host ui: runJS " + js); }
		public void loadProgress(float x, float y, int type) { System.out.println("host ui: loadProgress"); }
		public void hideProgress() { System.out.println("host ui: hideProgress"); }
		public void setKeyTone(int mode) { System.out.println("host ui: setKeyTone " + mode); }
		public void setNetWork() { System.out.println("host ui: setNetWork"); }
		public void exitApp() { System.out.println("host ui: exitApp"); }
	}

	public static class HostPlayer {
		/**
		 * Must be assigned before innerPlay runs, because innerPlay calls its start and end
		 * callbacks directly; run sets it before registering the proxy.
		 */
		MediaPlayerImplSeldanix adapter;
		String url;
		/**
		 * Written by whichever thread calls innerPlay and polled by the test thread; volatile
		 * makes that write visible to the polling loop.
		 */
		volatile boolean ended;

		public void innerSetPlayUrl(String url) { System.out.println("host player: innerSetPlayUrl " + url); this.url = url; }
		/**
		 * Reads the whole response of the stored URL only to count its bytes, then reports start
		 * and end to the adapter in that order. If opening or reading throws, the exception
		 * propagates, ended stays false and the test waits its full 30 seconds.
		 */
		public void innerPlay() throws Exception {
			System.out.println("host player: innerPlay");
			long bytes = 0;
			try (InputStream in = new URL(url).openStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes += n;
				}
			}
			System.out.println("host player: read " + bytes + " bytes from " + url);
			adapter.callStartPlay();
			adapter.callPlayEnd();
			ended = true;
		}
		public void innerPause() { System.out.println("host player: innerPause"); }
		public void innerResume() { System.out.println("host player: innerResume"); }
		public void innerStop() { System.out.println("host player: innerStop"); }
		/**
		 * The time and volume getters return fixed values, and innerSetVolume always reports
		 * success; nothing here tracks a playback position.
		 */
		public int innerGetCurrentTime() { return 0; }
		public int innerGetTotalTime() { return 0; }
		public void innerSetSeekTime(int time) { System.out.println("host player: innerSetSeekTime " + time); }
		public int innerGetVolume() { return 0; }
		public boolean innerSetVolume(int volume) { return true; }
		public void innerSetMediaPlayerWin(int x, int y, int w, int h) { System.out.println("host player: innerSetMediaPlayerWin"); }
		public void innerChangeScreenMode(int mode) { System.out.println("host player: innerChangeScreenMode " + mode); }
		public void innerSkipHeadPrompt() { System.out.println("host player: innerSkipHeadPrompt"); }
		public void innerSkipTailPrompt() { System.out.println("host player: innerSkipTailPrompt"); }
	}

	@Test
	public void run() throws Exception {
		// The page can be chosen with -Dpage; otherwise the default URL is used.
		String page = System.getProperty("page", "http://video.example/index.html");
		Context context = RuntimeEnvironment.getApplication();
		UtilsImplSeldanix utils = new UtilsImplSeldanix(context);
		utils.setClassProxy(HostUi.class, new HostUi());
		MediaPlayerImplSeldanix player = new MediaPlayerImplSeldanix(context);
		HostPlayer hostPlayer = new HostPlayer();
		hostPlayer.adapter = player;
		// Registered after adapter is set, so any innerPlay call already has its adapter.
		player.setClassProxy(HostPlayer.class, hostPlayer);

		JavaScriptCoreSeldaNix core = new JavaScriptCoreSeldaNix();
		core.init(context, utils, player);
		WebView webView = new WebView(context);
		// The WebView method is passed in reflectively as addJavascriptInterface(Object, String),
		// together with the name the page would use.
		core.registerJavascript(webView, WebView.class.getMethod("addJavascriptInterface", Object.class, String.class), "moretv");
		// Robolectric's WebView shadow keeps the objects added as JavaScript interfaces, so the
		// bridge can be fetched back by name and called like a script would.
		IJavaScriptCore bridge = (IJavaScriptCore) shadowOf(webView).getJavascriptInterface("moretv");

		// Polls at most 100 times with 100 ms sleeps, about 10 seconds, and stops early once the
		// key exists. If the key never appears, the run still continues and the next line prints
		// "none".
		for (int i = 0; i < 100 && !context.getSharedPreferences("luas", Context.MODE_PRIVATE).contains("luaVersion"); i++) {
			Thread.sleep(100);
		}
		System.out.println("page: scripts installed: " + context.getSharedPreferences("luas", Context.MODE_PRIVATE).getString("luaVersion", "none"));
		bridge.videoCrack().parser(page, 0);
		bridge.player().setPlayUrl(page);
		bridge.player().play();
		// Waits at most 300 × 100 ms, about 30 seconds, for innerPlay to finish.
		for (int i = 0; i < 300 && !hostPlayer.ended; i++) {
			Thread.sleep(100);
		}
		bridge.player().stop();
		bridge.log().uploadLog("demo", page);
		// Keeps the test method running one more second after the last bridge call.
		Thread.sleep(1000);
	}
}
