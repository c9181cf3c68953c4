package com.priratia.sdl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Asks the adapter for the A2DP profile proxy and hands it to the callback once it is connected.
 */
public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener {
	private Callback mCallback;

	public BluetoothA2DPRequester(Callback callback) {
		mCallback = callback;
	}

	public void request(Context context, BluetoothAdapter adapter) {
		adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		mCallback.onA2DPProxyReceived((BluetoothA2dp) proxy);
	}

	@Override
	public void onServiceDisconnected(int profile) {
	}

	public static interface Callback {
		public void onA2DPProxyReceived(BluetoothA2dp proxy);
	}
}
