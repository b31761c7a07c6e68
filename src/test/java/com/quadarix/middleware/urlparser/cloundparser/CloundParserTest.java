package com.quadarix.middleware.urlparser.cloundparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.beans.HotPointInfo;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.urlparser.UrlParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud parser, against crafted answers of http://parser.example/getUrl. This class serves 127.0.0.1:80 itself
 * (never the services stand-in): the answers are keyed by the `page` parameter, anything else gets status 404.
 */
@RunWith(RobolectricTestRunner.class)
public class CloundParserTest {
	/**
	 * Canned answers keyed by the exact decoded page URL. Any page not in the map gets
	 * [{"status":404}] from the /getUrl handler.
	 */
	static final Map<String, String> answers = new HashMap<String, String>();
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread reads and
	 * clears it. /getUrl entries read "POST <page> <body>", and source fetches read "GET
	 * /source.html".
	 */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static HttpServer server;

	static {
		// Two qualities, HD at 2000 listed before SD at 800, plus two hot points: type 1 at 30 and
		// type 2 at 110. Tests read quality index 0 as HD and point index 1 as the tail.
		answers.put("http://video.example/show.html", json("[{'playFlag':0,'curext':'m3u8','urllist':["
				+ "{'bittype':'HD','bitrate':2000,'duration':120,'dullist':[{'url':'http://video.example/hd.m3u8'}]},"
				+ "{'bittype':'SD','bitrate':800,'dullist':[{'url':'http://video.example/sd.m3u8'}]}],"
				+ "'points':[{'type':'1','time':30,'info':'head'},{'type':'2','time':110,'info':'tail'}]}]"));
		// The vid param must be filled from the source page. Its body holds "vid=xyz123;", so the
		// pattern captures xyz123 and ${vid}.mp4 becomes xyz123.mp4. The Java literal holds \\w,
		// which JSON reads as \w.
		answers.put("http://video.example/flag1.html", json("[{'playFlag':1,'curext':'mp4','param':{'vid':{'rule':1,"
				+ "'source':'http://video.example/source.html','valueMode':'reg','value':'vid=(\\\\w+);'}},"
				+ "'urllist':[{'bittype':'SD','dullist':[{'url':'http://video.example/${vid}.mp4'}]}]}]"));
		// A second-stage answer: the parser must post again for second.html, and the flag test's
		// request log shows the param sent as the body tok=abc.
		answers.put("http://video.example/flag2.html",
				json("[{'playFlag':2,'page':'http://video.example/second.html','param':{'tok':{'rule':2,'value':'abc'}}}]"));
		answers.put("http://video.example/second.html",
				json("[{'playFlag':0,'urllist':[{'bittype':'ST','dullist':[{'url':'http://video.example/second.m3u8'}]}]}]"));
		// Same as flag2, but gone.html has no entry, so the follow-up answer is the 404 and the
		// whole parse fails.
		answers.put("http://video.example/flag2lost.html",
				json("[{'playFlag':2,'page':'http://video.example/gone.html','param':{'tok':{'rule':2,'value':'abc'}}}]"));
		// The duration is the text "2:00" rather than a number, and the test expects this answer
		// to fail.
		answers.put("http://video.example/textduration.html",
				json("[{'playFlag':0,'urllist':[{'bittype':'HD','duration':'2:00','dullist':[{'url':'http://video.example/a.m3u8'}]}]}]"));
	}

	/**
	 * Lets JSON be written with single quotes inside Java literals. Every single quote becomes a
	 * double quote, so no value here can contain an apostrophe.
	 */
	static String json(String s) {
		return s.replace('\'', '"');
	}

