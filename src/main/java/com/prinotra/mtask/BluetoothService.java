package com.prinotra.mtask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;

import java.io.IOException;

/**
 * This class manages the Bluetooth connection held by the application.
 * It has a thread that performs data transmissions when connected.
 */
public class BluetoothService 
{
	// Debugging
	private static final String TAG = "ROBOTIS";
	private static final boolean D = true;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothService Handler
	private static final String DEVICE_NAME = "device_name";
	private static final String TOAST = "toast";

	// Member fields
	private Context mContext = null;
	private Activity mActivity = null;
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private ProgressDialog mConnectingDialog = null;

	private int mState;
	private String mReadString = "";
	private Boolean mIsConnected = true;

	private byte[] mReceiveBuffer;
	private ByteQueue mByteQueue;

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;			// we're doing nothing
	public static final int STATE_LISTEN = 1;		// now listening for incoming connections
	public static final int STATE_CONNECTING = 2; 	// now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; 	// now connected to a remote device

	private Dynamixel mDxl;	

	private PowerManager mPowerMgmt;
	private PowerManager.WakeLock mWakeLock;
	private final Handler mHandler;
	private Handler mRelayHandler;

	private BroadcastReceiver mBluetoothReceiver;

	private ConnectedThread mConnectedThread;

	/**
	 * Constructor. Prepares a new BluetoothService session.
	 * @param handle  A Handler to send messages back to the UI Activity
	 */
	public BluetoothService(Activity activity, Handler handle)
	{
		mActivity = activity;
		mContext = activity.getApplicationContext();
		// Both hold 4096 bytes, so one getReadString or getReadStream call drains at most 4096
		// queued bytes.
		mReceiveBuffer = new byte[4096];
		mByteQueue = new ByteQueue(4096);
		mState = STATE_NONE;

		if (handle == null)
		{
			// This default handler is used only when the caller passes null. It updates the status
			// text, the wake lock and the toasts.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MESSAGE_STATE_CHANGE:
						if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
						switch (msg.arg1) {
						case STATE_CONNECTED:
							mWakeLock.acquire();
							// set title of the status screen				
							try
							{
								((TextView)mActivity.findViewById(R.id.textBTState)).setText(mActivity.getString(R.string.btconnected));
							}

							catch (Exception e)
							{
								e.printStackTrace();
							}

							break;
						case STATE_CONNECTING:
							break;
						case STATE_LISTEN:
						case STATE_NONE:
							// The isHeld check is needed because releasing a reference-counted
							// wake lock that is not held throws.
							if (mWakeLock.isHeld())
							{
								mWakeLock.release();
							}

							// set title of the status screen
							try
							{
								((TextView)mActivity.findViewById(R.id.textBTState)).setText(mActivity.getString(R.string.btdisconnected));
							}

							catch (Exception e)
							{
								e.printStackTrace();
							}

							break;
						}
						break;
					case MESSAGE_DEVICE_NAME:
						// save the connected device's name
						mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
						// When the message carries no name, the name saved in preferences is used,
						// and it may itself be null.
						if (mConnectedDeviceName == null)
						{
							mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_name", null);
						}

						Toast.makeText(mContext, mContext.getString(R.string.connected_device_name) + mConnectedDeviceName, Toast.LENGTH_SHORT).show();

						if (mConnectingDialog != null && mConnectingDialog.isShowing())
						{
							mConnectingDialog.dismiss();
						}
						break;
					case MESSAGE_TOAST:
						Toast.makeText(mContext, msg.getData().getString(TOAST),
								Toast.LENGTH_SHORT).show();

						if (mConnectingDialog != null && mConnectingDialog.isShowing())
						{
							mConnectingDialog.dismiss();
						}

						break;
					}
					// Every message, handled above or not, is relayed to mRelayHandler with
					// the same what, args and obj.
					if (mRelayHandler != null)
					{
						mRelayHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
					}
				}
			};
		}
		else
		{
			mHandler = handle;
		}

		mPowerMgmt = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerMgmt.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mBluetoothReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// On an ACL disconnect this stops the service, reports the loss, terminates the
				// application object and broadcasts "finish".
				if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action))
				{
					synchronized (mIsConnected) 
					{
						mIsConnected = false;
						
						stop();
						connectionLost();

						try
						{
							((ApplicationROBOTIS)mContext).onTerminate();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						mContext.sendBroadcast(new Intent("finish"));					
					}				
				}
			}
		};
	}

	public void setHandler(Handler handle)
	{
		mRelayHandler = handle;
	}	

	/**
	 * Returns everything gathered so far and clears it, so the next call starts empty.
	 */
	public String readExisting()
	{
		String ret = getReadString();
		mReadString = "";
		return ret;
	}

	public String getReadString()
	{
		int bytesAvailable = mByteQueue.getBytesAvailable();
		int bytesToRead = Math.min(bytesAvailable, mReceiveBuffer.length);

		try
		{
			mByteQueue.read(mReceiveBuffer, 0, bytesToRead);
			// mReadString keeps growing until readExisting clears it.
			mReadString += new String(mReceiveBuffer, 0, bytesToRead);
		}
		catch (InterruptedException e)
		{

		}

		return mReadString;
	}

	/**
	 * The returned array is always the full 4096-byte buffer. Only the leading bytes read by this
	 * call are new, and the rest is left from earlier reads.
	 */
	public byte[] getReadStream()
	{
		int bytesAvailable = mByteQueue.getBytesAvailable();
		int bytesToRead = Math.min(bytesAvailable, mReceiveBuffer.length);

		try
		{
			mByteQueue.read(mReceiveBuffer, 0, bytesToRead);		
		}
		catch (InterruptedException e)
		{

		}		
		return mReceiveBuffer;
	}

	public BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetoothAdapter;
	}

	/**
	 * With no adapter this only shows a toast. If Bluetooth is already enabled, nothing happens.
	 */
	public void enableBluetooth(int reqCode)
	{
		// If BT is not on, request that it be enabled.		
		if (mBluetoothAdapter == null)
		{
			Toast.makeText(mContext, mContext.getString(R.string.bt_not_avaliable), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mActivity.startActivityForResult(enableIntent, reqCode);			
			}
		}	
	}

	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state. */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * Start the service in listening mode. */
	public synchronized void start() {
		if (D) Log.d(TAG, "start");

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {mConnectedThread = null;}
		if(mDxl != null) mDxl = null;		
		setState(STATE_LISTEN);
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 */
	public synchronized void connected() 
	{		
		if (D) Log.d(TAG, "connected");

		synchronized (mIsConnected) 
		{

			mIsConnected = true;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {mConnectedThread = null;}
		if(mDxl != null) mDxl = null;

		// With no connection object, the loss is reported and no thread or Dynamixel is created.
		if (((ApplicationROBOTIS)mContext).mConnection == null)
		{
			connectionLost();
			return;
		}

		// Send the name of the connected device back to the UI Activity
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, ((ApplicationROBOTIS)mContext).mConnection.getDeviceName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		mDxl = new Dynamixel(((ApplicationROBOTIS)mContext).mConnection);
		mDxl.setDelay(0);

		setState(STATE_CONNECTED);

		// The receiver is registered on every connected call. stop unregisters it and catches the
		// exception thrown when it is not registered.
		IntentFilter bluetoothFilter = new IntentFilter();
		bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mContext.registerReceiver(mBluetoothReceiver, bluetoothFilter);



		mConnectedThread = new ConnectedThread();
		mConnectedThread.start();
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop()
	{
		if (D) Log.d(TAG, "stop");

		// The flag is cleared first so that the read loop's while condition fails.
		mIsConnected = false;

		synchronized (mIsConnected)
		{
			// Cancel any thread currently running a connection
			if (mConnectedThread != null)
			{
				// An interrupt during the thread's 10 ms sleep throws, and the thread then exits
				// through its catch block.
				mConnectedThread.interrupt();
				mConnectedThread = null;
			}
		}

		if (mDxl != null)
		{
			mDxl = null;	
		}	       

		setState(STATE_NONE);

		try 
		{
			mContext.unregisterReceiver(mBluetoothReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * @param out The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] out) 
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) 
		{
			// While the state is not CONNECTED, writes are dropped silently.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}
	
	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * @param message The text to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(String message)
	{
		// An empty string sends nothing. The bytes use the platform default charset.
		if(message.length() > 0)
		{
			byte[] send = message.getBytes();
			write(send);
		}
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost()
	{
		// Sets the state to LISTEN and sends a toast. The default handler also dismisses the
		// connecting dialog on MESSAGE_TOAST.
		setState(STATE_LISTEN);

		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, mContext.getString(R.string.connection_is_released));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Polls for incoming data every 10 ms. Each chunk is pushed into mByteQueue and sent to the
	 * handler as MESSAGE_READ.
	 */
	private class ConnectedThread extends Thread 
	{    
		public ConnectedThread()
		{
			Bluetooth.pauseRead = false;
		}

		public void run() 
		{
			Log.i(TAG, "BEGIN mConnectedThread");
			// Each MESSAGE_READ carries its own copy of the 1024-byte array; arg1 bytes of it are
			// valid.
			byte[] buffer = new byte[1024];   

			// 블루투스가 연결되어 있는 동안 반복 = 쓰레드 방식
			while(mIsConnected) 
			{
				try 
				{
					synchronized (mIsConnected) 
					{
						// While paused, or without a Dynamixel or connection, no read happens but
						// the loop still sleeps.
						if (mDxl != null && ((ApplicationROBOTIS)mContext).mConnection != null && !Bluetooth.pauseRead)
						{
							//
							// 블루투스를 통해 전송되어온 데이터를 읽고 처리
							//
							if("type_bt_ble".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(mContext).getString("bluetooth_type", "type_bt_20")))
							{
								int tempBuffer[] = mDxl.readInputStream(buffer.length);			 // 읽어들인 데이터를 수치로 받음
			
								if(tempBuffer != null) 						// 읽어들인 데이터가 있는 경우 
								{   				
									int bytes = tempBuffer.length;		// 읽은 데이터 크기를 별도로 저장
			
									for(int i=0; i<bytes; i++)
									{
										// Each int is narrowed to its low 8 bits.
										buffer[i] = (byte)tempBuffer[i];// 수치로 받은 데이터를 다시 buffer에 저장
									}
			
									try
									{
										mByteQueue.write(buffer, 0, bytes); // OpenCM으로 부터 받은 데이터를 큐에 저장
									}
									catch (InterruptedException e)
									{
									}
			
									mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();  // Thread 통신을 통해 부모객체의 handler에 메시지 전송
								}
							}
							else
							{   
								// Read from the InputStream
								int bytes = ((ApplicationROBOTIS)mContext).mConnection.getInputStream().read(buffer);
								Log.i(TAG, "buffer & bytes : " + buffer + ", " + bytes);
			
								try
								{
									mByteQueue.write(buffer, 0, bytes);
								}
								catch (InterruptedException e)
								{
								}
			
								// Send the obtained bytes to the UI Activity
								mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
							}
						}
					}	

					Thread.sleep(10);
				} 

				catch (Exception e) 
				{
					Log.e(TAG, "disconnected", e);
					Log.i(TAG, e.toString());

					connectionLost();

					break;
				}
			}

		}

		/**
		 * Write to the connected OutStream.
		 * @param buffer  The bytes to write
		 */
		public void write(byte[] buffer) {
			try {               
				if(mDxl != null) {

					// When the transmitter is busy the buffer is logged and dropped, with no
					// retry.
					if(mDxl.isTxBusy() == false) { 
						mDxl.write(buffer);

						// Share the sent message back to the UI Activity
						mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
					} else {
						Log.i(TAG, "------------ busy");                        
					}
				}

			} 
			catch (IOException e) 
			{
				Log.e(TAG, "Exception during write", e);
			}
		}
	}
}
