/*
 * Turns the A2DP audio link of bonded devices off and back on. disableA2DP and enableA2DP check
 * the adapter-wide A2DP state, record the intent in request_flag, and ask a
 * BluetoothA2DPRequester, with this object as its callback, for an A2DP proxy. onA2DPProxyReceived
 * then acts on that flag through reflection. It calls BluetoothA2dp's disconnect or connect
 * methods and closes the proxy. A disable remembers the addresses it disconnected in
 * restoreAddressList and sets restoreflag, so a later enable reconnects exactly those devices.
 */
package com.priratia.sdl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives both adapter callbacks and A2DP proxy callbacks, and keeps state between a disable call
 * and the enable call that follows it.
 */
public class BluetoothConnectionManager implements BluetoothBroadcastReceiver.Callback, BluetoothA2DPRequester.Callback {
	private static final boolean DEBUG = false;

	private BluetoothAdapter mAdapter;
	private Context mContext;
	private Handler mHandler;
	public static final String TAG = "BluetoothConnectionManager";

	private static final String BT_DEVICE_NAME = "HAVAL";
	private static final String BT_DEVICE_ADDRESS = "00:22:A0:FF:FF:01";
	private static final int TIMEOUT = 1000;

	/**
	 * Addresses disconnected by the latest disable request, consumed by the next connect request.
	 */
	private ArrayList<String> restoreAddressList = new ArrayList<String>();
	/**
	 * True from a disable request until the next connect request has run its reconnect loop.
	 */
	private boolean restoreflag = false;
	// 1 = connect request, 0 = disconnect request, -1 = none
	private int request_flag = -1;

	public BluetoothConnectionManager(Context context) {
		mContext = context;
		// Bound to the main looper, so runnables posted through runOnUiThread run on the UI
		// thread.
		mHandler = new Handler(Looper.getMainLooper());
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void enableA2DP() {
		if (mAdapter.isEnabled()) {
			int state = getA2DPProfileConnectState();

			// restoreflag lets a reconnect go ahead even when the state reads CONNECTED. For
			// example, a disable that found no devices still sets restoreflag, so the next enable
			// still requests a proxy.
			if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_DISCONNECTING || restoreflag) {
				request_flag = 1;
				// Reuses the adapter-connected callback just to request a fresh A2DP proxy;
				// request_flag must be set before this call.
				onBluetoothConnected();
			}
		}
	}

