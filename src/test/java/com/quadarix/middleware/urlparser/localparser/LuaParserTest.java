/*
 * Tests the Lua-driven LocalParser and its HTTP session against a local server on a free port. The
 * server serves pages with and without a video link, two cookie-setting endpoints, and a gzipped
 * echo of method, Cookie, User-Agent and X-Token. parserWithScripts writes the script folder to
 * the luas preferences before init. luaVm builds a separate Lua state through private constructors
 * so loading and rule running can be checked on other script folders. The cases cover error codes
 * for missing scripts, missing links and unreadable pages, per-host cookies, gzip and headers,
 * status 600 on a refused connection, reloading after a failed load, and the nextRule call on a
 * failed read.
 */
package com.quadarix.middleware.urlparser.localparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.beans.MovieInfo;
import com.quadarix.middleware.beans.UrlInfo;
import com.quadarix.middleware.urlAgent.luaModule.EasyHttpSession;
import com.quadarix.middleware.urlAgent.luaModule.LuaEngine;
import com.quadarix.middleware.urlAgent.luaModule.LuaVm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.keplerproject.luajava.LuaStateFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Lua parser: LocalParser runs the stand-in script set (stubs/services/lua) on pages of a local server.
 * LuaVm loads its scripts once per process, so the missing-script-set case must run first (names sort it first).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LuaParserTest {
	static HttpServer server;
	static String base;

	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The src is relative; the scripts resolve it against the page, as the expected base +
		// "/media/movie.mp4?k=1" shows.
		server.createContext("/page.html", ex -> reply(ex, 200, "<html><video src=\"/media/movie.mp4?k=1\"></video></html>"));
		server.createContext("/nolink.html", ex -> reply(ex, 200, "<html><p>no video here</p></html>"));
		server.createContext("/login", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			reply(ex, 200, "ok");
		});
		server.createContext("/relogin", ex -> {
			// This value ends in '=', which the session has to keep when it stores the cookie.
			ex.getResponseHeaders().add("Set-Cookie", "sid=YWI=; Path=/");
			reply(ex, 200, "ok");
		});
		// echoes the request, gzipped
		server.createContext("/echo", ex -> {
			// Absent headers print as null, so the echo shows exactly which headers the session
			// sent.
			String echo = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|"
					+ ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("X-Token");
			// Drains any POST body before the reply is sent.
			ex.getRequestBody().readAllBytes();
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
				out.write(echo.getBytes(StandardCharsets.UTF_8));
			}
			// The gzip encoding makes the session decompress the body, and X-Reply lets the test
			// see the response headers in serialized form.
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			ex.getResponseHeaders().add("X-Reply", "yes");
			ex.sendResponseHeaders(200, gz.size());
			try (OutputStream os = ex.getResponseBody()) {
				os.write(gz.toByteArray());
			}
		});
		server.start();
		// base is built only after start. The port was already fixed by create.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Sends the status with the exact length and closes the body stream, which ends the exchange.
	 */
	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	static LocalParser parserWithScripts(String luaPath) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("luas", Context.MODE_PRIVATE).edit().putString("luaPath", luaPath).commit();
		LocalParser parser = new LocalParser();
		parser.init(context);
		return parser;
	}

	static String standInScripts() {
		return new File("stubs/services/lua").getAbsolutePath();
	}

	/**
	 * Reaches the private no-argument constructor. Each call gives a new session with no cookies,
	 * user agent or extra headers.
	 */
	static EasyHttpSession session() throws Exception {
		Constructor<EasyHttpSession> c = EasyHttpSession.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	// a Lua state of its own, beside the engine's, on the script set in folder
	static LuaVm luaVm(String folder) throws Exception {
		// The engine is created first. The new state is then registered, and its index is passed
		// to LuaVm's private int constructor.
		LuaEngine.GetInstance();
		Constructor<LuaVm> c = LuaVm.class.getDeclaredConstructor(int.class);
		c.setAccessible(true);
		LuaVm vm = c.newInstance(LuaStateFactory.insertLuaState(LuaStateFactory.newLuaState()));
		vm.setPath(new File(folder).getAbsolutePath());
		return vm;
	}

	@Test
	public void aMissingScriptSetBeforeAnyLoadGivesMinus11() {
		// A folder under target that does not exist. The result is status 1, code -11 and no media
		// info.
		IParseResult r = parserWithScripts(new File("target/no-such-lua-folder").getAbsolutePath()).Parser(base + "/page.html", 1);
		assertEquals(1, r.getParserStatus());
		assertEquals(-11, r.getErrCode());
		assertNull(r.getMediaInfo());
	}

	@Test
	public void localParserParsesAPageIntoTheMediaLink() {
		String page = base + "/page.html";
		// Beyond the URL, the scripts must report bit type HD and media type mp4, set both
		// fromPage and the Referer header to the page URL, and set useAgent.
		IParseResult r = parserWithScripts(standInScripts()).Parser(page, 1000);
		assertEquals(0, r.getParserStatus());
		assertEquals(0, r.getErrCode());
		UrlInfo u = r.getMediaInfo().getuInfos().get(0);
		assertEquals(base + "/media/movie.mp4?k=1", u.getUrl());
		assertEquals("HD", u.getBitType());
		MovieInfo m = r.getMediaInfo().getmInfo();
		assertEquals("mp4", m.getMediaType());
		assertEquals(page, m.getFromPage());
		assertEquals(page, m.getHeader().get("Referer"));
		assertTrue(m.isUseAgent());
	}

	@Test
	public void pagesWithoutALinkOrUnreadableMapToTheirCodes() {
		LocalParser parser = parserWithScripts(standInScripts());
		// "video src not suport" -> -7
		IParseResult r = parser.Parser(base + "/nolink.html", 1);
		assertEquals(1, r.getParserStatus());
		assertEquals(-7, r.getErrCode());
		assertNull(r.getMediaInfo());
		// 404: "page not read", not a known message -> -2
		r = parser.Parser(base + "/missing.html", 1);
		assertEquals(1, r.getParserStatus());
		assertEquals(-2, r.getErrCode());
	}

	@Test
	public void easyHttpSessionKeepsCookiesPerHostReadsGzipAndSendsHeaders() throws Exception {
		EasyHttpSession s = session();

		// /login sets sid=abc. Every later echo to this host shows it as "sid=abc;" in the Cookie
		// header.
		assertEquals(200, s.getStatus(s.getResponse(base + "/login")));
		s.setUserAgent("LuaTest/1");
		s.setHeader("X-Token", "t1");
		HttpResponse r = s.getResponse(base + "/echo");
		assertEquals(200, s.getStatus(r));
		// The message argument prints the serialized headers if the check fails. The text is
		// lowercased so the header-name case does not matter.
		assertTrue(s.getSerializedHeader(r), s.getSerializedHeader(r).toLowerCase().contains("\"x-reply\":\"yes\""));
		assertEquals("GET|sid=abc;|LuaTest/1|t1", s.getContent(r));

		s.setMethod("post");
		assertEquals("POST|sid=abc;|LuaTest/1|t1", s.getContent(s.getResponse(base + "/echo")));
		// a cookie set again replaces the old one and keeps the '=' of its value
		s.getResponse(base + "/relogin");
		assertEquals("POST|sid=YWI=;|LuaTest/1|t1", s.getContent(s.getResponse(base + "/echo")));

		// another host drops the cookies
		s.setMethod("get");
		// localhost reaches the same server under a different host name. No cookie is sent, so the
		// echo shows null, while User-Agent and X-Token still go out.
		String other = "http://localhost:" + server.getAddress().getPort() + "/echo";
		assertEquals("GET|null|LuaTest/1|t1", s.getContent(s.getResponse(other)));

		// nothing answers: status 600, which the rule loop hands to the script as a failed read
		int closed;
		// Binds a free port and closes it at once, so a request to that port finds nothing
		// listening.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = ss.getLocalPort();
		}
		assertEquals(600, s.getStatus(s.getResponse("http://127.0.0.1:" + closed + "/")));
	}

	@Test
	public void scriptsThatFailedToLoadAreLoadedAgainAndSiteScriptsAfterAFailedOneLoad() throws Exception {
		// lua-broken fails to load. Pointing the same vm at lua-rules and calling init again then
		// succeeds, so a failed load does not block a later one, and the site function returns
		// "site".
		LuaVm vm = luaVm("src/test/resources/lua-broken");
		assertFalse(vm.init());
		vm.setPath(new File("src/test/resources/lua-rules").getAbsolutePath());
		assertTrue(vm.init());
		assertEquals("site", vm.callFunction("site", null));
	}

	@Test
	public void failedReadCallsTheNextRuleOnce() throws Exception {
		LuaVm vm = luaVm("src/test/resources/lua-rules");
		assertTrue(vm.init());
		// runRule is private and reached by reflection. The rule's only URL returns 404 and its
		// nextRule is "failed", and the expected "0|1" is what that path yields with the lua-rules
		// scripts.
		Method runRule = LuaEngine.class.getDeclaredMethod("runRule", LuaVm.class, String.class, EasyHttpSession.class);
		runRule.setAccessible(true);
		String rule = "{\"nextRule\":\"failed\",\"type\":\"data\",\"protocol\":\"http\",\"method\":\"get\",\"urls\":[\""
				+ base + "/missing.html\"]}";
		assertEquals("0|1", runRule.invoke(LuaEngine.GetInstance(), vm, rule, session()));
	}
}
