/*
 * Lets the user pick a Bluetooth 2.0 or Bluetooth LE device on one of two tabs, connects to it,
 * and then either returns the address to the caller or opens the remote-control screen. A classic
 * connect opens a BTConnection directly in a background task. A BLE connect binds the UART service
 * and links each address in turn, driven by status broadcasts that are handled on mHandler. The
 * background task then waits up to five seconds for mConnected to become true. mAddress,
 * mAddressIndex, mConnectionMap and mConnected are shared by the connect methods, the service
 * callback, the receiver and the task.
 */
package com.prinotra.ui.connection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.mtask.Bluetooth;
import com.prinotra.mtask.BluetoothService;
import com.prinotra.mtask.R;
import com.prinotra.mtask.Rc100emuleActivity;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceListActivity extends FragmentActivity {
	Activity 						mActivity;
	SharedPreferences 				mPref;
	FragmentAdapter 				mAdapter;
	ViewPager 						mViewPager;
	TabPageIndicator 				mIndicator;
	FragmentBT 						mFragmentBT;
	FragmentBLE						mFragmentBLE;
	boolean							mIsGoClicked = false;
	/**
	 * Addresses for the current attempt; a classic connect holds exactly one, and index 0 is the
	 * one returned to the caller.
	 */
	String[]						mAddress = null;
	private String					mTypeBT = null;
	/**
	 * Written on mHandler's thread by the receiver and read by sleep() on the background thread,
	 * so it must stay volatile.
	 */
	private volatile boolean 		mConnected = false;
	/**
	 * Read on BLE disconnect: a dropped device is reconnected only while the activity is paused.
	 */
	boolean							mPaused = false;
	/**
	 * Created in connect(String[]) on the caller's thread; the receiver posts its work here, so
	 * map and index updates run on one thread.
	 */
	private Handler 				mHandler = null;
	/**
	 * Next BLE address to link; advanced by the service callback and by each GATT connected event.
	 */
	int 							mAddressIndex = 0;
	/**
	 * Last known state per address, true for linked and false for dropped; its size shows how many
	 * distinct addresses have reported.
	 */
	private HashMap<String, Boolean> mConnectionMap;
	String							mRun = PREF_RUN_TASK;
	
	
    public final static String PREF_EXTRA_DEVICE_ADDRESS = "extra_device_address";
    public final static String PREF_RUN = "run";
    public final static String PREF_RUN_TASK = "task";
    public final static String PREF_RUN_REMOCON = "remocon";
    public final static String PREF_BLUETOOTH_TYPE = "bluetooth_type";
    
    private static final String TYPE_BT_20 = "type_bt_20";
    private static final String TYPE_BT_BLE = "type_bt_ble";
    /**
     * Counts the entries marked true; a null map gives 0, e.g. {A:true, B:false} gives 1.
     */
    private int getConnectionCount(){
    	int count = 0;
    	if(mConnectionMap != null){
    		for(Iterator<String> it = mConnectionMap.keySet().iterator(); it.hasNext();){
        		String key = it.next();
        		if(mConnectionMap.get(key)==true) count++;
        	}
    	}
    	return count;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActivity = this; 
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Only a "task" value in the intent overrides the stored preference; any other or missing
        // value falls back to the preference, which defaults to task.
        if(getIntent().getStringExtra(PREF_RUN)!=null && getIntent().getStringExtra(PREF_RUN).equalsIgnoreCase(PREF_RUN_TASK))
        	mRun = PREF_RUN_TASK;
        else
        	mRun = mPref.getString(PREF_RUN, PREF_RUN_TASK);
        // remote-control mode uses its own theme and Bluetooth service
        if(mRun.equalsIgnoreCase(PREF_RUN_REMOCON)){
        	mActivity.setTheme(R.style.Theme_PageIndicatorDarwinmini);
        	Bluetooth.mBluetoothService = new BluetoothService(this, null);
        }
        
        setContentView(R.layout.list_view_fragment);
        
        mFragmentBT = new FragmentBT();

        // The BLE tab is created only on KitKat and later, matching getCount(), so page 1 is never
        // requested on older systems.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        	mFragmentBLE = new FragmentBLE();
 
        mAdapter = new FragmentAdapter(getSupportFragmentManager());
 
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
 
        mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(state == ViewPager.SCROLL_STATE_IDLE){
					mViewPager.getCurrentItem();
				}
			}
		});
        
        // The enable prompt is launched without waiting for its result, and setup continues either
        // way.
        if(!BTConnection.isEnableBluetooth()){
        	startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mPaused = false;
    	((ApplicationROBOTIS)getApplication()).onTerminate();
    	// The stored type picks the starting tab: BLE shows page 1, anything else shows page 0.
    	boolean isBLE = (TYPE_BT_BLE.equalsIgnoreCase(
        		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
        			getString(PREF_BLUETOOTH_TYPE, TYPE_BT_20))); 
    	if(isBLE) mViewPager.setCurrentItem(1);
    	else 	  mViewPager.setCurrentItem(0);
    	// Every resume drops any BLE link, unbinds the service and unregisters the receiver before
    	// anything else happens.
    	cleanBLEService();
    	// SplashActivity asks for the stored device: connect to it as a tap would, on the first
    	// showing only.
    	String address = mPref.getString(PREF_EXTRA_DEVICE_ADDRESS, null);
    	if(getIntent().getBooleanExtra("extra_auto_connect", false) && address != null){
    		// Removing the extra means later resumes of the same intent do not reconnect again;
    		// for BLE the single stored address is wrapped in a one-element array.
    		getIntent().removeExtra("extra_auto_connect");
    		if(isBLE) connect(new String[]{address});
    		else 	  connect(address);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mPaused = true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// In task mode the application-level connection is left open for the caller; other modes
    	// unbind and tear it down.
    	if(mRun.equalsIgnoreCase(PREF_RUN_TASK)){
    		//do nothing...
    	} else {
    		((ApplicationROBOTIS)getApplication()).unbindService();
    		((ApplicationROBOTIS)getApplication()).onTerminate();
    	}
    }
    
    public void connect(String address) {
    	// mTypeBT must be set before the task starts, because doInBackground branches on it.
    	mTypeBT = TYPE_BT_20;
		mAddress = new String[]{address};
    	new AsyncTaskConnect().execute("", null, null);
	}
    
    public void connect(String[] address) {
    	mTypeBT = TYPE_BT_BLE;
    	// Resets the index and creates the handler on the calling thread, then binds the service
    	// and registers the receiver before the task begins waiting.
    	mAddressIndex = 0;
		mAddress = address;
		mHandler = new Handler();
		initBLEService();
		new AsyncTaskConnect().execute("", null, null);
	}
    
    // busy-waits until connected or the given time has passed
    private void sleep(int time){
    	// Returns as soon as mConnected is set, so a 5000 ms limit with a link at 1200 ms ends
    	// after about 1200 ms.
    	long start = System.currentTimeMillis();
		while(true){
			long now = System.currentTimeMillis();
			if(now - start < time && !mConnected){
				continue;
			} 
			break;
		}
    }
    
    /**
     * Hands out the two fragment instances created in onCreate rather than building new ones per
     * position.
     */
    class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;
            switch(position) {
            	case 0:	fragment = mFragmentBT; 	break;
            	case 1: fragment = mFragmentBLE; 	break;
            }
            return fragment;
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch(position) {
            	case 0:	title = "Bluetooth 2.0";	break;
            	case 1: title = "Bluetooth LE";		break;
            }
            return title;
        }

		@Override
		public int getCount() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return 2;
			else							return 1;
		}
    }
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Stores the bound service in the application. If initialize fails, task mode finishes and
        // remote mode still opens the remote screen. On success, it links mAddress[0], moves the
        // index to 1 and starts a fresh state map.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ((ApplicationROBOTIS)getApplication()).mUartService = ((UartService.LocalBinder) rawBinder).getService();
            if (!((ApplicationROBOTIS)getApplication()).mUartService.initialize()) {
            	if(mRun.equalsIgnoreCase(PREF_RUN_TASK))
            		finish();
            	else {
            		Bluetooth.mBluetoothService.connected();
                	Intent newIntent = new Intent(DeviceListActivity.this, Rc100emuleActivity.class);
                	startActivity(newIntent);
            	}
            } else {
            	((ApplicationROBOTIS)getApplication()).mUartService.setAddress(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_EXTRA_DEVICE_ADDRESS, null));
            	((ApplicationROBOTIS)getApplication()).initService();
            	((ApplicationROBOTIS)getApplication()).mUartService.connect(mAddress[mAddressIndex++]);
            	mConnectionMap = new HashMap<String, Boolean>();
            }
        }
        public void onServiceDisconnected(ComponentName classname) {
       	   ((ApplicationROBOTIS)getApplication()).mUartService = null;
        }
    };
    
    /**
     * onPreExecute clears mConnected and shows a dialog, doInBackground makes the attempt, and
     * onPostExecute reports the result on the UI thread.
     */
    private class AsyncTaskConnect extends AsyncTask<String, Void, Void>{
    	private BTConnectionDialog dialog;
		@Override
		protected void onPostExecute(Void result) {
			// Failure shows a toast; success sets RESULT_OK with the first address under
			// PREF_EXTRA_DEVICE_ADDRESS.
			if(dialog.isShowing()){
				if(mConnected == false) {
    				dialog.stopSpin();
    				dialog.dismiss();
    				Toast.makeText(getApplicationContext(), getString(R.string.cant_connect_to_the_device), Toast.LENGTH_SHORT).show();
    			} else {
    				dialog.dismiss(); 
    				Intent resultIntent = new Intent();
    				resultIntent.putExtra(PREF_EXTRA_DEVICE_ADDRESS, mAddress[0]);
    				setResult(Activity.RESULT_OK, resultIntent);
    			}
			}
			// Task mode always finishes, whatever the outcome; remote mode opens the remote screen
			// only on success and otherwise stays on the list.
			if(mRun.equalsIgnoreCase(PREF_RUN_TASK)) {
    			finish();
    		} else {
    			if(mConnected){
    				Bluetooth.mBluetoothService.connected();
    				Intent newIntent = new Intent(DeviceListActivity.this, Rc100emuleActivity.class);
    				startActivity(newIntent);
    			}
    		}
		}
		
		@Override
		protected void onPreExecute() {
			if(mAddress==null) return;
			mConnected = false;
			dialog = new BTConnectionDialog(DeviceListActivity.this);
			dialog.setMessage(getString(R.string.title_connecting));
			dialog.setCanceledOnTouchOutside(false);
			try { dialog.show(); }
			catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected Void doInBackground(String... params) {
			// Any existing connection is torn down and cleared before a new attempt.
			if(((ApplicationROBOTIS)getApplication()).mConnection!=null){
	    		try { ((ApplicationROBOTIS)getApplication()).onTerminate(); }
	    		catch(Exception e) { e.printStackTrace();}
	    	} 
    		((ApplicationROBOTIS)getApplication()).mConnection = null; 
    		// For classic, a constructor that returns counts as connected; an exception leaves
    		// mConnected false, so onPostExecute reports failure.
    		if(TYPE_BT_20.equals(mTypeBT)){
    			try { 
    				mConnectionMap = new HashMap<String, Boolean>();
    				((ApplicationROBOTIS)getApplication()).mConnection = new BTConnection(mAddress[0]); 
    				if(((ApplicationROBOTIS)getApplication()).mConnection!=null){
    					mConnected = true;
    					mConnectionMap.put(mAddress[0], true);
    				}
    			}
    			catch (Exception e) {e.printStackTrace();}
    		} else if(TYPE_BT_BLE.equals(mTypeBT)){
    			((ApplicationROBOTIS)getApplication()).mConnection = new BTConnection();
    			sleep(5000);
    		}
			return null;
		}
    }
    
    /**
     * Cleans up first so the service is rebound fresh and the receiver is registered only once,
     * then gives the application this activity's ServiceConnection.
     */
    private void initBLEService(){
    	cleanBLEService();
    	((ApplicationROBOTIS)getApplication()).mServiceConnection = mServiceConnection;
        ((ApplicationROBOTIS)getApplication()).bindService();
    	LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }
    
    private void cleanBLEService(){
    	if(((ApplicationROBOTIS)getApplication()).mUartService!= null) {
    		((ApplicationROBOTIS)getApplication()).mUartService.disconnect();
			((ApplicationROBOTIS)getApplication()).mUartService.close();
    	}
		((ApplicationROBOTIS)getApplication()).unbindService();
    	try { 
    		// Also runs on every resume, when no receiver may be registered yet.
    		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUARTStatusChangeReceiver); 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
        // Connect and disconnect work is posted to mHandler; services-discovered is handled
        // directly on the receiving thread.
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	final String address = intent.getStringExtra("com.prinotra.ble.EXTRA_ADDRESS");
        	
        	if (action.equals("com.prinotra.ble.ACTION_GATT_CONNECTED")) {
        		mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_CONNECTED");
						mConnectionMap.put(address, true);
						// Links addresses one after another. With three addresses, the service
						// callback links [0], the first connect event links [1], the second links
						// [2], and the third finds index 3 equal to the length and sets mConnected
						// if the map holds three entries with at least one true. Duplicate
						// addresses share one map key, so the size stays below the length.
						if(mAddressIndex < mAddress.length ){
							((ApplicationROBOTIS)getApplication()).mUartService.connect(mAddress[mAddressIndex++]);
						} else {
							if(mConnectionMap.size() == mAddress.length && getConnectionCount() > 0) mConnected = true;
						}
					}
				});
        	}
        	
        	if (action.equals("com.prinotra.ble.ACTION_GATT_DISCONNECTED")) {
        		mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_DISCONNECTED");
		            	mConnectionMap.put(address, false);
		            	((ApplicationROBOTIS)getApplication()).mUartService.close(address);
		            	{
		            		// The connected state is recomputed only after every address has
		            		// reported; e.g. {A:false, B:true} for two addresses stays connected,
		            		// and until then mConnected is left as it was.
		            		if(mConnectionMap.size() == mAddress.length){
		            			if(getConnectionCount() > 0) 	mConnected = true;
		            			else							 		mConnected = false;
		            		}
		            	}
		            	// With nothing linked the whole service is closed; otherwise only the
		            	// dropped address is retried, and only while paused.
		            	if(!mConnected){
		            		((ApplicationROBOTIS)getApplication()).mUartService.close();
		            	} else {
		            		if(mPaused){
			            		Log.d("ROBOTIS", "Attempt to reconnect................");
			            		((ApplicationROBOTIS)getApplication()).mUartService.connect(address);
			            	}
		            		
		            	}
					}
				});
        	}
        	
        	// Once services are discovered on a device, TX notifications are enabled for that same
        	// address.
        	if (action.equals("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED")) {
            	((ApplicationROBOTIS)getApplication()).mUartService.enableTXNotification(address);
            }
            
          	if (action.equals("com.prinotra.ble.ACTION_DATA_AVAILABLE")) {
         		
          	}
          	if (action.equals("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART")){
            	
            }
        }
    };
    
    /**
     * These five actions must match the strings compared in mUARTStatusChangeReceiver, or those
     * events never arrive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prinotra.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.prinotra.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.prinotra.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }
}
