package com.prinotra.sdk.connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds one GATT connection per BLE address, so several devices can be connected at once, and
 * reports their state through LocalBroadcastManager with the address in EXTRA_ADDRESS. Writes go
 * to the UART of the device set with setAddress; bytes notified by any device are kept for
 * Dynamixel.readInputStream.
 */
public class UartService extends Service {
	public final static String ACTION_GATT_CONNECTED = "com.prinotra.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.prinotra.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.prinotra.ble.ACTION_DATA_AVAILABLE";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART";
	public final static String EXTRA_ADDRESS = "com.prinotra.ble.EXTRA_ADDRESS";

	// The common BLE UART service: the phone writes RX and the device notifies TX.
	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private String mAddress;
	private final HashMap<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, address);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			synchronized (mReceived) {
				mReceived.write(value, 0, value.length);
			}
			broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress());
		}
	};

	private void broadcastUpdate(String action, String address) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(EXTRA_ADDRESS, address));
	}

	/**
	 * Returns false when the phone has no Bluetooth.
	 */
	public boolean initialize() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * The device writes go to.
	 */
	public void setAddress(String address) {
		mAddress = address;
	}

	/**
	 * Opens a GATT connection to address, replacing any earlier one to the same address.
	 */
	public void connect(String address) {
		close(address);
		mGatts.put(address, mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback));
	}

	public void disconnect() {
		for (BluetoothGatt gatt : mGatts.values())
			gatt.disconnect();
	}

	public void close() {
		for (BluetoothGatt gatt : mGatts.values())
			gatt.close();
		mGatts.clear();
	}

	public void close(String address) {
		BluetoothGatt gatt = mGatts.remove(address);
		if (gatt != null)
			gatt.close();
	}

	/**
	 * Asks the device at address to notify its TX characteristic.
	 */
	public void enableTXNotification(String address) {
		BluetoothGatt gatt = mGatts.get(address);
		BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
		if (service == null || service.getCharacteristic(TX_CHAR_UUID) == null) {
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART, address);
			return;
		}
		BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR_UUID);
		gatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	/**
	 * Writes value to the RX characteristic of the device set with setAddress.
	 */
	void writeRXCharacteristic(byte[] value) {
		BluetoothGatt gatt = mGatts.get(mAddress);
		BluetoothGattCharacteristic rx = gatt.getService(RX_SERVICE_UUID).getCharacteristic(RX_CHAR_UUID);
		rx.setValue(value);
		gatt.writeCharacteristic(rx);
	}

	/**
	 * Takes up to max of the bytes received so far; the rest stay for the next call.
	 */
	byte[] read(int max) {
		synchronized (mReceived) {
			byte[] all = mReceived.toByteArray();
			int n = Math.min(max, all.length);
			mReceived.reset();
			mReceived.write(all, n, all.length - n);
			return Arrays.copyOf(all, n);
		}
	}
}
