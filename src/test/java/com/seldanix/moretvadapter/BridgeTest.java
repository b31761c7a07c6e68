/*
 * Tests the bridge between a web page and the host player. The services server is started once per
 * class, and before each test HostRecorder.start builds the host on the Robolectric application
 * and records each call into host.calls. Tests drive the page-facing objects through host.page and
 * the player callbacks through host.player, then assert the recorded calls in order or wait for
 * one with host.await. Media can be seeded in MemoryCache under a page URL so setPlayUrl plays
 * those entries. The static helpers build the MediaInfo, UrlInfo and HotPointInfo beans for that.
 */
package com.seldanix.moretvadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadarix.middleware.beans.HotPointInfo;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.beans.MovieInfo;
import com.quadarix.middleware.beans.UrlInfo;
import com.quadarix.middleware.imps.BaseMoreTVPlayerImp;
import com.quadarix.middleware.interfaces.forjs.IMoreTVMediaplayer;
import com.quadarix.middleware.utils.MemoryCache;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import services.ServicesStandIn;

/** The bridge as the host starts it and the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * A page whose parse is expected to lead to demo.mp4, as the played-URL check below shows.
	 */
	static final String DEMO_PAGE = "http://video.example/index.html";
	Context context;
	HostRecorder host;

	@BeforeClass
	public static void services() throws Exception {
		ServicesStandIn.start();
	}

	@Before
	public void start() throws Exception {
		context = RuntimeEnvironment.getApplication();
		host = HostRecorder.start(context);
	}

	@Test
	public void startPutsTheBridgeOnTheWebViewAndUiCallsReachTheHost() {
		assertNotNull(host.page);
		host.page.setKeyTone(3);
		host.page.loadProgress(1f, 2f, 3);
		host.page.hideProgress();
		host.page.netWork().setNetWork();
		// Each host call is recorded as its name and arguments; floats print as 1.0.
		assertEquals(Arrays.asList("setKeyTone 3", "loadProgress 1.0,2.0,3", "hideProgress", "setNetWork"), host.calls);
	}

	@Test
	public void aPagePlaysThroughTheQueueInOrder() throws Exception {
		HostRecorder.awaitScripts(context);
		IMoreTVMediaplayer player = host.page.player();
		player.setPlayUrl(DEMO_PAGE);
		player.play();
		// play and seek reach the host asynchronously, so the test waits for each inner call
		// before the step that depends on it.
		host.await("innerPlay");
		host.player.callStartPlay();
		player.pause();
		player.resume();
		player.setSeekTime(5000);
		host.await("innerSetSeekTime");
		player.setVolume(4);
		player.setMediaPlayerWin(1, 2, 3, 4);
		player.changeScreenMode(1);
		player.stop();

		String url = host.await("innerSetPlayUrl").substring("innerSetPlayUrl ".length());
		assertTrue(url, url.startsWith("http://127.0.0.1:12581/"));
		assertTrue(url, url.contains(URLEncoder.encode("http://video.example/demo.mp4", "UTF-8")));
		assertEquals(7, player.getVolume());
		// Keeps only the inner calls, trimmed to their names, so the order check ignores arguments
		// and runJS events.
		ArrayList<String> inner = new ArrayList<String>();
		for (String call : host.calls) {
			if (call.startsWith("inner")) {
				inner.add(call.split(" ")[0]);
			}
		}
		assertEquals(Arrays.asList("innerSetPlayUrl", "innerPlay", "innerPause", "innerResume", "innerSetSeekTime",
				"innerSetVolume", "innerSetMediaPlayerWin", "innerChangeScreenMode", "innerStop"), inner);
	}

	@Test
	public void aPageThatDoesNotParseGivesAPlayError() throws Exception {
		HostRecorder.awaitScripts(context);
		host.page.player().setPlayUrl("http://video.example/missing.html");
		// Waits for event 9 with any arguments. The assertion below then checks that no
		// innerSetPlayUrl was ever recorded.
		host.await("runJS javascript:onMoreTVMediaPlayerEvent(9,");
		assertFalse(host.calls.toString(), host.calls.toString().contains("innerSetPlayUrl"));
	}

	@Test
	public void playerEventsReachThePage() {
		host.player.callStartPlay();
		host.player.callBuffering(40);
		host.player.callBufferDone();
		host.player.callShowSpeed(300);
		host.player.callPlayError(5);
		host.player.callPlayEnd();
		// In order: start gives 14, buffering gives 2 with the percent, buffer done gives 15,
		// speed gives 20 with the value, error gives 9 with the code, and end gives 6. Unused
		// arguments are 0.
		assertEquals(Arrays.asList("runJS javascript:onMoreTVMediaPlayerEvent(14,0,0,0)",
				"runJS javascript:onMoreTVMediaPlayerEvent(2,40,0,0)", "runJS javascript:onMoreTVMediaPlayerEvent(15,0,0,0)",
				"runJS javascript:onMoreTVMediaPlayerEvent(20,300,0,0)", "runJS javascript:onMoreTVMediaPlayerEvent(9,5,0,0)",
				"runJS javascript:onMoreTVMediaPlayerEvent(6,0,0,0)"), host.calls);
	}

	@Test
	public void thePreferredBitTypePlaysItsHighestBitrateAndChangeBitTypeSwitches() throws Exception {
		String page = "http://video.example/bits.html";
		String sd = "http://video.example/sd800.mp4";
		// Two HD entries and one SD. The HD entry at 2000 is played as its own URL, and
		// getBitTypes reports the current type, then every type: "HD|HD,SD".
		cache(page, media(url("HD", 1500, "http://video.example/hd1500.mp4"), url("HD", 2000, "http://video.example/hd2000.mp4"),
				url("SD", 800, sd)));
		HostRecorder.awaitScripts(context);
		BaseMoreTVPlayerImp player = (BaseMoreTVPlayerImp) host.page.player();
		player.setPlayUrl(page);
		assertEquals("innerSetPlayUrl http://video.example/hd2000.mp4", host.await("innerSetPlayUrl"));
		assertEquals("HD|HD,SD", player.getBitTypes());

		host.calls.clear();
		// Switching to SD plays the SD URL in its encoded form, as the contains check on the
		// encoded URL shows.
		player.changeBitType("SD", 0);
		String url = host.await("innerSetPlayUrl");
		assertTrue(url, url.contains(URLEncoder.encode(sd, "UTF-8")));
	}

	@Test
	public void headPointSeeksOnStartAndTailPointEndsThePlay() throws Exception {
		String page = "http://video.example/skip.html";
		MediaInfo mf = media(url("HD", 1000, "http://v/skip"));
		// Hot point times are in seconds. The head at 30 makes the start seek to 30000 ms.
		mf.gethInfos().add(point("head", 30));
		mf.gethInfos().add(point("tail", 100));
		cache(page, mf);
		IMoreTVMediaplayer player = host.page.player();
		player.useSkip(true);
		player.setPlayUrl(page);
		host.await("innerSetPlayUrl");
		host.player.callStartPlay();
		assertEquals("innerSetSeekTime 30000", host.await("innerSetSeekTime"));
		host.await("innerSkipHeadPrompt");

		// At 95000 ms, 5 s before the tail at 100 s, getCurrentTime only prompts. At 100000 ms it
		// sends end event 6.
		host.currentTime = 95000;
		player.getCurrentTime();
		host.await("innerSkipTailPrompt");
		assertFalse(host.calls.contains("runJS javascript:onMoreTVMediaPlayerEvent(6,0,0,0)"));
		host.currentTime = 100000;
		player.getCurrentTime();
		assertTrue(host.calls.contains("runJS javascript:onMoreTVMediaPlayerEvent(6,0,0,0)"));
		player.useSkip(false);
	}

	@Test
	public void withoutATailPointNoTailPromptShows() throws Exception {
		String page = "http://video.example/notail.html";
		MediaInfo mf = media(url("HD", 1000, "http://v/notail"));
		mf.gethInfos().add(point("head", 30));
		cache(page, mf);
		IMoreTVMediaplayer player = host.page.player();
		player.useSkip(true);
		player.setPlayUrl(page);
		host.await("innerSetPlayUrl");
		host.player.callStartPlay();
		host.await("innerSkipHeadPrompt");
		// Past the head point at 30 s. With no tail point, no tail prompt may appear.
		host.currentTime = 31000;
		player.getCurrentTime();
		player.useSkip(false);
		assertFalse(host.calls.toString(), host.calls.contains("innerSkipTailPrompt"));
	}

	@Test
	public void aPreParseAnswersEvent19AndIsKeptForTheNextParse() throws Exception {
		// Counts downloads of the page. The second parse of the same page again answers event 19,
		// but the count stays 1, so the first result is reused.
		final AtomicInteger fetches = new AtomicInteger();
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/page.html", ex -> {
			fetches.incrementAndGet();
			byte[] body = "<a href=\"http://video.example/demo.mp4\">play</a>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		try {
			HostRecorder.awaitScripts(context);
			String page = "http://127.0.0.1:" + site.getAddress().getPort() + "/page.html";
			host.page.videoCrack().parser(page, 0);
			host.await("runJS javascript:onMoreTVMediaPlayerEvent(19,0,0,0)");
			host.calls.clear();
			host.page.videoCrack().parser(page, 0);
			host.await("runJS javascript:onMoreTVMediaPlayerEvent(19,0,0,0)");
			assertEquals(1, fetches.get());
		} finally {
			site.stop(0);
		}
	}

	/**
	 * Caches the media under the page URL, stamped with the current time.
	 */
	static void cache(String page, MediaInfo mf) {
		MemoryCache.getInstance().addCache(page, mf, System.currentTimeMillis());
	}

	/**
	 * Wraps the lists in new ArrayLists so tests can add hot points to them afterwards.
	 */
	static MediaInfo media(UrlInfo... urls) {
		MediaInfo mf = new MediaInfo();
		mf.setmInfo(new MovieInfo());
		mf.setuInfos(new ArrayList<UrlInfo>(Arrays.asList(urls)));
		mf.sethInfos(new ArrayList<HotPointInfo>());
		return mf;
	}

	static UrlInfo url(String bitType, int bitrate, String url) {
		UrlInfo info = new UrlInfo();
		info.setBitType(bitType);
		info.setBitrate(bitrate);
		info.setUrl(url);
		return info;
	}

	static HotPointInfo point(String type, int time) {
		HotPointInfo point = new HotPointInfo();
		point.setType(type);
		point.setTime(time);
		return point;
	}
}
