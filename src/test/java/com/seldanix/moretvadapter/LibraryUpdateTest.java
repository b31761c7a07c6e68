package com.seldanix.moretvadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import services.ServicesStandIn;

/** The library auto-update: a singleton per JVM, made by the first start, so it has this class to itself. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Captured when the test object is made, before the test redirects the shared www, so cleanUp
	 * can restore it.
	 */
	File www = ServicesStandIn.www;
	File library;

	@BeforeClass
	public static void services() throws Exception {
		// start returns at once if the server is already running, so every test class can call it.
		ServicesStandIn.start();
	}

	@After
	public void cleanUp() {
		ServicesStandIn.www = www;
		// Removing the folder keeps its files from leaking into later tests in the same JVM.
		DiskIOUtils.deleteFileOrDir(library.getPath());
	}

	@Test
	public void threeSecondsAfterTheStartAChangedLibraryFileIsReplacedAndAnUnchangedOneLeft() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		library = new File("/data/data/" + context.getPackageName() + "/MoreTvLibrary/");
		byte[] dex = "dex of the server".getBytes(StandardCharsets.UTF_8);
		byte[] so = "so of the server, new".getBytes(StandardCharsets.UTF_8);
		File files = new File(tmp.getRoot(), "filedata.example/dex");
		files.mkdirs();
		Files.write(new File(files, "seldanix_moretv.dex").toPath(), dex);
		Files.write(new File(files, "libluajava_moretv.so").toPath(), so);
		ServicesStandIn.www = tmp.getRoot();
		library.mkdirs();
		File localDex = new File(library, "seldanix_moretv.dex");
		File localSo = new File(library, "libluajava_moretv.so");
		Files.write(localDex.toPath(), dex);
		// The dex bytes equal the server's, so only its modification time can show whether it was
		// rewritten. A fixed old value makes any rewrite change it and fail the last assertion.
		localDex.setLastModified(1000000000000L);
		// Same name as the server's so but different bytes, so this file must be replaced.
		Files.write(localSo.toPath(), "so of the server, old".getBytes(StandardCharsets.UTF_8));

		HostRecorder.start(context);
		// Advances Robolectric's main looper by 4 s, past the three-second delay, so work posted
		// with that delay runs now. The download may still finish on another thread, hence the
		// poll below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// This makes up to 100 polls of 50 ms, about 5 s.
		for (int i = 0; i < 100 && !Arrays.equals(so, read(localSo)); i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(so, read(localSo));
		assertEquals(1000000000000L, localDex.lastModified());
	}

	static byte[] read(File file) throws Exception {
		// A missing file reads as empty, so the poll keeps waiting instead of throwing.
		return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}
}
