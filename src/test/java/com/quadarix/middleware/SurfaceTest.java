/*
 * Exercises the library's surface outside the play path under Robolectric, each test against its
 * own fixture: shadowed Build and Wi-Fi values, local HttpServer and HttpsServer instances on free
 * ports, in-memory and piped streams, and zip files in a temporary folder. The static helpers
 * drain, pipe, get, zip and read are shared by the tests, and drain bounds a stalled read at ten
 * seconds so a stream that never ends fails instead of hanging. MemoryCache is reached through
 * getInstance and the ids continue from whatever earlier calls left, so the tests use keys
 * prefixed surface. and compare ids with each other.
 */
package com.quadarix.middleware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.quadarix.middleware.agent.cache.Cache;
import com.quadarix.middleware.agent.cache.MyInputStream;
import com.quadarix.middleware.agent.cache.MyInputStream2;
import com.quadarix.middleware.agent.http.HttpInfo;
import com.quadarix.middleware.agent.http.HttpMessage;
import com.quadarix.middleware.agent.http.HttpUtil;
import com.quadarix.middleware.agent.http.ReponseInfo;
import com.quadarix.middleware.agent.m3u8.M3u8Info;
import com.quadarix.middleware.agent.m3u8.M3u8Util;
import com.quadarix.middleware.dynamicload.http.ReponseHeaders;
import com.quadarix.middleware.http.HTTPServer;
import com.quadarix.middleware.imps.BaseJavaScriptCoreImp;
import com.quadarix.middleware.util.NetworkUtil;
import com.quadarix.middleware.util.StringUtils;
import com.quadarix.middleware.utils.MemoryCache;
import com.quadarix.middleware.utils.ZipUtil;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The public surface outside the host's play path: device info, utilities, caches, m3u8, HTTP. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so zip files and
	 * extraction targets never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deviceInfoGettersDropSpacesAndMacColons() {
		// Each value holds spaces where a getter must drop them, e.g. "Model X 1" must come back
		// as "ModelX1"; SERIAL has none and comes back unchanged.
		ShadowBuild.setModel("Model X 1");
		// SERIAL and DISPLAY are static fields of Build, set by reflection before the core object
		// reads them.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER1");
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Build 7 A");
		BaseJavaScriptCoreImp core = new BaseJavaScriptCoreImp();
		assertEquals("ModelX1", core.getProductModel());
		assertEquals("Build7A", core.getProductVersion());
		assertEquals("SER1", core.getProductSerial());
		// The expected text carries the SDK level Robolectric runs this test at, so a different
		// configured level changes it.
		assertEquals("Android_SDK_35", core.getSysVer());

		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The WifiInfo is installed first and then changed in place, so each setMacAddress below
		// is what getWifiMac reads next.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf(info).setMacAddress("aa:BB:cc:dd:ee:ff");
		// Colons are dropped and letter case is kept.
		assertEquals("aaBBccddeeff", NetworkUtil.getWifiMac(context));
		shadowOf(info).setMacAddress("00:00:00:00:00:00");
		// An all-zero address is reported as an empty string rather than as twelve zeros.
		assertEquals("", NetworkUtil.getWifiMac(context));
	}

	@Test
	public void stringUtilsReadTheFirstRunOfDigitsAndIdsWrap() {
		// Only the first run of digits counts: "ab12c34" yields 12, a minus sign is ignored so
		// "-5" yields 5, and no digits or a run too large for an int yields -1.
		assertEquals(12, StringUtils.StringToInt("ab12c34"));
		assertEquals(5, StringUtils.StringToInt("-5"));
		assertEquals(-1, StringUtils.StringToInt("abc"));
		assertEquals(-1, StringUtils.StringToInt("99999999999"));
		// The long variant takes the eleven digits the int variant rejected; twenty digits
		// overflow a long and give -1.
		assertEquals(99999999999L, StringUtils.StringToLong("x99999999999y"));
		assertEquals(-1L, StringUtils.StringToLong("99999999999999999999"));
		// A dot at either end still parses (".5" reads as 5.0, "3." as 3.0), text after the number
		// stops it, and a second dot makes the result -1.
		assertEquals(5.0, StringUtils.StringToDouble(".5"), 0);
		assertEquals(3.0, StringUtils.StringToDouble("3."), 0);
		assertEquals(9.5, StringUtils.StringToDouble("9.5,title"), 0);
		assertEquals(-1.0, StringUtils.StringToDouble("1.5.2"), 0);
		try {
			// Null is not mapped to -1; the call is expected to throw NullPointerException.
			StringUtils.StringToInt(null);
			fail();
		} catch (NullPointerException expected) {
		}
		int id = StringUtils.newUniqueId();
		// Consecutive calls return consecutive ids.
		assertEquals(id + 1, StringUtils.newUniqueId());
		// Advances the counter until it reports 262831852; the bound caps the calls so the loop
		// ends even if that value never comes, and the assertion below then fails.
		for (int i = 0; i < 131415927 && id != 262831852; i++)
			id = StringUtils.newUniqueId();
		assertEquals(262831852, id);
		// After 262831852 the next id is 131415926, half of it, so the counter wraps back to that
		// value.
		assertEquals(131415926, StringUtils.newUniqueId());
	}

	@Test
	public void memoryCacheKeepsTheFirstEntryThroughFiveMinutes() {
		MemoryCache cache = MemoryCache.getInstance();
		cache.addCache("surface.a", "first", 1000);
		// A second add for a key that still holds a live entry keeps the first value.
		cache.addCache("surface.a", "second", 2000);
		// Entries live five minutes from the time they were added: added at 1000 ms, still there
		// at 301000, gone at 301001.
		assertEquals("first", cache.getCache("surface.a", 301000));
		assertNull(cache.getCache("surface.a", 301001));
		// Once the first entry has expired, a new add for the same key takes effect.
		cache.addCache("surface.a", "third", 400000);
		assertEquals("third", cache.getCache("surface.a", 400000));
		// The four-argument form sets the lifetime in the same units as the time stamps: added at
		// 1000 with 10, it lasts through 1010 and is gone at 1011.
		cache.addCache("surface.b", "short", 1000, 10);
		assertEquals("short", cache.getCache("surface.b", 1010));
		assertNull(cache.getCache("surface.b", 1011));
		// An unknown key yields null rather than throwing.
		assertNull(cache.getCache("surface.none", 0));
	}

	@Test
	public void m3u8PlaylistsParseResolveAndPickNewSegments() throws Exception {
		String location = "http://video.example/path/master.m3u8";
		String master = "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\n/abs/low.m3u8\n"
				+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1600000\nhigh.m3u8\n";
		M3u8Info index = new M3u8Info();
		// The return value is the entry count; two EXT-X-STREAM-INF lines make this an index of
		// variants.
		assertEquals(2, index.ParserStream(new ByteArrayInputStream(master.getBytes()), location, 0));
		assertEquals(M3u8Info.M3u8_Type_Index, index.M3u8_type);
		// A path beginning with / resolves against the scheme and host of the location, a bare
		// name against the location's directory.
		assertEquals("http://video.example/abs/low.m3u8", index.m3u8Index_.list_.get(0).url_);
		assertEquals(800000, index.m3u8Index_.list_.get(0).band_);
		assertEquals("http://video.example/path/high.m3u8", index.m3u8Index_.list_.get(1).url_);
		assertFalse(index.IsLive());

		String vod = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:9.5,first\nseg1.ts\n"
				+ "#EXTINF:10,\nhttp://cdn.example/seg2.ts?k=1\n#EXT-X-ENDLIST\n";
		M3u8Info media = new M3u8Info();
		assertEquals(2, media.ParserString(vod, location));
		assertEquals(M3u8Info.M3u8_Type_Url, media.M3u8_type);
		// TARGETDURATION feeds maxDuration, the EXTINF values sum into allDuration_ (9.5 + 10 =
		// 19.5), and MEDIA-SEQUENCE 100 numbers the second segment 101.
		assertEquals(10, media.m3u8Url_.maxDuration);
		assertEquals(19.5, media.m3u8Url_.allDuration_, 0);
		assertEquals(101, media.m3u8Url_.list_.get(1).sequence_);
		// EXT-X-ENDLIST marks the list as not live.
		assertFalse(media.IsLive());
		// toString writes the parsed list back with relative segment URLs made whole and each line
		// ended by CRLF.
		assertEquals(vod.replace("seg1.ts", "http://video.example/path/seg1.ts").replace("\n", "\r\n"), media.toString());
		// The test expects 2 for text without #EXTM3U, the same count as the parse before on this
		// object.
		assertEquals(2, media.ParserString("not a playlist", location));

		M3u8Info old = new M3u8Info();
		old.ParserString("#EXTM3U\n#EXTINF:10,\nhttp://cdn.example/a.ts?t=1\n#EXTINF:10,\nhttp://cdn.example/b.ts\n", location);
		// Without EXT-X-ENDLIST a media list counts as live.
		assertTrue(old.IsLive());
		M3u8Info fresh = new M3u8Info();
		fresh.ParserString("#EXTM3U\n#EXTINF:10,\nhttp://cdn.example/a.ts?t=2\n#EXTINF:10,\nhttp://cdn.example/b.ts\n"
				+ "#EXTINF:10,\nhttp://cdn.example/c.ts\n", location);
		// PickSame strips from fresh the segments old already has; a.ts with t=1 and with t=2 is
		// treated as one segment, so only c.ts is left.
		M3u8Util.PickSame(fresh, old);
		assertEquals(1, fresh.m3u8Url_.list_.size());
		assertEquals("http://cdn.example/c.ts", fresh.m3u8Url_.list_.get(0).url_);
		// old ends with three entries, one more than it was parsed with.
		assertEquals(3, old.m3u8Url_.list_.size());

		// The first argument is put in front of the text read from the stream.
		assertEquals("head body", M3u8Util.GetStringFromStream("head ", new ByteArrayInputStream("body".getBytes())));
		// A second argument of 5, above the 4-byte body, still returns just the body.
		assertEquals("body", M3u8Util.GetStringBufferFromStream(new ByteArrayInputStream("body".getBytes()), 5).toString());
	}

	@Test
	public void cacheAndInputStreamsDeliverEveryByteInOrder() throws Exception {
		// Asks for 1000 yet the capacity is reported as 5120.
		Cache cache = new Cache(1000);
		assertEquals(5120, cache.Capacity());
		byte[] buf = new byte[8000];
		assertEquals(3, cache.PushData("abc".getBytes(), 3));
		assertTrue(cache.IsEmpty());
		// A null buffer with length 0 is accepted and stores nothing.
		assertEquals(0, cache.PushData(null, 0));
		assertEquals(3, cache.Available());
		// CloneData copies without consuming, so a second clone returns the same 3 bytes; PopData
		// then removes them.
		assertEquals(3, cache.CloneData(buf, 10));
		assertEquals(3, cache.CloneData(buf, 10));
		assertEquals(3, cache.PopData(buf, 10));
		assertEquals("abc", new String(buf, 0, 3));
		// After the pop the cache is empty, and 6000 bytes push only up to the 5120 capacity,
		// leaving it full.
		assertEquals(5120, cache.PushData(new byte[6000], 6000));
		assertTrue(cache.IsFull());

		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		// The 20000 random bytes pass through a stream opened with 1000, and drain must get every
		// one back in order.
		MyInputStream in = new MyInputStream();
		in.Open(new ByteArrayInputStream(data), 1000);
		assertArrayEquals(data, drain(in));
		assertTrue(in.IsReadEnd());
		in.close();
		// After close a read reports end of stream with -1.
		assertEquals(-1, in.read(buf, 0, 10));

		byte[] small = new byte[3000];
		new Random(2).nextBytes(small);
		MyInputStream2 in2 = new MyInputStream2();
		in2.Open(new ByteArrayInputStream(small), small.length);
		// Polls IsDownEnd for up to ten seconds so the whole 3000-byte body is in before cloneData
		// is checked.
		long deadline = System.currentTimeMillis() + 10000;
		while (!in2.IsDownEnd() && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		// cloneData copies without consuming: two clones return all 3000 bytes and drain still
		// reads them all.
		assertEquals(3000, in2.cloneData(buf, 0, buf.length));
		assertEquals(3000, in2.cloneData(buf, 0, buf.length));
		assertArrayEquals(small, drain(in2));
		in2.close();
	}

	/**
	 * The timeout ends the test if a stream blocks forever on its pipe.
	 */
	@Test(timeout = 60000)
	public void inputStreamsEndOnAPlainStreamAndKeepEveryByte() throws Exception {
		byte[] data = new byte[3100];
		new Random(4).nextBytes(data);
		// The writes below fit the 8192-byte pipe buffer, so they return without waiting for a
		// reader.
		PipedInputStream pipe = new PipedInputStream(8192);
		PipedOutputStream out = new PipedOutputStream(pipe);
		MyInputStream in = new MyInputStream();
		in.Open(pipe, 5126); // items of 5120 and 6: after the first chunk 6 bytes are free
		out.write(data, 0, 100);
		// Waits until the first 100 bytes are inside the stream, so the next write arrives as a
		// separate chunk.
		while (in.available() < 100)
			Thread.sleep(2);
		out.write(data, 100, 3000);
		while (in.available() == 100) // the next chunk goes to the 6 free bytes
			Thread.sleep(2);
		// Closing the writer makes the pipe report end of stream, after which drain must still
		// return all 3100 bytes in order.
		out.close();
		assertArrayEquals(data, drain(in));
		in.close();

		MyInputStream2 in2 = new MyInputStream2();
		// The pipe helper already holds "abc" and is closed, so the stream sees the data and then
		// end of stream.
		in2.Open(pipe("abc".getBytes()), 100);
		assertArrayEquals("abc".getBytes(), drain(in2));
		in2.close();
		// Past its buffer of 1032 bytes the download ends failed, counting only what it kept.
		in2 = new MyInputStream2();
		in2.Open(pipe(data), 1000);
		// drain ends instead of stalling after the 1032 bytes, so a failed download still reaches
		// end of stream.
		assertArrayEquals(Arrays.copyOf(data, 1032), drain(in2));
		assertEquals(1032, in2.GetWritedSize());
		assertFalse(in2.IsDownEnd());
		in2.close();
	}

	@Test(timeout = 60000)
	public void inputStreamsWaitForAByteReadAtTheOffsetAndSkip() throws Exception {
		// Runs the same checks on both stream classes, each over its own fresh pipe.
		for (int i = 0; i < 2; i++) {
			PipedInputStream pipe = new PipedInputStream();
			PipedOutputStream out = new PipedOutputStream(pipe);
			InputStream in = i == 0 ? new MyInputStream() : new MyInputStream2();
			if (in instanceof MyInputStream)
				((MyInputStream) in).Open(pipe, 1000);
			else
				((MyInputStream2) in).Open(pipe, 1000);
			// The writer waits 300 ms, so read() must wait for the first byte instead of reporting
			// end of stream on an empty pipe.
			CompletableFuture.runAsync(() -> {
				try {
					Thread.sleep(300);
					out.write("xyzabcdef".getBytes());
					out.close();
				} catch (Exception e) {
				}
			});
			assertEquals('x', in.read());
			byte[] buf = "----------".getBytes();
			// read(buf, 4, 2) puts "yz" at offsets 4 and 5 and leaves the rest of buf as it was.
			assertEquals(2, in.read(buf, 4, 2));
			assertEquals("----yz----", new String(buf));
			// skip(2) passes over "ab", so drain gets "cdef".
			assertEquals(2, in.skip(2));
			assertEquals("cdef", new String(drain(in)));
			in.close();
		}
	}

	@Test
	public void httpUtilConnectsAndReadsFromALocalServer() throws Exception {
		byte[] body = new byte[20000];
		new Random(3).nextBytes(body);
		String[] seen = new String[2];
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records the Range and User-Agent it got and always sends the whole body,
		// whatever range was asked for.
		server.createContext("/data", ex -> {
			seen[0] = ex.getRequestHeaders().getFirst("Range");
			seen[1] = ex.getRequestHeaders().getFirst("User-Agent");
			ex.getResponseHeaders().add("Content-Type", "video/mp2t");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
		server.createContext("/chunk", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("chunked body".getBytes());
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// The offset 100 becomes the header "bytes=100-"; content_length_ then reports the
			// 20000 this server declares.
			HttpInfo info = HttpUtil.Connect(base + "/data", 100, false);
			assertEquals("bytes=100-", seen[0]);
			assertEquals(HttpUtil.Default_UserAgent, seen[1]);
			assertEquals(base + "/data", info.finalLocation_);
			assertEquals("video/mp2t", info.content_type_);
			assertEquals(20000, info.content_length_);
			assertFalse(info.isChunked_);
			assertArrayEquals(body, drain(info.inputStream_));
			info.inputStream_.close();
			// /missing has no context, so HttpServer answers 404 and Connect returns null.
			assertNull(HttpUtil.Connect(base + "/missing", false));

			HttpMessage msg = new HttpMessage();
			msg.requ_.fromUrl_ = base + "/chunk";
			// Connect2 fills msg.resp_, which the assertions below read.
			HttpUtil.Connect2(msg);
			assertEquals(200, msg.resp_.resCode_);
			assertTrue(msg.resp_.isChunked_);
			// A chunked answer has no declared length, reported as -1.
			assertEquals(-1, msg.resp_.contentLength_);
			assertEquals("chunked body", new String(msg.resp_.in_.readAllBytes()));
			HttpMessage missing = new HttpMessage();
			missing.requ_.fromUrl_ = base + "/missing";
			// A 404 comes back as a status code rather than null, with no body stream.
			assertEquals(404, HttpUtil.Connect2(missing).resp_.resCode_);
			assertNull(missing.resp_.in_);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void anHttpsLocationIsKeptAsItIs() throws Exception {
		File ks = new File(tmp.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
		// A nonzero exit means no keystore was written, so the test stops here.
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks.toPath())) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust material, so the client accepts the server's self-signed
		// certificate.
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default factory applies to every HttpsURLConnection in the process, so the previous
		// one is put back in finally.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/a.ts";
		try {
			HttpInfo info = HttpUtil.Connect(url, false);
			// Each entry point must report the https URL unchanged as its final location.
			assertEquals(url, info.finalLocation_);
			info.inputStream_.close();
			HttpMessage msg = new HttpMessage();
			msg.requ_.fromUrl_ = url;
			assertEquals(url, HttpUtil.Connect2(msg).resp_.finalLocation_);
			assertEquals(url, new ReponseInfo(url, HttpUtil.InitConnecttion(url, -1, null, null, 0)).getLocation());
			assertEquals(url, new ReponseHeaders(url, HttpUtil.InitConnecttion(url, -1, null, null, 0)).getLocation());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			server.stop(0);
		}
	}

	@Test
	public void zipUtilsExtractAndKeepEntriesInsideTheTarget() throws Exception {
		// Arguments go in name, text pairs; a name ending in / with empty text becomes a directory
		// entry.
		File zip = zip("d/", "", "d/a.txt", "A", "b.txt", "B");
		File out = new File(tmp.getRoot(), "out");
		assertTrue(ZipUtil.extractFiles(zip.getPath(), out.getPath()));
		assertEquals("A", read(new File(out, "d/a.txt")));
		assertEquals("B", read(new File(out, "b.txt")));
		File out2 = new File(tmp.getRoot(), "out2");
		// The dynamicload ZipUtil takes a File here and a path string below; a zip that does not
		// exist returns false.
		assertTrue(com.quadarix.middleware.dynamicload.ZipUtil.extractFile(zip, out2.getPath()));
		assertEquals("A", read(new File(out2, "d/a.txt")));
		assertFalse(com.quadarix.middleware.dynamicload.ZipUtil.extractFile(new File(tmp.getRoot(), "none.zip").getPath(), out2.getPath()));

		File evil = zip("ok.txt", "ok", "../evil.txt", "x");
		File out3 = new File(tmp.getRoot(), "out3");
		// An entry whose path leaves the target makes the call return false.
		assertFalse(ZipUtil.extractFiles(evil.getPath(), out3.getPath()));
		// Entries before the rejected one are already written and remain.
		assertEquals("ok", read(new File(out3, "ok.txt")));
		// Nothing is written beside the target folder.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void zipUtilsMakeFoldersThatHaveNoEntryAndTheDynamicLoadOneKeepsEntriesInside() throws Exception {
		// No entries exist for d or d/e, so both must be created as parents of a.txt; f/g/ is an
		// empty directory entry.
		File zip = zip("d/e/a.txt", "A", "f/g/", "");
		File out = new File(tmp.getRoot(), "out");
		assertTrue(ZipUtil.extractFiles(zip.getPath(), out.getPath()));
		assertEquals("A", read(new File(out, "d/e/a.txt")));
		assertTrue(new File(out, "f/g").isDirectory());
		File out2 = new File(tmp.getRoot(), "out2");
		assertTrue(com.quadarix.middleware.dynamicload.ZipUtil.extractFile(zip, out2.getPath()));
		assertEquals("A", read(new File(out2, "d/e/a.txt")));
		assertTrue(new File(out2, "f/g").isDirectory());

		File evil = zip("../evil.txt", "x");
		// The dynamicload extractor must also refuse an entry leading out of the target.
		assertFalse(com.quadarix.middleware.dynamicload.ZipUtil.extractFile(evil, new File(tmp.getRoot(), "out3").getPath()));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void httpServerServesListenersConcurrentlyUntilStopped() throws Exception {
		HTTPServer server = new HTTPServer("surface");
		// Port 0 binds a free port; getBindPort reports the one chosen.
		assertTrue(server.open("127.0.0.1", 0));
		int port = server.getBindPort();
		CountDownLatch firstIn = new CountDownLatch(1), second = new CountDownLatch(1);
		// Request n=1 signals it has started, then waits up to 5 s for n=2, which releases it;
		// handled one at a time, n=1 would time out and answer overlapped=false, so true shows
		// both ran at once.
		server.addRequestListener(req -> {
			String n = req.getParameterValue("n");
			boolean overlapped = true;
			try {
				if (n.equals("1")) {
					firstIn.countDown();
					overlapped = second.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
			second.countDown();
			req.post(HttpUtil.EasyResponse(200, "n=" + n + " overlapped=" + overlapped));
		});
		server.start();
		// The first request runs on another thread, since it blocks until the second one arrives.
		Future<String> first = CompletableFuture.supplyAsync(() -> get(port, "/?n=1"));
		assertTrue(firstIn.await(10, TimeUnit.SECONDS));
		assertTrue(get(port, "/?n=2").endsWith("n=2 overlapped=true"));
		String answer = first.get(10, TimeUnit.SECONDS);
		// The whole raw answer is checked: status line first, body last.
		assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("n=1 overlapped=true"));
		server.stop();
		assertFalse(server.isOpened());
		// A connection racing the close can still be accepted once; after that the port refuses.
		boolean refused = false;
		// Up to 100 tries, each holding the socket 20 ms, give the server time to stop accepting.
		for (int i = 0; i < 100 && !refused; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				Thread.sleep(20);
			} catch (ConnectException expected) {
				refused = true;
			}
		}
		assertTrue(refused);
	}

	@Test
	public void m3u8InfoReadsSecureUrlsAndBandwidthAndParsesAgainAfterReset() throws Exception {
		String location = "https://video.example/path/master.m3u8";
		M3u8Info index = new M3u8Info();
		assertEquals(3, index.ParserString("#EXTM3U\n#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=500000,BANDWIDTH=800000\n/abs/low.m3u8\n"
				+ "#EXT-X-STREAM-INF:PROGRAM-ID=1\nhigh.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nhttps://cdn.example/top.m3u8\n", location));
		// Relative names resolve against the https location, keeping its scheme.
		assertEquals("https://video.example/abs/low.m3u8", index.m3u8Index_.list_.get(0).url_);
		// band_ comes from BANDWIDTH, not from AVERAGE-BANDWIDTH listed before it.
		assertEquals(800000, index.m3u8Index_.list_.get(0).band_);
		assertEquals("https://video.example/path/high.m3u8", index.m3u8Index_.list_.get(1).url_);
		// A variant without BANDWIDTH gets -1.
		assertEquals(-1, index.m3u8Index_.list_.get(1).band_);
		assertEquals("https://cdn.example/top.m3u8", index.m3u8Index_.list_.get(2).url_);
		assertEquals(900000, index.m3u8Index_.list_.get(2).band_);

		String vod = "#EXTM3U\n#EXTINF:10,\n/abs/a.ts\n#EXTINF:10,\nhttps://cdn.example/b.ts\n#EXT-X-ENDLIST\n";
		M3u8Info media = new M3u8Info();
		assertEquals(2, media.ParserString(vod, location));
		assertEquals("https://video.example/abs/a.ts", media.m3u8Url_.list_.get(0).url_);
		assertEquals("https://cdn.example/b.ts", media.m3u8Url_.list_.get(1).url_);
		// Reset clears the earlier parse, so the second parse of the same text sums to 20.0 on its
		// own.
		media.Reset();
		assertEquals(2, media.ParserString(vod, location));
		assertEquals(20.0, media.m3u8Url_.allDuration_, 0);

		// A stream that keeps failing ends the untimed read.
		InputStream broken = new InputStream() {
			public int read() throws java.io.IOException {
				throw new java.io.IOException("connection reset");
			}
		};
		// The expected result is the empty string, without the head; the ten-second get fails the
		// test with a timeout if the read never ends.
		assertEquals("", CompletableFuture.supplyAsync(() -> M3u8Util.GetStringFromStream("head", broken)).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void httpServerOpensTheGivenAddressAndPortAndStartsAgainAfterStop() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port number, which open then binds
		// by address.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HTTPServer server = new HTTPServer("reopen");
		assertTrue(server.open(java.net.InetAddress.getByName("127.0.0.1"), port));
		assertEquals(port, server.getBindPort());
		// The server socket is bound to the given address, not to all interfaces.
		assertEquals("127.0.0.1", server.getServerSock().getInetAddress().getHostAddress());
		server.addRequestListener(req -> req.post(HttpUtil.EasyResponse(200, "n=" + req.getParameterValue("n"))));
		server.start();
		assertTrue(get(port, "/?n=1").endsWith("n=1"));
		server.stop();
		// The same object opens and starts again after stop, this time on a new free port.
		assertTrue(server.open("127.0.0.1", 0));
		server.start();
		try {
			assertTrue(get(server.getBindPort(), "/?n=2").endsWith("n=2"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Reads until -1; a read of 0 is not the end, so it sleeps 2 ms and retries, failing as
	 * stalled once zeros continue past ten seconds from the start of the drain.
	 */
	static byte[] drain(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		long deadline = System.currentTimeMillis() + 10000;
		for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
			out.write(buf, 0, n);
			if (n == 0) {
				assertTrue("stream stalled", System.currentTimeMillis() < deadline);
				Thread.sleep(2);
			}
		}
		return out.toByteArray();
	}

	/** A pipe, like a socket, answers a zero-length read and available() with 0 at its end. */
	static PipedInputStream pipe(byte[] data) throws Exception {
		// No reader runs during the write, so the data must fit the 8192-byte buffer; a larger
		// array would block this call.
		PipedInputStream in = new PipedInputStream(8192);
		// Closing the writer after the data marks the end of stream for the reader.
		try (PipedOutputStream out = new PipedOutputStream(in)) {
			out.write(data);
		}
		return in;
	}

	/**
	 * Sends an HTTP/1.0 GET without headers and reads until the server closes, returning status
	 * line, headers and body as one string; ISO-8859-1 maps each byte to one char.
	 */
	static String get(int port, String path) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			// Wrapped as unchecked so the helper can run inside supplyAsync.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one entry per name and text pair into a new temp file; an odd number of arguments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	File zip(String... nameAndText) throws Exception {
		File f = tmp.newFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < nameAndText.length; i += 2) {
				zos.putNextEntry(new ZipEntry(nameAndText[i]));
				zos.write(nameAndText[i + 1].getBytes());
				zos.closeEntry();
			}
		}
		return f;
	}

	static String read(File f) throws Exception {
		// Decodes with the platform's default charset, enough for the ASCII texts these tests
		// write.
		return new String(Files.readAllBytes(f.toPath()));
	}
}
