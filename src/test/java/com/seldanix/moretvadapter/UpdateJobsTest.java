package com.seldanix.moretvadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.dynamicload.Updater;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.imps.JavaScriptCoreImp;
import com.quadarix.middleware.imps.LogUploadImp;
import com.quadarix.middleware.updater.UpdaterImp;
import com.quadarix.middleware.urlparser.UrlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import services.ServicesStandIn;

/** Lua script update, log upload and the dynamic load of the bridge, as the host's start runs them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context context;

	@BeforeClass
	public static void services() throws Exception {
		ServicesStandIn.start();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theStartInstallsTheServersLuaScriptsAndLocalParserParsesWithThem() throws Exception {
		String version = new JSONObject(read("http://update.example/upgrade/Service/component?ver=030")).getString("version");
		HostRecorder.start(context);
		HostRecorder.awaitScripts(context);
		SharedPreferences luas = context.getSharedPreferences("luas", Context.MODE_PRIVATE);
		String path = context.getFilesDir().getPath() + "/luaScripts/" + version + "/";
		assertEquals(version, luas.getString("luaVersion", null));
		assertEquals(path, luas.getString("luaPath", null));
		assertTrue(new File(path, "entrance.lua").isFile());

		// The second argument is the current time in seconds since the epoch, cast to int.
		IParseResult result = UrlParser.getInstance().parser("http://video.example/index.html", (int) (System.currentTimeMillis() / 1000));
		assertEquals(0, result.getParserStatus());
		MediaInfo media = result.getMediaInfo();
		assertTrue("parsed by the Lua scripts", media.getmInfo().isUseAgent());
		assertEquals("http://video.example/demo.mp4", media.getuInfos().get(0).getUrl());

		UpdaterImp updater = new UpdaterImp();
		updater.init(context);
		// While the stored version matches the server's, check must report no update. After it is
		// replaced with "older", check must report one. commit writes the change before returning,
		// so check sees it.
		assertFalse(updater.check());
		luas.edit().putString("luaVersion", "older").commit();
		assertTrue(updater.check());
	}

	@Test
	public void uploadedLogLinesReachTheLogServerInOrderUntilExit() throws Exception {
		HostRecorder host = HostRecorder.start(context);
		// Clears lines from earlier starts so that indexes 0 and 1 are this test's uploads.
		ServicesStandIn.uploadedLogs.clear();
		long now = System.currentTimeMillis();
		host.page.log().uploadLog("play", "first line");
		host.page.log().uploadLog("error", "a&b=c ü");
		for (int i = 0; i < 100 && ServicesStandIn.uploadedLogs.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, ServicesStandIn.uploadedLogs.size());
		// Each line is tag, message and a 14-digit timestamp, each followed by "-" except the
		// last. An example shape is "play-first line-" plus the digits.
		assertLine("play-first line-", now, ServicesStandIn.uploadedLogs.get(0));
		assertLine("error-a&b=c ü-", now, ServicesStandIn.uploadedLogs.get(1));

		Thread logThread = LogUploadImp.LogThread.logThread;
		// Waits until the log thread is WAITING, idle after both uploads, so exitApp reaches it
		// while parked.
		for (int i = 0; i < 100 && logThread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(20);
		}
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// An exception on the log thread during shutdown is collected here and fails the equality
		// check below.
		logThread.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		host.page.exitApp();
		logThread.join(5000);
		assertFalse("exit closes the log thread", logThread.isAlive());
		assertEquals(new ArrayList<Throwable>(), crashes);
		assertTrue(host.calls.contains("exitApp"));
	}

	@Test
	public void aLogCallerIsNotHeldWhileAnotherLogIsBeingUploaded() throws Exception {
		HostRecorder host = HostRecorder.start(context);
		ServicesStandIn.uploadedLogs.clear();
		Thread second = new Thread(() -> host.page.log().uploadLog("play", "second"));
		// uploadedLogs is a synchronizedList whose add locks on the list itself. Holding this
		// monitor therefore blocks the server thread handling the first log inside add, keeping
		// that upload unanswered.
		synchronized (ServicesStandIn.uploadedLogs) { // the log server holds its answer to the first log
			host.page.log().uploadLog("play", "first");
			// Gives the first upload time to reach the server and block there.
			Thread.sleep(500);
			second.start();
			// If the second uploadLog waited on the first upload, the thread would still be alive
			// after 2 s.
			second.join(2000);
			assertFalse("the second uploadLog returns at once", second.isAlive());
		}
		// Once the monitor is released, both blocked adds complete.
		for (int i = 0; i < 100 && ServicesStandIn.uploadedLogs.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, ServicesStandIn.uploadedLogs.size());
	}

	@Test
	public void aNewBridgeVersionIsExtractedAndStoredButNotOneWithAWrongMd5() throws Exception {
		byte[] jar = "the bridge jar".getBytes(StandardCharsets.UTF_8);
		File site = new File(tmp.getRoot(), "127.0.0.1");
		site.mkdirs();
		byte[] zip = zip("dynamic_javascriptcore_out.jar", jar);
		Files.write(new File(site, "bridge.zip").toPath(), zip);
		File www = ServicesStandIn.www;
		ServicesStandIn.www = tmp.getRoot();
		try {
			SharedPreferences prefs = context.getSharedPreferences("javascriptcore", Context.MODE_PRIVATE);
			// A digest that does not match the zip, so the downloaded bridge must be rejected.
			versionJson(site, "00000000000000000000000000000000");
			HostRecorder.start(context);
			for (int i = 0; i < 100 && !failedAndEnded("http://127.0.0.1/bridge.zip"); i++) {
				Thread.sleep(50);
			}
			assertTrue(failedAndEnded("http://127.0.0.1/bridge.zip"));
			// After the rejected download, neither a version nor a file path may be stored.
			assertFalse(prefs.contains("curVer"));
			assertFalse(prefs.contains("curFile"));

			// The second start uses the zip's real md5. Version 7 must then be stored and the jar
			// extracted to files/dynamicfiles/7/ with the entry's exact bytes.
			versionJson(site, md5(zip));
			HostRecorder.start(context);
			for (int i = 0; i < 100 && !prefs.contains("curFile"); i++) {
				Thread.sleep(50);
			}
			String dir = context.getFilesDir().getPath() + File.separator + "dynamicfiles/7/";
			assertEquals("7", prefs.getString("curVer", null));
			assertEquals(dir + "dynamic_javascriptcore_out.jar", prefs.getString("curFile", null));
			assertArrayEquals(jar, Files.readAllBytes(new File(dir, "dynamic_javascriptcore_out.jar").toPath()));
		} finally {
			ServicesStandIn.www = www;
		}
	}

	@Test
	public void aMissingStoredBridgeFileIsResetAndTheBuiltInBridgeServes() throws Exception {
		SharedPreferences prefs = context.getSharedPreferences("javascriptcore", Context.MODE_PRIVATE);
		// A path in the temp folder that is never created.
		prefs.edit().putString("curFile", new File(tmp.getRoot(), "gone.jar").getPath()).commit();
		HostRecorder host = HostRecorder.start(context);
		// Checked right after start without polling, so the reset to "-1" and the fallback to
		// JavaScriptCoreImp must happen during start itself.
		assertEquals("-1", prefs.getString("curFile", null));
		assertTrue(host.page instanceof JavaScriptCoreImp);
	}

	@Test
	public void aVersionFileCutShortEndsTheBridgeUpdateWithNothing() throws Exception {
		// Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().read(new byte[4096]);
				// The chunk header announces 0x20 (32) bytes, but only 11 follow. The socket then
				// closes, so the client hits end of stream inside the chunk.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n20\r\n{\"ver\":\"7\",".getBytes());
			} catch (Exception e) {
			}
		}).start();
		try {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/version.json";
			// Runs on another thread so that a hang becomes a TimeoutException after 3 s instead
			// of blocking the test.
			Future<Object> update = CompletableFuture.supplyAsync(() -> new Updater().update(url, context, tmp.getRoot() + "/", "-1"));
			assertNull(update.get(3, TimeUnit.SECONDS));
		} finally {
			server.close();
		}
	}

	static void versionJson(File site, String md5) throws Exception {
		String json = "{\"ver\":\"7\",\"md5\":\"" + md5 + "\",\"url\":\"http://127.0.0.1/bridge.zip\"}";
		Files.write(new File(site, "version.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the update thread logged the failed download and then its end. */
	static boolean failedAndEnded(String url) {
		boolean failed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The end message counts only after the failed download is seen. ShadowLog keeps every
			// log in order, so an end message logged earlier is skipped.
			if (item.tag.equals("Updater") && item.msg.equals("download fail : " + url)) {
				failed = true;
			} else if (failed && item.tag.equals("DynamicLoadClass") && item.msg.equals("======== updateInfo is null")) {
				return true;
			}
		}
		return false;
	}

	static void assertLine(String start, long now, String line) throws Exception {
		// 14 is the length of the yyyyMMddHHmmss suffix. Parsing uses the default time zone, and
		// the time must be within 60 s of now.
		assertTrue(line, line.startsWith(start) && line.length() == start.length() + 14);
		long time = new SimpleDateFormat("yyyyMMddHHmmss").parse(line.substring(start.length())).getTime();
		assertTrue(line, Math.abs(time - now) < 60000);
	}

	static byte[] zip(String name, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static String read(String url) throws Exception {
		// The whole body is read as UTF-8. An error status makes openStream throw, which fails the
		// test.
		InputStream in = new URL(url).openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
