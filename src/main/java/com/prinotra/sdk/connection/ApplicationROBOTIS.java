package com.prinotra.sdk.connection;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.prinotra.mtask.sourcecontrol.HWProperty;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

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
	 * Every start passes here: loads the controller config once per process, before any screen
	 * reads it, and gives a program without a controller the first 1.0 one, as cm_version's
	 * default is "1.0".
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			HWProperty.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TSKCommon.platform.length() < 1) TSKCommon.platform = HWProperty.cm_1_0_list.get(0).name;
	}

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
