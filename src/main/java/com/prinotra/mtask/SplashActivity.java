/*
 * Shows a splash image with two choices, task and remocon, and after two seconds opens the screen
 * for whichever choice was last stored under the "run" preference. The preference defaults to
 * "task", which leads to SourceActivity; any other value leads to DeviceListActivity with
 * auto-connect requested. Tapping a choice cancels the timer, stores the new choice and opens its
 * screen at once. On every path the splash finishes itself.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotra.ui.connection.DeviceListActivity;

public class SplashActivity extends Activity {

	ImageView mImageView;
	TextView mTask;
	TextView mRemocon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		
		mImageView = (ImageView)findViewById(R.id.lodingPage);
		mImageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading_page)));

		mTask = (TextView)findViewById(R.id.task);
		mRemocon = (TextView)findViewById(R.id.remocon);
		// Highlights the stored choice; any value other than "task", compared case-insensitively,
		// highlights remocon.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("run", "task").equalsIgnoreCase("task")) {
		    mTask.setBackgroundResource(R.drawable.border_rounded_selected);
	        mRemocon.setBackgroundResource(R.drawable.border_rounded_default);
		} else {
	        mRemocon.setBackgroundResource(R.drawable.border_rounded_selected);
	        mTask.setBackgroundResource(R.drawable.border_rounded_default);		    
		}
		
		mTask.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Drops the pending delayed message so the timer cannot start a second screen
                // after this one.
                mHandler.removeMessages(0);
                // commit writes synchronously, so the choice is stored before the next screen
                // starts and is read on the next launch.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("run", "task").commit();
                mTask.setBackgroundResource(R.drawable.border_rounded_selected);
                mRemocon.setBackgroundResource(R.drawable.border_rounded_default);
                startActivity(new Intent(SplashActivity.this, SourceActivity.class));
                finish();
            }
        });
		mRemocon.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mHandler.removeMessages(0);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("run", "remocon").commit();
                mRemocon.setBackgroundResource(R.drawable.border_rounded_selected);
                mTask.setBackgroundResource(R.drawable.border_rounded_default);
                Intent intent = new Intent(SplashActivity.this, DeviceListActivity.class);
                intent.putExtra("extra_auto_connect", true);
                startActivity(intent);
                finish();
            }
        });
		initialize();
	}
	
	/**
	 * Runs on the main thread when the delayed message from initialize arrives, and reads the
	 * preference again at that moment rather than using a cached value.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("run", "task").equalsIgnoreCase("task")) {
		        Intent intent = new Intent(SplashActivity.this, SourceActivity.class);
	            startActivity(intent);
		    } else {
		        Intent intent = new Intent(SplashActivity.this, DeviceListActivity.class);
		        intent.putExtra("extra_auto_connect", true);
	            startActivity(intent);
		    }
			finish();
		}
	};
	private void initialize() {
		// Message code 0 is the one the click handlers remove, so a tap within these 2000 ms
		// cancels the automatic start.
		mHandler.sendEmptyMessageDelayed(0, 2000);
	}
	
	@Override
	protected void onDestroy() {
		
		// The drawable set in onCreate is a BitmapDrawable, so the cast holds; recycling frees the
		// decoded bitmap's pixel memory before the activity goes away.
		BitmapDrawable bmpDraw = (BitmapDrawable) mImageView.getDrawable();
		Bitmap bmp = bmpDraw.getBitmap();
		bmp.recycle();
		
		super.onDestroy();
	}

}
