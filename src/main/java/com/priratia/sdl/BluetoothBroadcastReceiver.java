package com.priratia.sdl;

/** Holds the callback for Bluetooth adapter events. */
public class BluetoothBroadcastReceiver {

	public static interface Callback {
		public void onBluetoothConnected();

		public void onBluetoothDisConnected();

		public void onBluetoothError();
	}
}
