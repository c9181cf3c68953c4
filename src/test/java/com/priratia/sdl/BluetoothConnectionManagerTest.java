/*
 * Tests BluetoothConnectionManager against Robolectric's Bluetooth shadows, with the A2DP proxy's
 * connect and disconnect calls replaced by a recorder. Each test builds a fresh proxy through
 * a2dp, sets the adapter's A2DP connection state, calls disableA2DP or enableA2DP, and compares
 * the recorded calls. The recorded list is static and shared by every test, so setUp clears it
 * before each one.
 */
package com.priratia.sdl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothConnectionManagerTest.RecordingA2dp.class)
public class BluetoothConnectionManagerTest {

	/** The device side of the hidden connect/disconnect calls, which record what they were asked. */
	@Implements(BluetoothA2dp.class)
	public static class RecordingA2dp extends ShadowBluetoothA2dp {
		/**
		 * Static so tests can read it without holding the shadow instance; entries take the form
		 * of the call name, a space and the device address, e.g. "disconnect 00:11:22:33:44:55".
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected boolean connect(BluetoothDevice device) {
			calls.add("connect " + device.getAddress());
			// Returning true reports the call as accepted to the code under test.
			return true;
		}

		@Implementation
		protected boolean disconnect(BluetoothDevice device) {
			calls.add("disconnect " + device.getAddress());
			return true;
		}
	}

	private BluetoothAdapter adapter;
	private ShadowBluetoothAdapter shadowAdapter;
	private BluetoothDevice phone;
	private BluetoothDevice headset;
	private BluetoothConnectionManager manager;

	@Before
	public void setUp() {
		RecordingA2dp.calls.clear();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		phone = adapter.getRemoteDevice("00:11:22:33:44:55");
		headset = adapter.getRemoteDevice("00:11:22:33:44:66");
		// Both devices start bonded; a test can shrink this set to check that a remembered device
		// which is no longer bonded is skipped.
		shadowAdapter.setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(phone, headset)));
		manager = new BluetoothConnectionManager(RuntimeEnvironment.getApplication());
	}

	/** The shadow drops the proxy when it is closed, so each request gets a fresh one. */
	private void a2dp(int state, BluetoothDevice... connected) {
		BluetoothA2dp proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
		for (BluetoothDevice device : connected) {
			((ShadowBluetoothA2dp) Shadow.extract(proxy)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
		}
		// Registering the proxy means an A2DP getProfileProxy request, as BluetoothA2DPRequester
		// makes, receives this proxy with the given devices connected.
		shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, proxy);
		shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, state);
	}

	@Test
	public void disableDisconnectsEachConnectedDevice() {
		a2dp(BluetoothProfile.STATE_CONNECTED, phone, headset);
		manager.disableA2DP();
		// Compared as sets, so the order of the two disconnects does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("disconnect 00:11:22:33:44:55", "disconnect 00:11:22:33:44:66")),
				new HashSet<String>(RecordingA2dp.calls));
	}

	@Test
	public void enableReconnectsRememberedDevicesStillBondedOnce() {
		a2dp(BluetoothProfile.STATE_CONNECTED, phone, headset);
		manager.disableA2DP();
		// Clearing here leaves only the calls made by the enable steps below.
		RecordingA2dp.calls.clear();
		// The headset is no longer bonded, so it must not be reconnected even though disable saw
		// it connected.
		shadowAdapter.setBondedDevices(Collections.singleton(phone));

		a2dp(BluetoothProfile.STATE_DISCONNECTED);
		// With the adapter off, enable is expected to connect nothing.
		shadowAdapter.setEnabled(false);
		manager.enableA2DP();
		assertEquals(Collections.emptyList(), RecordingA2dp.calls);

		shadowAdapter.setEnabled(true);
		manager.enableA2DP();
		assertEquals(Arrays.asList("connect 00:11:22:33:44:55"), RecordingA2dp.calls);

		// A fresh disconnected proxy and a second enable still leave a single connect, so each
		// remembered device is reconnected only once.
		a2dp(BluetoothProfile.STATE_DISCONNECTED);
		manager.enableA2DP();
		assertEquals(Arrays.asList("connect 00:11:22:33:44:55"), RecordingA2dp.calls);
	}
}
