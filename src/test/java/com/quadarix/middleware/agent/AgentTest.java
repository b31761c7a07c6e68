/*
 * Runs the local agent end to end: a JDK HttpServer started once per class plays the upstream,
 * serving fixed bodies and recording each request's headers by path, and each test starts the host
 * before asking the agent for a URL. Requests reach the agent through HttpAgentProxy.startAgent or
 * the host player's setPlayUrl and are read back with HttpURLConnection through open and body.
 * seen is shared by every test and keeps only the latest request per path, so a test reads it
 * right after its own request.
 */
package com.quadarix.middleware.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadarix.middleware.agent.downloader.DownInfo;
import com.quadarix.middleware.agent.downloader.DownloadStream;
import com.quadarix.middleware.agent.downloader.LocalStream;
import com.quadarix.middleware.agent.http.RequestInfo;
import com.quadarix.middleware.agent.m3u8.M3u8Parser;
import com.quadarix.middleware.beans.HotPointInfo;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.beans.MovieInfo;
import com.quadarix.middleware.beans.UrlInfo;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.imps.HttpAgentProxy;
import com.quadarix.middleware.utils.MemoryCache;
import com.seldanix.moretvadapter.HostRecorder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local HTTP agent on 127.0.0.1:12581 between the host player and the stream. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
	/**
	 * Filled by upstream() with (byte)(i * 7), so each offset has a known value: offset 1000 holds
	 * 7000 mod 256 = 88.
	 */
	static final byte[] FILE = new byte[100000];
	static final byte[] SEG0 = "segment-zero-bytes".getBytes();
	static final String M3U8 = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:8.5,\n/hls/seg1.ts\n#EXT-X-ENDLIST\n";
	/**
	 * Written on the server's handler threads and read on the test thread, hence a concurrent map;
	 * a later request to a path replaces the earlier headers.
	 */
	static final Map<String, Headers> seen = new ConcurrentHashMap<String, Headers>();
	static HttpServer upstream;
	static String base;
	HostRecorder host;

	/** Serves /file.bin, /hls/index.m3u8 and /hls/seg0.ts, honouring Range: bytes=N-. */
	@BeforeClass
	public static void upstream() throws Exception {
		for (int i = 0; i < FILE.length; i++) {
			FILE[i] = (byte) (i * 7);
		}
		upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			seen.put(path, ex.getRequestHeaders());
			byte[] body = path.equals("/file.bin") ? FILE : path.equals("/hls/index.m3u8") ? M3U8.getBytes()
					: path.equals("/hls/seg0.ts") ? SEG0 : null;
			if (body == null) {
				// Length -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			String range = ex.getRequestHeaders().getFirst("Range");
			// Only the open form bytes=N- is read: for "bytes=1000-" the text from index 6 to the
			// dash is 1000.
			int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (range != null) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
			}
			// With a range the answer is 206 and starts at the offset, e.g. 99000 bytes of FILE
			// for bytes=1000-.
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
			ex.getResponseBody().write(body, start, body.length - start);
			ex.close();
		});
		upstream.start();
		base = "http://127.0.0.1:" + upstream.getAddress().getPort();
	}

	@AfterClass
	public static void stopUpstream() {
		upstream.stop(0);
	}

	/** The host's start, which starts the agent. */
	@Before
	public void start() throws Exception {
		host = HostRecorder.start(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aMediaWithHeadersPlaysThroughTheAgent() throws Exception {
		String page = "http://video.example/agent.html";
		MediaInfo mf = media(null);
		UrlInfo url = new UrlInfo();
		url.setBitType("HD");
		url.setBitrate(1000);
		url.setUrl(base + "/file.bin");
		mf.setuInfos(new ArrayList<UrlInfo>(Arrays.asList(url)));
		mf.sethInfos(new ArrayList<HotPointInfo>());
		// The entry is keyed by the same page URL passed to setPlayUrl below and stamped with the
		// current time, so it is within its lifetime when the play path runs.
		MemoryCache.getInstance().addCache(page, mf, System.currentTimeMillis());
		host.page.player().setPlayUrl(page);
		// Stripping the "innerSetPlayUrl " prefix from the recorded line leaves the URL handed to
		// the player, which must point at the agent.
		String play = host.await("innerSetPlayUrl").substring("innerSetPlayUrl ".length());
		assertTrue(play, play.startsWith("http://127.0.0.1:12581/"));

		HttpURLConnection c = open(play, "bytes=1000-");
		assertEquals(206, c.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(FILE, 1000, FILE.length), body(c));
		// The upstream got the header set in media() and the same Range the player asked for, so
		// the agent passed both on.
		assertEquals("tok-123", seen.get("/file.bin").getFirst("X-Media-Token"));
		assertEquals("bytes=1000-", seen.get("/file.bin").getFirst("Range"));
	}

	@Test
	public void anM3u8IsRewrittenSoEachSegmentGoesThroughTheAgent() throws Exception {
		HttpURLConnection c = open(HttpAgentProxy.startAgent(media(null), base + "/hls/index.m3u8"), null);
		assertEquals(200, c.getResponseCode());
		String text = new String(body(c));
		assertTrue(text, text.startsWith("#EXTM3U"));
		List<String> segments = new ArrayList<String>();
		for (String line : text.split("\r?\n")) {
			// Lines that are neither blank nor tags are the segment URLs.
			if (!line.isEmpty() && !line.startsWith("#")) {
				assertTrue(line, line.startsWith("http://127.0.0.1:12581/?sessionid="));
				segments.add(line);
			}
		}
		assertEquals(2, segments.size());
		// seg0.ts resolves against the list's directory and /hls/seg1.ts against the host.
		assertTrue(URLDecoder.decode(segments.get(0), "UTF-8").contains("url=" + base + "/hls/seg0.ts"));
		assertTrue(URLDecoder.decode(segments.get(1), "UTF-8").contains("url=" + base + "/hls/seg1.ts"));

		// Only seg0 is fetched, since the upstream serves no /hls/seg1.ts.
		c = open(segments.get(0), null);
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(SEG0, body(c));
	}

	@Test
	public void aLocalFileIsServedFromTheRange() throws Exception {
		File file = File.createTempFile("agent", ".mp4");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.copyOf(FILE, 5000));
		String play = HttpAgentProxy.startAgent(media("mp4"), file.getPath());
		assertTrue(play, play.startsWith("http://127.0.0.1:12581/"));
		HttpURLConnection c = open(play, "bytes=1000-");
		assertEquals(206, c.getResponseCode());
		// The length is the file's 5000 bytes less the 1000 skipped.
		assertEquals("4000", c.getHeaderField("Content-Length"));
		assertArrayEquals(Arrays.copyOfRange(FILE, 1000, 5000), body(c));
	}

	@Test
	public void anUnreachableUpstreamAnswers404() throws Exception {
		int port;
		// Binding and closing yields a port nothing listens on, so each connection to it is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		String dead = "http://127.0.0.1:" + port + "/x";
		// Sniffing the type, a single file and an m3u8 each fail their own way.
		assertEquals(404, open(HttpAgentProxy.startAgent(media(null), dead), null).getResponseCode());
		assertEquals(404, open(HttpAgentProxy.startAgent(media("mp4"), dead), null).getResponseCode());
		assertEquals(404, open(HttpAgentProxy.startAgent(media("m3u8"), dead), null).getResponseCode());
	}

	@Test(timeout = 60000)
	public void anUpstreamCutMidBodyIsNotServedAsComplete() throws Exception {
		try (ServerSocket cut = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				// Accepts one connection, reads the request once, then sends one 10-byte chunk and
				// closes without the terminating zero-length chunk.
				try (Socket s = cut.accept()) {
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			String play = HttpAgentProxy.startAgent(media("mp4"), "http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp4");
			try {
				// Reading the agent's answer must end in an IOException rather than a normal end
				// of stream.
				body(open(play, null));
				fail("a cut body was served as complete");
			} catch (IOException expected) {
			}
		}
	}

	@Test(timeout = 60000)
	public void downloadStreamsReadAByteAtTheOffsetAndSkip() throws Exception {
		File file = File.createTempFile("agent", ".mp4");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.copyOf(FILE, 5000));
		DownInfo.getNewInstance();
		// Both stream types read the same first 5000 bytes of FILE, from upstream and from the
		// temp file, so one set of expectations fits both.
		for (DownloadStream s : new DownloadStream[] { new DownloadStream(), new LocalStream() }) {
			s.Open(request(s instanceof LocalStream ? file.getPath() : base + "/file.bin"));
			byte[] buf = new byte[15];
			// read(buf, 10, 5) puts FILE[0..4] at buf[10..14] and leaves buf[0..9] zero.
			assertEquals(5, s.read(buf, 10, 5));
			assertArrayEquals(Arrays.copyOf(FILE, 5), Arrays.copyOfRange(buf, 10, 15));
			assertArrayEquals(new byte[10], Arrays.copyOf(buf, 10));
			// read() returns the next byte as 0..255, hence the mask.
			assertEquals(FILE[5] & 0xFF, s.read());
			// skip(10) passes FILE[6..15], so the next byte is FILE[16].
			assertEquals(10, s.skip(10));
			assertEquals(FILE[16] & 0xFF, s.read());
			s.close();
		}
	}

	/** A request to the agent for url, as RequestTask gets it. */
	static RequestInfo request(String url) throws Exception {
		// A client socket writes the GET, with the url parameter URL-encoded, to a throwaway
		// server socket, and the accepted side is parsed as HTTPRequest.
		try (ServerSocket ss = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
				Socket c = new Socket("127.0.0.1", ss.getLocalPort())) {
			c.getOutputStream().write(("GET /?url=" + URLEncoder.encode(url, "UTF-8") + " HTTP/1.0\r\n\r\n").getBytes());
			HTTPRequest req = new HTTPRequest(ss.accept());
			assertTrue(req.read());
			return new RequestInfo(req, RequestInfo.TYPE_SINGLEFILE, 0, 0);
		}
	}

	@Test
	public void aRepeatedUpstreamHeaderReachesThePlayerWithEachValue() throws Exception {
		HttpServer twice = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		twice.createContext("/", ex -> {
			ex.getResponseHeaders().add("Cache-Control", "no-cache");
			ex.getResponseHeaders().add("Cache-Control", "no-store");
			ex.sendResponseHeaders(200, SEG0.length);
			ex.getResponseBody().write(SEG0);
			ex.close();
		});
		twice.start();
		try {
			String up = "http://127.0.0.1:" + twice.getAddress().getPort() + "/v.mp4";
			HttpURLConnection c = open(HttpAgentProxy.startAgent(media("mp4"), up), null);
			assertEquals(200, c.getResponseCode());
			// getHeaderField gives one value for the name, so both values must arrive in that one
			// field, comma-separated, in either order.
			List<String> values = Arrays.asList(c.getHeaderField("Cache-Control").split(", "));
			assertEquals(2, values.size());
			assertTrue(values.toString(), values.containsAll(Arrays.asList("no-cache", "no-store")));
			assertArrayEquals(SEG0, body(c));
		} finally {
			twice.stop(0);
		}
	}

	@Test
	public void anM3u8UnderAnHttpsLocationIsRewrittenToWholeUrls() throws Exception {
		String text = M3u8Parser.parserString("#EXTM3U\n#EXTINF:10,\n/hls/a.ts\n#EXTINF:10,\nb.ts\n#EXTINF:10,\nhttps://cdn.example/c.ts\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=1\nhttps://cdn.example/v.m3u8\n", "https://video.example/hls/index.m3u8", "agent?url=", "", 200).toString();
		String[] lines = URLDecoder.decode(text, "UTF-8").split("\r\n");
		// After decoding, lines[2], [4] and [6] are the three segments, each followed by more
		// parameters after &, while lines[8] is the variant and ends with curExt=m3u8; relative
		// names take the https scheme and host.
		assertTrue(lines[2], lines[2].startsWith("agent?url=https://video.example/hls/a.ts&"));
		assertTrue(lines[4], lines[4].startsWith("agent?url=https://video.example/hls/b.ts&"));
		assertTrue(lines[6], lines[6].startsWith("agent?url=https://cdn.example/c.ts&"));
		assertEquals("agent?url=https://cdn.example/v.m3u8&curExt=m3u8", lines[8]);
	}

	/**
	 * A null type leaves the agent to sniff the stream, while mp4 or m3u8 names it; the token
	 * header is what the upstream checks are made against.
	 */
	static MediaInfo media(String type) {
		MovieInfo info = new MovieInfo();
		info.setMediaType(type);
		info.addHeader("X-Media-Token", "tok-123");
		info.setUseAgent(true);
		MediaInfo mf = new MediaInfo();
		mf.setmInfo(info);
		return mf;
	}

	/**
	 * Only configures the connection; it connects on the first getResponseCode or getInputStream
	 * call.
	 */
	static HttpURLConnection open(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	/**
	 * Reads until end of stream and closes it; an upstream cut mid-body surfaces here as an
	 * IOException.
	 */
	static byte[] body(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
		}
		return out.toByteArray();
	}
}
