/*
 * Shows text received through the app's shared Bluetooth service in a scrolling log. onCreate
 * routes the service's messages to this screen's handler. Each MESSAGE_READ then appends whatever
 * the service returns from readExisting and scrolls to the bottom. onResume applies the
 * orientation chosen in the settings.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class OutputLogActivity extends Activity {
	
	private TextView mText;
	private ScrollView mScroll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.output_log);
		mText = (TextView)findViewById(R.id.log_text);
		mText.setText(R.string.output_default);
		mScroll = (ScrollView)findViewById(R.id.scroll);
		mScroll.setScrollbarFadingEnabled(false);
		
		Button closeButton = (Button)findViewById(R.id.log_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
		
		// From here on, the service's messages are delivered to mHandler below.
		Bluetooth.mBluetoothService.setHandler(mHandler);
	}
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				mText.append(Bluetooth.mBluetoothService.readExisting());
				// The scroll is posted so that it runs after the appended text has been laid out;
				// scrolling at once could stop short of the new last line.
				mScroll.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				        mScroll.fullScroll(ScrollView.FOCUS_DOWN);
				    }
				}, 1);
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);	
		// A missing preference counts as auto, which follows the sensor. A value other than auto,
		// port or land leaves the orientation unchanged.
		String orientValue = mPref.getString("setting_orientation", "auto");
		if(orientValue.equals("auto")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else if(orientValue.equals("port")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(orientValue.equals("land")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
				
		super.onResume();
	}

}
