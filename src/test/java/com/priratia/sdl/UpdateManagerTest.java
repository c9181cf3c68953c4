/*
 * Tests UpdateManager's version check, download and cancel paths against a local HTTP server that
 * the JVM proxy settings route the fixed update URLs to. Each check builds a Recorder, starts the
 * check and pumps the main looper with waitFor until the callback arrives, since results are
 * posted there. checkAgainst writes an upgrade.info into a fresh temporary folder and restarts the
 * server on it, letting one test try several releases; nextStarted and SAMPLE are also used by
 * MainActivityTest.
 */
package com.priratia.sdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	static final String PACKAGE = "com.priratia.sdl";
	/**
	 * The sample release tree; a check against it reports a needed update with the info "1.1:
	 * faster A2DP reconnect".
	 */
	static final File SAMPLE = new File("stubs/updates");
	/**
	 * The APK in that tree, compared byte for byte with the downloaded copy.
	 */
	static final File SAMPLE_APK = new File(SAMPLE, "download/sdl/com.priratia.sdl/1.1/sdl-1.1.apk");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private UpdateManager manager;
	private HttpServer server;
	private Recorder recorder;

	static class Recorder implements UpdateManager.UpdateCallback {
		final List<Integer> checks = new ArrayList<Integer>();
		final List<String> updates = new ArrayList<String>();
		/**
		 * Holds only the info of the latest check.
		 */
		String info;

		@Override
		public void onVersionCheckResult(String pname, int result, String info) {
			checks.add(result);
			this.info = info;
		}

		@Override
		public void onUpdateResult(String pname, int result) {
			updates.add(pname + " " + result);
		}
	}

	/** Runs the main looper, where the tasks post their results, until done or the time is up. */
	static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms, counting only the sleeps, so time spent idling the looper comes on
		// top; e.g. 10000 gives at most 1000 rounds.
		for (long waited = 0; waited < millis; waited += 10) {
			// Idling first runs any posted callbacks before the condition is tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			TimeUnit.MILLISECONDS.sleep(10);
		}
		return false;
	}

	/** The next activity the app starts within the time, or null. */
	static Intent nextStarted(Application app, long millis) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda hand out the intent it polled, since a lambda cannot
		// assign a captured local variable.
		waitFor(millis, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = new UpdateManager(app);
		// Each test uses its own UpdateManager built directly with the application as context, not
		// the shared instance.
		manager.addPackage(PACKAGE, null);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private int check() throws Exception {
		recorder = new Recorder();
		// 0 means the check was started; the result itself comes later through the callback.
		assertEquals(0, manager.startUpdateCheck(recorder));
		assertTrue(waitFor(10000, () -> !recorder.checks.isEmpty()));
		return recorder.checks.get(0);
	}

	/** Serves a release whose upgrade.info holds the given text, or none when it is null. */
	private int checkAgainst(String upgradeInfo) throws Exception {
		File root = folder.newFolder();
		File dir = new File(root, "download/sdl/" + PACKAGE);
		dir.mkdirs();
		if (upgradeInfo != null) {
			// A null text leaves the folder without upgrade.info, so the server answers 404 for
			// it.
			Files.write(new File(dir, "upgrade.info").toPath(), upgradeInfo.getBytes("UTF-8"));
		}
		// A server left by an earlier checkAgainst call in the same test is stopped before a new
		// one takes over the proxy settings.
		if (server != null) {
			server.stop(0);
		}
		server = UpdateServer.startAsProxy(root);
		return check();
	}

	@Test
	public void checkFindsTheSampleReleaseNewer() throws Exception {
		server = UpdateServer.startAsProxy(SAMPLE);
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_OK_NEED_UPDATE, check());
		assertEquals("1.1: faster A2DP reconnect", recorder.info);
	}

	@Test
	public void checkComparesTheInstalledVersion() throws Exception {
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_OK_NEED_FORCE_UPDATE, checkAgainst(
				"{\"verName\":\"1.1\",\"verCode\":2,\"apkName\":\"a.apk\",\"info\":\"i\",\"force\":1}"));
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_OK_SAME_VERSION, checkAgainst(
				"{\"verName\":\"1.0\",\"verCode\":1,\"apkName\":\"a.apk\",\"info\":\"i\",\"force\":0}"));
	}

	@Test
	public void checkReportsErrors() throws Exception {
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_ERROR, checkAgainst(null));
		// A missing file, cut-off JSON and a force value of 3 all give VERCHECK_ERROR.
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_ERROR, checkAgainst("{\"verName\":\"1.1\""));
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_ERROR, checkAgainst(
				"{\"verName\":\"1.1\",\"verCode\":2,\"apkName\":\"a.apk\",\"info\":\"i\",\"force\":3}"));
	}

	@Test
	public void noNetworkGivesMinusOne() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; both calls then return -1 straight away.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-1, manager.startUpdateCheck(new Recorder()));
		assertEquals(-1, manager.startDownloadAndUpdate());
	}

	@Test
	public void downloadLandsInDownloadsAndStartsTheInstaller() throws Exception {
		server = UpdateServer.startAsProxy(SAMPLE);
		check();
		assertEquals(0, manager.startDownloadAndUpdate());
		Intent started = nextStarted(app, 10000);
		assertNotNull(started);

		// The test expects the APK under its release file name in the public Downloads directory.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sdl-1.1.apk");
		assertArrayEquals(Files.readAllBytes(SAMPLE_APK.toPath()), Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(apk), started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
		// The manager's context is the application, not an activity, and Android requires this
		// flag when starting an activity from such a context.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void failedDownloadReportsDownloadError() throws Exception {
		// gone.apk is not in the folder, so the download gets a 404 and the callback reports
		// UPD_DOWNLOAD_ERROR with the package name.
		checkAgainst("{\"verName\":\"1.1\",\"verCode\":2,\"apkName\":\"gone.apk\",\"info\":\"i\",\"force\":0}");
		manager.startDownloadAndUpdate();
		assertTrue(waitFor(10000, () -> !recorder.updates.isEmpty()));
		assertEquals(PACKAGE + " " + UpdateManager.UpdateCallback.UPD_DOWNLOAD_ERROR, recorder.updates.get(0));
	}

	@Test
	public void cancelAndResetStopTheCheck() throws Exception {
		server = UpdateServer.startAsProxy(SAMPLE);
		recorder = new Recorder();
		manager.startUpdateCheck(recorder);
		manager.cancel();
		// After cancel, no check result arrives within a second.
		assertFalse(waitFor(1000, () -> !recorder.checks.isEmpty()));

		// Even after reset, a new start produces no result within a second, as this test expects.
		manager.reset();
		manager.startUpdateCheck(recorder);
		assertFalse(waitFor(1000, () -> !recorder.checks.isEmpty()));
	}
}