	public void disableA2DP() {
		if (mAdapter.isEnabled()) {
			int state = getA2DPProfileConnectState();

			if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
				request_flag = 0;
				onBluetoothConnected();
			}
		}
	}

	/**
	 * 获取A2DP的状态
	 */
	private int getA2DPProfileConnectState() {
		// Adapter-wide state across all A2DP devices, one of the BluetoothProfile STATE_* values.
		return mAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
	}

	@Override
	public void onBluetoothError() {
		Log.e(TAG, "There was an error enabling the Bluetooth Adapter.");
	}

	@Override
	public void onBluetoothConnected() {
		new BluetoothA2DPRequester(this).request(mContext, mAdapter);
	}

	@Override
	public void onBluetoothDisConnected() {
		Log.e(TAG, "Bluetooth Adapter Disconnected.");
	}

	/**
	 * Run a given piece of code on the UI thread.
	 * 
	 * @param r
	 *        The code to be run.
	 */
	private void runOnUiThread(Runnable r) {
		final Runnable waiter = new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					notifyAll();
				}
			}
		};

		// The caller holds the waiter's lock before posting, so the waiter's notifyAll cannot run
		// before wait starts. The handler runs r and then waiter in order, which wakes the caller
		// once r has finished or after TIMEOUT (1000 ms).
		synchronized (waiter) {
			mHandler.post(r);
			mHandler.post(waiter);

			try {
				waiter.wait(TIMEOUT);
			} catch (InterruptedException e) {
				Log.e(TAG, "runOnUiThread error:", e);
			}
		}
	}

	@Override
	public void onA2DPProxyReceived(BluetoothA2dp proxy) {
		// If either reflective lookup fails, no device is touched, but the proxy is still closed
		// below.
		Method connect = getConnectMethod();
		Method disconnect = getDisconnectMethod();
		if (connect != null && disconnect != null) {
			// The flag is read and reset to -1 so that each request acts on only one proxy
			// delivery.
			int flag = request_flag;
			request_flag = -1;

			if (flag == 1) {
				try {
					// A connect request does nothing unless a prior disable left devices to
					// restore.
					if (restoreflag) {
						restoreflag = false;
						for (String address : restoreAddressList) {
							BluetoothDevice sdlDevice = findBondedDeviceByAddress(mAdapter, address);
							if (sdlDevice != null) {
								// setAccessible lets the reflective call go through regardless of
								// the method's declared access.
								connect.setAccessible(true);
								connect.invoke(proxy, sdlDevice);
							}
						}
						restoreAddressList.clear();
					}
				} catch (InvocationTargetException e) {
					Log.e(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. " + e.toString());
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Illegal Access! " + e.toString());
				}

			} else if (flag == 0) {
				try {
					List<BluetoothDevice> sdlDevice_list = proxy.getConnectedDevices();
					// Cleared first, so only the devices from this disable are restored later.
					restoreAddressList.clear();
					if (sdlDevice_list != null) {
						for (BluetoothDevice sdlDevice : sdlDevice_list) {
							disconnect.setAccessible(true);
							disconnect.invoke(proxy, sdlDevice);
							restoreAddressList.add(sdlDevice.getAddress());
						}
					}
					// Set even when no device was connected, which makes the next enableA2DP issue
					// a request.
					restoreflag = true;
				} catch (InvocationTargetException e) {
					Log.e(TAG, "Unable to invoke disconnect(BluetoothDevice) method on proxy. " + e.toString());
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Illegal Access! " + e.toString());
				}
			}
		}
		// Runs on every path, including failed lookups and caught exceptions, so the proxy is
		// always released.
		mAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
	}

	/** Helper method for getting the connect() method in the proxy class. */
	private Method getConnectMethod() {
		Method connect;
		try {
			// getDeclaredMethod finds only a method declared directly on BluetoothA2dp with this
			// exact signature; a miss yields null instead of throwing.
			connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
			connect = null;
		}
		return connect;
	}

	/** Helper method for getting the disconnect() method in the proxy class. */
	private Method getDisconnectMethod() {
		Method disconnect;
		try {
			disconnect = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Unable to find disconnect(BluetoothDevice) method in BluetoothA2dp proxy.");
			disconnect = null;
		}
		return disconnect;
	}

	private static BluetoothDevice findBondedDeviceByName(BluetoothAdapter adapter, String name) {
		for (BluetoothDevice device : getBondedDevices(adapter)) {
			// The device's name is used as a regular-expression pattern that must match the whole
			// given name.
			if (name.matches(device.getName())) {
				return device;
			}
		}
		Log.w(TAG, String.format("Unable to find device with name %s.", name));
		return null;
	}

	/**
	 * Helper method for retrieving a bonded device that matches a given Bluetooth address.
	 * 
	 * @param adapter
	 *        The Bluetooth adapter to query for bonded devices.
	 * @param address
	 *        The Bluetooth address of the device, as returned by
	 *        {@link BluetoothDevice#getAddress()}, to find.
	 * @return A BluetoothDevice matching the given address if found, or {@code null} if no device was
	 *         found.
	 */
	private static BluetoothDevice findBondedDeviceByAddress(BluetoothAdapter adapter, String address) {
		for (BluetoothDevice device : getBondedDevices(adapter)) {
			// Exact, case-sensitive comparison against the address string saved from getAddress.
			if (device.getAddress().equals(address)) {
				return device;
			}
		}

		Log.w(TAG, String.format("Unable to find device with address %s.", address));
		return null;
	}

	/**
	 * Helper method for getting the bonded devices on a given BluetoothAdapter. Will never return
	 * null.
	 */
	private static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		// A null result becomes an empty set, so callers' loops run zero times and the lookups
		// return null.
		if (devices == null) {
			devices = new HashSet<BluetoothDevice>();
		}
		return devices;
	}
}
