package com.prinotra.sdk.connection;

import android.os.SystemClock;

import java.io.IOException;

/**
 * The byte link BluetoothService talks through: the socket's streams, or for BLE the UART of
 * UartService.
 */
public class Dynamixel {
	private BTConnection mConnection;
	private volatile boolean mTxBusy = false;
	private int mDelay = 0;

	public Dynamixel(BTConnection connection) {
		mConnection = connection;
	}

	/**
	 * Pause in ms after each write.
	 */
	public void setDelay(int delay) {
		mDelay = delay;
	}

	/**
	 * True only while a write is under way.
	 */
	public boolean isTxBusy() {
		return mTxBusy;
	}

	public void write(byte[] buffer) throws IOException {
		mTxBusy = true;
		try {
			if (mConnection.mSocket != null)
				mConnection.mSocket.getOutputStream().write(buffer);
			else
				BTConnection.sUartService.writeRXCharacteristic(buffer);
		} finally {
			mTxBusy = false;
		}
		SystemClock.sleep(mDelay);
	}

	/**
	 * BLE only: the bytes the UART received since the last call, at most max of them, or null
	 * when none came.
	 */
	public int[] readInputStream(int max) {
		byte[] bytes = BTConnection.sUartService.read(max);
		if (bytes.length == 0)
			return null;
		int[] values = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			values[i] = bytes[i] & 0xFF;
		return values;
	}
}
