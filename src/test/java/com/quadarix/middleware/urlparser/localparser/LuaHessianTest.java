/*
 * Tests a Lua rule that reads a Hessian service. A local server on a free port serves a page whose
 * div attributes give the service URL and three ids, plus an /album endpoint that answers Hessian
 * calls through a HessianSkeleton backed by a lambda. The parser loads the lua-hessian scripts
 * named in the luas preferences, and the test checks the media URL built from the service answer.
 */
package com.quadarix.middleware.urlparser.localparser;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.caucho.hessian.server.HessianSkeleton;
import com.quadarix.middleware.HostTestRunner;
import com.quadarix.middleware.IParseResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The Lua rule that reads a Hessian service. LuaVm loads its scripts once per process, so this script
 * set has its own class (one JVM per class).
 */
@RunWith(HostTestRunner.class)
public class LuaHessianTest {
	/**
	 * The API the skeleton exposes. The lambda joins its four arguments as
	 * "v<albumid>_<tvId>_<epiStr>_<flag>".
	 */
	public interface Album {
		Object getAlbum(String albumid, String tvId, String epiStr, String flag);
	}

	static HttpServer server;
	static String base;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 picks a free port. base is read right after create so the page body can embed the
		// service address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Album album = (aid, tid, epi, flag) -> "v" + aid + "_" + tid + "_" + epi + "_" + flag;
		HessianSkeleton skeleton = new HessianSkeleton(album, Album.class);
		server.createContext("/album", ex -> {
			ex.getResponseHeaders().add("Content-Type", "application/x-hessian");
			// A length of 0 selects a chunked response, because the Hessian reply is written by
			// invoke after the headers go out.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) {
				skeleton.invoke(ex.getRequestBody(), os);
			} catch (Exception e) {
				// Wrapped because the handler may only throw IOException.
				throw new RuntimeException(e);
			}
		});
		server.createContext("/show.html", ex -> {
			// albumid 202, tvid 303 and epi 4 reach getAlbum. The expected v202_303_4_0 shows that
			// the flag arrives as 0.
			byte[] b = ("<div service=\"" + base + "/album\" albumid=\"202\" tvid=\"303\" epi=\"4\"></div>")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void aHessianRuleHandsTheServiceAnswerToTheScript() {
		Context context = RuntimeEnvironment.getApplication();
		// LocalParser.init reads luaPath from the luas preferences, so it must be written before
		// init.
		context.getSharedPreferences("luas", Context.MODE_PRIVATE).edit()
				.putString("luaPath", new File("src/test/resources/lua-hessian").getAbsolutePath()).commit();
		LocalParser parser = new LocalParser();
		parser.init(context);

		IParseResult r = parser.Parser(base + "/show.html", 1000);
		assertEquals(0, r.getParserStatus());
		assertEquals(base + "/media/v202_303_4_0.mp4", r.getMediaInfo().getuInfos().get(0).getUrl());
	}
}
