package com.prinotra.sdk.connection;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * The application object. It holds the one link to the controller that every screen shares and,
 * for BLE, the bound UartService that carries it.
 */
public class ApplicationROBOTIS extends Application {
	public BTConnection			mConnection;
	public UartService			mUartService;
	public ServiceConnection	mServiceConnection;
	private boolean				mBound = false;

	/**
	 * Closes and drops the shared link. Screens call this to let the device go.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
	}

	/**
	 * Binds UartService; mServiceConnection hears when it is bound.
	 */
	public void bindService() {
		mBound = bindService(new Intent(this, UartService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing when the service is not bound.
	 */
	public void unbindService() {
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
	}

	/**
	 * Called once the bound service is initialized: BLE connections read and write through it.
	 */
	public void initService() {
		BTConnection.sUartService = mUartService;
	}
}
