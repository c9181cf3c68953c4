/*
 * Drives MainActivity and UpdateActivity through the update flow against a local HTTP server that
 * answers from the sample update folder through the JVM proxy settings. setUp clears
 * UpdateManager's static mInstance so no instance carries over from an earlier test, and tearDown
 * stops the server.
 */
package com.priratia.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(UpdateManager.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		server = UpdateServer.startAsProxy(UpdateManagerTest.SAMPLE);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent launchApp() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The update screen is opened after an asynchronous check, so this polls up to ten seconds
		// for the started intent, which is null if none comes.
		return UpdateManagerTest.nextStarted(app, 10000);
	}

	private UpdateActivity launchToUpdateScreen() throws Exception {
		// Builds UpdateActivity from the intent MainActivity started, so it sees the same INFO and
		// RESULT extras.
		return Robolectric.buildActivity(UpdateActivity.class, launchApp()).setup().get();
	}

	@Test
	public void appStartOpensUpdateScreen() throws Exception {
		Intent update = launchApp();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("1.1: faster A2DP reconnect", update.getStringExtra("INFO"));
		// getIntExtra returns the default of -9 only when RESULT is missing, so a missing extra
		// fails this assertion.
		assertEquals(UpdateManager.UpdateCallback.VERCHECK_OK_NEED_UPDATE, update.getIntExtra("RESULT", -9));
	}

	@Test
	public void exitClosesWithoutDownload() throws Exception {
		UpdateActivity activity = launchToUpdateScreen();
		assertEquals("1.1: faster A2DP reconnect", ((TextView) activity.findViewById(R.id.text_info)).getText().toString());
		activity.findViewById(R.id.button_nagtive).performClick();
		assertTrue(activity.isFinishing());
		// One second with nothing started shows that no download or installer was launched.
		assertEquals(null, UpdateManagerTest.nextStarted(app, 1000));
	}

	@Test
	public void confirmClosesAndStartsTheDownload() throws Exception {
		UpdateActivity activity = launchToUpdateScreen();
		activity.findViewById(R.id.button_positive).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("开始下载新版本", ShadowToast.getTextOfLatestToast());
		// The next started activity is the installer, whose type is the APK MIME type.
		assertEquals("application/vnd.android.package-archive", UpdateManagerTest.nextStarted(app, 10000).getType());
	}
}
