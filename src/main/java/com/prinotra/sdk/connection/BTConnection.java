package com.prinotra.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A link to the controller: an RFCOMM socket for Bluetooth 2.0, or for BLE the UART of the bound
 * UartService.
 */
public class BTConnection {
	// The standard serial-port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Carries every BLE connection; ApplicationROBOTIS.initService sets it.
	static UartService sUartService;

	BluetoothSocket mSocket;	// null for BLE
	private String mDeviceName;

	public static boolean isEnableBluetooth() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/**
	 * Connects an RFCOMM socket to the device at address, and throws when that fails.
	 */
	public BTConnection(String address) throws IOException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		mDeviceName = device.getName();
		mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			mSocket.connect();
		} catch (IOException e) {
			mSocket.close();
			throw e;
		}
	}

	/**
	 * The BLE connection. Its name is left null, so BluetoothService shows the stored one.
	 */
	public BTConnection() {
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	/**
	 * Closes the socket. The BLE link is closed through UartService.
	 */
	public void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
