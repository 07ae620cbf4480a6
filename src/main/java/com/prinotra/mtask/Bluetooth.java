package com.prinotra.mtask;

public class Bluetooth
{    
	public static BluetoothService mBluetoothService = null;		// 블루투스 서비스 객체

	/**
	 * Checked by the connected thread before each read. The thread's constructor sets it back to
	 * false.
	 */
	public static boolean pauseRead = false;		// 블루투스 쓰레드에 의한 읽기를 정지 여부

	public Bluetooth()
	{

	}

}