	@BeforeClass
	public static void serve() throws Exception {
		// Retries binding port 80 every 500 ms while it is busy. The BindException is rethrown on
		// attempt 31 (i == 30), after 30 sleeps, about 15 seconds in all.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (BindException e) {
				if (i == 30) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		server.createContext("/getUrl", ex -> {
			// Expects the query to be exactly page= followed by the URL-encoded page, and decodes
			// it as UTF-8 to form the map key.
			String page = URLDecoder.decode(ex.getRequestURI().getRawQuery().substring("page=".length()), "UTF-8");
			// The body is logged verbatim so tests can check the params sent on a follow-up. An
			// empty body leaves a trailing space, as in "POST …show.html ".
			requests.add("POST " + page + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			send(ex, answers.getOrDefault(page, "[{\"status\":404}]"));
		});
		// The page that flag1's vid rule fetches. The value is read out of this script text.
		server.createContext("/source.html", ex -> {
			requests.add("GET /source.html");
			send(ex, "<script>var vid=xyz123;</script>");
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Only the log is reset. The server and the answers map stay the same across tests.
	 */
	@Before
	public void clear() {
		requests.clear();
	}

	/**
	 * Always replies with HTTP 200 and the exact byte length, even for the 404 answer, so a
	 * failure must be detected from the JSON body.
	 */
	static void send(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Builds and inits a fresh CloundParser on each call, so no state carries over between the
	 * cases that use it.
	 */
	static IParseResult cloud(String page) {
		CloundParser parser = new CloundParser();
		parser.init(RuntimeEnvironment.getApplication());
		return parser.Parser(page, 0);
	}

	@Test
	public void aPageTheLuaScriptsCannotParseFallsToTheCloudParser() {
		UrlParser parser = UrlParser.getInstance();
		parser.init(RuntimeEnvironment.getApplication());
		// Goes through UrlParser rather than CloundParser. The final assertion shows exactly one
		// /getUrl request, with an empty body.
		IParseResult r = parser.parser("http://video.example/show.html", 0);
		assertEquals(0, r.getParserStatus());
		MediaInfo mf = r.getMediaInfo();
		assertEquals("http://video.example/hd.m3u8", mf.getuInfos().get(0).getUrl());
		assertEquals("HD", mf.getuInfos().get(0).getBitType());
		assertEquals(2000, mf.getuInfos().get(0).getBitrate());
		assertEquals("SD", mf.getuInfos().get(1).getBitType());
		// Index 1 is the type 2 point at time 110 from the show answer.
		HotPointInfo tail = mf.gethInfos().get(1);
		assertEquals("2 110 tail", tail.getType() + " " + tail.getTime() + " " + tail.getInfo());
		assertEquals(Arrays.asList("POST http://video.example/show.html "), requests);
	}

	@Test
	public void paramAnswersAreFilledFromASourcePageOrFollowedToTheSecondAnswer() {
		IParseResult r = cloud("http://video.example/flag1.html");
		assertEquals(0, r.getParserStatus());
		assertEquals("http://video.example/xyz123.mp4", r.getMediaInfo().getuInfos().get(0).getUrl());

		// Cleared so the assertion below lists only the flag2 chain: the first post with an empty
		// body, then second.html with tok=abc.
		requests.clear();
		r = cloud("http://video.example/flag2.html");
		assertEquals(0, r.getParserStatus());
		assertEquals("http://video.example/second.m3u8", r.getMediaInfo().getuInfos().get(0).getUrl());
		assertEquals(Arrays.asList("POST http://video.example/flag2.html ", "POST http://video.example/second.html tok=abc"),
				requests);
	}

	@Test
	public void a404AnswerIsAFailure() {
		IParseResult r = cloud("http://video.example/missing.html");
		assertEquals(1, r.getParserStatus());
		assertEquals(-2, r.getErrCode());
		assertNull(r.getMediaInfo());
	}

	@Test
	public void anAnswerThatCannotBeReadOrAStoppedParseIsAFailure() {
		assertEquals(1, cloud("http://video.example/textduration.html").getParserStatus());
		// This parser has setParse(true) set and is never inited. The result is a failure with no
		// media info.
		CloundParser parser = new CloundParser();
		parser.setParse(true);
		IParseResult r = parser.Parser("http://video.example/show.html", 0);
		assertEquals(1, r.getParserStatus());
		assertNull(r.getMediaInfo());
	}

	@Test
	public void failedParsesLeaveNoParamsOrRequestCountToTheNextParse() {
		// One instance is reused throughout. After the failed flag2lost chain, the next show parse
		// sends just its own request with an empty body, so tok is not carried over. After four
		// failures in a row, show still parses.
		CloundParser parser = new CloundParser();
		parser.init(RuntimeEnvironment.getApplication());
		assertEquals(0, parser.Parser("http://video.example/show.html", 0).getParserStatus());
		assertEquals(1, parser.Parser("http://video.example/flag2lost.html", 0).getParserStatus());
		requests.clear();
		assertEquals(0, parser.Parser("http://video.example/show.html", 0).getParserStatus());
		assertEquals(Arrays.asList("POST http://video.example/show.html "), requests);
		for (int i = 0; i < 4; i++) {
			assertEquals(1, parser.Parser("http://video.example/missing.html", 0).getParserStatus());
		}
		assertEquals(0, parser.Parser("http://video.example/show.html", 0).getParserStatus());
	}

	@Test
	public void priorityZeroChoosesTheLowestBitrateAndOneTheHighest() {
		// Beans built straight from the show JSON. The list is HD 2000 then SD 800, so priority 0
		// returns SD with its URL (bit type at [0], URL at [1]) and priority 1 returns HD.
		ArrayList<Urlbean> list = Json2Object.buildObject(answers.get("http://video.example/show.html")).getUrllist();
		String[] low = Json2Object.getBitypeWithPriority(list, 0);
		assertEquals("SD http://video.example/sd.m3u8", low[0] + " " + low[1]);
		assertEquals("HD", Json2Object.getBitypeWithPriority(list, 1)[0]);
	}
}
