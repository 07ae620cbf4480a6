/*
 * Turns the phone into an RC100-style remote. The activity reads on-screen buttons plus one
 * direction source, chosen by a three-way radio group (joystick, tilt sensors or direction
 * buttons), packs them into a bitmask and writes it over the shared Bluetooth service. A
 * background thread wakes about every 100 ms and posts updateEvent to the UI thread, which
 * rebuilds the mask and sends it. dispatchTouchEvent does its own multi-touch hit testing on down
 * and up events through setButtonPressed, and a Handler latches buttons 5 and 6 after a one-second
 * hold. The chosen mode is kept in SharedPreferences and restored in onCreate, and onDestroy sends
 * a zero value before stopping the thread and sensors.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinotra.mtask.joystick.JoystickView;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

public class Rc100emuleActivity extends Activity implements SensorEventListener {
	// 선택한 조작 모드를 저장하는 SharedPreferences 이름과 키
	private final String CONTROL_TYPE = "CONTROL_TYPE";
	/**
	 * Value stored under this key is 1 for joystick, 2 for sensor and 3 for buttons; onCreate
	 * falls back to 3 when nothing is stored.
	 */
	private final String CONTROL_KEY = "CONTROL_KEY";
	/**
	 * Preferences file named CONTROL_TYPE, read in onCreate and written by the radio group
	 * listener.
	 */
	private SharedPreferences setting;

	private JoystickView joystickView;
	private LinearLayout joystickViewRoot;
	private TableLayout leftButtonViewRoot;
	/**
	 * Rows holding the buttons; a button's hit rectangle is relative to its row, so the row's top
	 * is subtracted from the touch y before testing.
	 */
	private TableRow tableRow0L, tableRow1L, tableRow2L, tableRow3L, tableRow0R, tableRow1R, 
		tableRow2R, tableRow3R;

	private ImageButton btn01, btn02, btn03, btn04, btn05, btn06, btn0102,
			btn0104, btn0302, btn0304;
	private ImageButton btnForward, btnLeft, btnBackward, btnRight;
	private ImageButton btnLeftForward, btnRightForward, btnLeftBackward,
			btnRightBackward;

	private RadioGroup radioGroup;
	private RadioButton radioButton1, radioButton2, radioButton3;
	private Sensor accelerometerRc100, magneticFieldRc100;

	private TextView slope1, slope2;
	/**
	 * Latched state of buttons 5 and 6 after a completed one-second hold; while set, updateEvent
	 * counts the button as held and dispatchTouchEvent keeps it shown pressed with no finger on
	 * it.
	 */
	private boolean btn05Pressed, btn06Pressed;
	/**
	 * Pitch and roll from onSensorChanged in hundredths of a radian; updateEvent treats ±20 (±0.2
	 * rad) as centre in sensor mode.
	 */
	private static float rl_val, ud_val;
	/**
	 * Handler message codes for the delayed long-press check of buttons 5 and 6.
	 */
	private final int LONG_PRESS_5 = 5, LONG_PRESS_6 = 6;
	/**
	 * Offsets that map raw touch coordinates onto button hit rectangles; marginX and marginY come
	 * from the root view's padding once it is laid out, and extraHeight stays 0.
	 */
	private int marginX = 0, marginY = 0, extraHeight = 0;
	
	/**
	 * Polling thread started by startEventTimer; mNeedUpdate keeps its loop running until
	 * onDestroy clears it.
	 */
	Thread mUpdateThread;
	private boolean mNeedUpdate = true;
	/**
	 * Created on the UI thread, so its messages run there and may change views; it receives the
	 * LONG_PRESS messages that setButtonPressed schedules one second after a touch lands on button
	 * 5 or 6.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// If the finger is still on the button after the second, show the long-press image,
			// vibrate 500 ms and latch; otherwise restore the normal image and clear the latch.
			case LONG_PRESS_5:
				if (btn05.isPressed()) {
					btn05.setImageResource(R.drawable.pad_button_5_long);
					mVibe.vibrate(500);
					btn05Pressed = true;
				} else {
					btn05.setImageResource(R.drawable.pad_button_5_up);
					btn05Pressed = false;
				}
				break;
			case LONG_PRESS_6:
				if (btn06.isPressed()) {
					btn06.setImageResource(R.drawable.pad_button_6_long);
					mVibe.vibrate(500);
					btn06Pressed = true;
				} else {
					btn06.setImageResource(R.drawable.pad_button_6_up);
					btn06Pressed = false;
				}
				break;
			}
		}
	};

	private SensorManager mSensorManager;
	float[] mGravity;
	float[] mGeomagnetic;
	Vibrator mVibe;
	AudioManager audioManager;
	/**
	 * Key bitmask: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10, 0x20, 0x40 and 0x80 for buttons 1
	 * to 4, 0x100 and 0x200 for buttons 5 and 6. oldKeyValue is the last value sent and
	 * newKeyValue the one being built.
	 */
	private int oldKeyValue = 0, newKeyValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish() only schedules closing; the rest of onCreate still runs.
		if (Bluetooth.mBluetoothService == null) {
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rc100);

		mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Any broadcast with the action finish closes this screen; the receiver is unregistered in
		// onDestroy.
		exitSignalReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(exitSignalReceiver, new IntentFilter("finish"));
		slope1 = (TextView) findViewById(R.id.slope1);
		slope2 = (TextView) findViewById(R.id.slope2);

		// Center / Lean 모드에서 핸드폰의 움직임과 회전을 알기 위한 Sensor Obejct
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometerRc100 = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticFieldRc100 = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Started before the buttons below are looked up; the thread sleeps first and posts each
		// update to the UI thread, which cannot run it until onCreate has returned.
		startEventTimer();

		btn01 = (ImageButton) findViewById(R.id.btn01);
		btn02 = (ImageButton) findViewById(R.id.btn02);
		btn03 = (ImageButton) findViewById(R.id.btn03);
		btn04 = (ImageButton) findViewById(R.id.btn04);
		btn05 = (ImageButton) findViewById(R.id.btn05);
		btn06 = (ImageButton) findViewById(R.id.btn06);
		btn0102 = (ImageButton) findViewById(R.id.btn0102);
		btn0104 = (ImageButton) findViewById(R.id.btn0104);
		btn0302 = (ImageButton) findViewById(R.id.btn0302);
		btn0304 = (ImageButton) findViewById(R.id.btn0304);
		btnForward = (ImageButton) findViewById(R.id.btnForward);
		btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnBackward = (ImageButton) findViewById(R.id.btnBackward);
		btnRight = (ImageButton) findViewById(R.id.btnRight);
		btnLeftForward = (ImageButton) findViewById(R.id.btnLeftForward);
		btnRightForward = (ImageButton) findViewById(R.id.btnRightForward);
		btnLeftBackward = (ImageButton) findViewById(R.id.btnLeftBackward);
		btnRightBackward = (ImageButton) findViewById(R.id.btnRightBackward);

		// 3가지 모드 버튼
		radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
		radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
		radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
	
		leftButtonViewRoot = (TableLayout) findViewById(R.id.leftButtonViewRoot);
		tableRow0L = (TableRow) findViewById(R.id.tableRow0L);
		tableRow1L = (TableRow) findViewById(R.id.tableRow1L);
		tableRow2L = (TableRow) findViewById(R.id.tableRow2L);
		tableRow3L = (TableRow) findViewById(R.id.tableRow3L);
		tableRow0R = (TableRow) findViewById(R.id.tableRow0R);
		tableRow1R = (TableRow) findViewById(R.id.tableRow1R);
		tableRow2R = (TableRow) findViewById(R.id.tableRow2R);
		tableRow3R = (TableRow) findViewById(R.id.tableRow3R);
		
		joystickViewRoot = (LinearLayout) findViewById(R.id.joystickViewRoot);
		joystickView = (JoystickView) findViewById(R.id.joystickView);

		radioGroup
			.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					TableRow.LayoutParams param = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					// Each selection stores the mode number (2 sensor, 3 buttons, anything else
					// joystick) and switches which control panel is shown.
					SharedPreferences.Editor ed = setting.edit();
					if (checkedId == radioButton2.getId()) {
						ed.putInt(CONTROL_KEY, 2);
						param.weight = 0;
						setSensorMode();
					} else if (checkedId == radioButton3.getId()) {
						ed.putInt(CONTROL_KEY, 3);
						param.weight = 0;
						setButtonsMode();
					} else {
						ed.putInt(CONTROL_KEY, 1);
						param.weight = 0;
						setJoystickMode();
					}
					// commit() writes synchronously, so the stored mode is saved before the
					// listener returns.
					ed.commit();
				}
			});

		LinearLayout lySpin = new LinearLayout(this);
		lySpin.setOrientation(LinearLayout.VERTICAL);
		// A view runs posted work only once attached, so lySpin joins the root.
		((FrameLayout) findViewById(R.id.root)).addView(lySpin);
		lySpin.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				int statusBarHeight = rect.top;
				int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
						.getTop();
				int titleBarHeight = contentViewTop - statusBarHeight;
				// Only the root's padding is kept; setButtonPressed subtracts it from touch
				// coordinates before hit testing.
				marginX = findViewById(R.id.root).getPaddingLeft();
				marginY = findViewById(R.id.root).getPaddingTop();
			}
		});

		// Must be assigned before setChecked below, because checking a radio button fires the
		// listener above, which writes through setting.
		setting = getSharedPreferences(CONTROL_TYPE, Context.MODE_PRIVATE);
		// Example: with nothing stored, key is 3, so buttons mode is selected and the direction
		// button panel is shown.
		int key = setting.getInt(CONTROL_KEY, 3);
		if (key == 2) {
			radioButton2.setChecked(true);
			setSensorMode();
		} else if (key == 1) {
			radioButton1.setChecked(true);
			setJoystickMode();
		} else {
			radioButton3.setChecked(true);
			setButtonsMode();
		}
	}

	private BroadcastReceiver exitSignalReceiver;

	/**
	 * GONE removes the left table from layout, so setButtonPressed offsets touches by the joystick
	 * panel's width instead.
	 */
	private void setJoystickMode() {
		joystickViewRoot.setVisibility(View.VISIBLE);
		leftButtonViewRoot.setVisibility(View.GONE);
	}

	/**
	 * INVISIBLE keeps the left table's width in the layout, which setButtonPressed still uses as
	 * the x offset of the right-hand buttons in this mode.
	 */
	private void setSensorMode() {
		joystickViewRoot.setVisibility(View.GONE);
		leftButtonViewRoot.setVisibility(View.INVISIBLE);
	}

	private void setButtonsMode() {
		joystickViewRoot.setVisibility(View.GONE);
		leftButtonViewRoot.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		// pauseRead is cleared while this screen is in front and set again in onPause.
		Bluetooth.pauseRead = false;
		super.onResume();
		// Both sensors are needed: onSensorChanged computes angles only after it has a reading
		// from each.
		mSensorManager.registerListener(this, accelerometerRc100,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magneticFieldRc100,
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		Bluetooth.pauseRead = true;
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Sends an all-released value so the robot is not left acting on the last held key.
		sendRC100Value(0);
		// Clearing the flag before the interrupt means the woken thread runs one more updateEvent
		// and then leaves its loop.
		mNeedUpdate = false;
		if (mUpdateThread != null) {
			mUpdateThread.interrupt();
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		unregisterReceiver(exitSignalReceiver);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Only in the remocon run mode does closing this screen also stop the Bluetooth service
		// and call the application's onTerminate.
		if (pref.getString("run", "task").equals("remocon")) {
			if (Bluetooth.mBluetoothService != null) {
				Bluetooth.mBluetoothService.stop();
			}
			((ApplicationROBOTIS) getApplication()).onTerminate();

		}
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each sensor overwrites only its own array; the event's values array is kept by
		// reference.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			// getRotationMatrix returns false when the readings give no rotation, for example in
			// free fall; the previous angles then stay in place.
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
					mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				// getOrientation gives radians, so a pitch of 0.35 rad becomes rl_val 35, which
				// updateEvent reads as Left because it is above 20.
				rl_val = orientation[1] * 100; // orientation contains: azimuth,
												// pitch and roll
				ud_val = orientation[2] * 100;
			}
		}
	}

	/**
	 * Frame layout: 0xFF, 0x55, low byte, its complement, high byte, its complement. Example:
	 * value 0x111 (up, button 1, button 5) gives FF 55 11 EE 01 FE.
	 */
	private void sendRC100Value(int value) {
		byte[] buffer = new byte[6];
		buffer[0] = (byte) 0xFF;
		buffer[1] = (byte) 0x55;
		buffer[2] = (byte) (value & 0xFF);
		buffer[3] = (byte) (~buffer[2] & 0xFF);
		// The high byte carries buttons 5 and 6; the mask never exceeds 0x3FF, so the byte casts
		// lose nothing.
		buffer[4] = (byte) (value >> 8);
		buffer[5] = (byte) (~buffer[4] & 0xFF);
		try {
			// Any exception from the write, a null service included, is caught and printed, so the
			// polling loop keeps going.
			Bluetooth.mBluetoothService.write(buffer);
			// 핸드폰이 진동 모드인경우만 진동을 준다.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				if ((value == 0x100) || (value == 0x200) || (value == 0x300)) { 
					// 5, 6번 버튼만 눌린 경우에는 진동하지 않는다.
				} else {
					// Reached for every other value, 0 included, so releasing all keys also buzzes
					// once.
					mVibe.vibrate(10);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 주기적으로 버튼 상태를 읽어 RC100 값을 보내는 스레드를 시작한다.
	 */
	private void startEventTimer() {
		mUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mNeedUpdate) {
					try {
						// 값이 바뀌는 중이면 더 짧은 간격으로 갱신
						int delay = 50;
						if (oldKeyValue != newKeyValue) {
							delay = 25;
						}
						try {
							Thread.sleep(delay * 2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// updateEvent only posts work to the UI thread, so this loop never touches
						// views itself.
						updateEvent();
					} catch (Exception e) {
						// Any other exception closes the screen, but the loop keeps running until
						// onDestroy clears mNeedUpdate.
						finish();
						e.printStackTrace();
					}
				}
			}
		});
		mUpdateThread.start();
	}

	/**
	 * Runs its work on the UI thread because it reads button pressed states and writes the slope
	 * labels.
	 */
	protected void updateEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rebuilt from zero each tick, so a key counts only while it is pressed or latched
				// right now.
				newKeyValue = 0; // 초기화
				if (btn01.isPressed()) {
					newKeyValue += 0x10;
				}
				if (btn02.isPressed()) {
					newKeyValue += 0x20;
				}
				if (btn03.isPressed()) {
					newKeyValue += 0x40;
				}
				if (btn04.isPressed()) {
					newKeyValue += 0x80;
				}
				// The latch keeps 0x100 in the mask after a long press even when no finger is on
				// button 5.
				if ((btn05.isPressed()) || btn05Pressed) {
					newKeyValue += 0x100;
				}
				if (btn06.isPressed() || btn06Pressed) {
					newKeyValue += 0x200;
				}

				// sensor , 로봇의 움직임 핸들링
				if (radioButton2.isChecked()) {
					if ((-20 <= rl_val) && (rl_val <= 20)) {
						slope1.setText("Center");
						newKeyValue &= ~0xC;
					} else if (rl_val > 0) {
						slope1.setText("Left");
						newKeyValue |= 0x4;
					} else {
						slope1.setText("Right");
						newKeyValue |= 0x8;
					}
					if ((-20 <= ud_val) && (ud_val <= 20)) {
						slope2.setText("Center");
						newKeyValue &= ~0x3;
					} else if (ud_val > 0) {
						slope2.setText("Up");
						newKeyValue |= 0x1;
					} else {
						slope2.setText("Down");
						newKeyValue |= 0x2;
					}
				} else if (radioButton3.isChecked()) {
					if (btnLeft.isPressed()) {
						slope1.setText("Left");
						newKeyValue |= 0x4;
					} else if (btnRight.isPressed()) {
						slope1.setText("Right");
						newKeyValue |= 0x8;
					} else {
						slope1.setText("Center");
						newKeyValue &= ~0xC;
					}

					if (btnForward.isPressed()) {
						slope2.setText("Up");
						newKeyValue |= 0x1;
					} else if (btnBackward.isPressed()) {
						slope2.setText("Down");
						newKeyValue |= 0x2;
					} else {
						slope2.setText("Center");
						newKeyValue &= ~0x3;
					}
				} else if (radioButton1.isChecked()) {
					// Joystick y grows downward here, so y below −10 means Up; ±10 on each axis is
					// Center. Example: (−25, 4) gives Left, 0x4, and vertical Center.
					Point point = joystickView.getXY();
					if (point.x < -10) {
						// 좌우
						slope1.setText("Left");
						newKeyValue |= 0x4;
					} else if (point.x > 10) {
						slope1.setText("Right");
						newKeyValue |= 0x8;
					} else {
						slope1.setText("Center");
						newKeyValue &= ~0xC;
					}

					if (point.y < -10) {
						// 상하
						slope2.setText("Up");
						newKeyValue |= 0x1;
					} else if (point.y > 10) {
						slope2.setText("Down");
						newKeyValue |= 0x2;
					} else {
						slope2.setText("Center");
						newKeyValue &= ~0x3;
					}
				}

				// 방향 처리 끝.
				if (oldKeyValue != 0 || newKeyValue != 0) {
					oldKeyValue = newKeyValue;
					sendRC100Value(newKeyValue);
				}
			}
		});
	}

	/**
	 * Every touch goes to the joystick first. Then, on each down or up, every button's pressed
	 * state is recomputed from the remaining pointers, so several buttons can be held at once.
	 * Moves are not re-tested, so sliding a finger between buttons changes nothing until the next
	 * down or up.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		joystickView.onTouchEvent(event);
		Rect r = new Rect();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		case MotionEvent.ACTION_POINTER_3_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_3_UP:
			int pointerIndexActionUp = -1;

			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_POINTER_UP
					|| event.getAction() == MotionEvent.ACTION_POINTER_2_UP
					|| event.getAction() == MotionEvent.ACTION_POINTER_3_UP) {
				// The lifting pointer's index sits in the action bits, and is 0 for a plain
				// ACTION_UP; setButtonPressed skips that pointer so a released finger presses
				// nothing.
				pointerIndexActionUp = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			}
			// Base buttons come before the combination buttons. Each call first unpresses its own
			// button, so a combination that presses btn01 must run later or btn01's own call would
			// undo it.
			btn01.getHitRect(r);
			setButtonPressed(btn01, event, r, tableRow1R.getTop(), pointerIndexActionUp);
			btn02.getHitRect(r);
			setButtonPressed(btn02, event, r, tableRow2R.getTop(), pointerIndexActionUp);
			btn03.getHitRect(r);
			setButtonPressed(btn03, event, r, tableRow3R.getTop(), pointerIndexActionUp);
			btn04.getHitRect(r);
			setButtonPressed(btn04, event, r, tableRow2R.getTop(), pointerIndexActionUp);
			btn05.getHitRect(r);
			setButtonPressed(btn05, event, r, tableRow0R.getTop(), pointerIndexActionUp);
			btn06.getHitRect(r);
			setButtonPressed(btn06, event, r, tableRow0R.getTop(), pointerIndexActionUp);
			btn0102.getHitRect(r);
			setButtonPressed(btn0102, event, r, tableRow1R.getTop(), pointerIndexActionUp);
			btn0104.getHitRect(r);
			setButtonPressed(btn0104, event, r, tableRow1R.getTop(), pointerIndexActionUp);
			btn0302.getHitRect(r);
			setButtonPressed(btn0302, event, r, tableRow3R.getTop(), pointerIndexActionUp);
			btn0304.getHitRect(r);
			setButtonPressed(btn0304, event, r, tableRow3R.getTop(), pointerIndexActionUp);
			// Direction buttons are hit-tested only in buttons mode, the only mode where their
			// table is visible.
			if (radioButton3.isChecked()) {
				btnForward.getHitRect(r);
				setButtonPressed(btnForward, event, r, tableRow1L.getTop(), pointerIndexActionUp);
				btnLeft.getHitRect(r);
				setButtonPressed(btnLeft, event, r, tableRow2L.getTop(), pointerIndexActionUp);
				btnBackward.getHitRect(r);
				setButtonPressed(btnBackward, event, r, tableRow3L.getTop(), pointerIndexActionUp);
				btnRight.getHitRect(r);
				setButtonPressed(btnRight, event, r, tableRow2L.getTop(), pointerIndexActionUp);

				btnLeftForward.getHitRect(r);
				setButtonPressed(btnLeftForward, event, r, tableRow1L.getTop(), pointerIndexActionUp);
				btnRightForward.getHitRect(r);
				setButtonPressed(btnRightForward, event, r, tableRow1L.getTop(), pointerIndexActionUp);
				btnLeftBackward.getHitRect(r);
				setButtonPressed(btnLeftBackward, event, r, tableRow3L.getTop(), pointerIndexActionUp);
				btnRightBackward.getHitRect(r);
				setButtonPressed(btnRightBackward, event, r, tableRow3L.getTop(), pointerIndexActionUp);
			}
			break;
		}
		
		// setButtonPressed may have unpressed them; a latched button 5 or 6 is shown pressed
		// again.
		if (btn05Pressed) {
			btn05.setPressed(true);
		}
		if (btn06Pressed) {
			btn06.setPressed(true);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Unpresses btn, then checks each pointer except the lifting one against r. The first hit
	 * presses btn, or for a combination or diagonal button presses its two parts instead. Touch y
	 * is moved into the row's frame by subtracting parentY, marginY and extraHeight.
	 */
	private void setButtonPressed(ImageButton btn, MotionEvent event, Rect r, int parentY, int pointerIndexActionUp) {
		boolean isContains = false;
		int buttonId = btn.getId();
		btn.setPressed(false);
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (pointerIndexActionUp != i) {
				// Sensor and buttons modes keep the left table in the layout, so right-hand button
				// rectangles are shifted right by its width plus marginX; joystick mode instead
				// subtracts the joystick panel's width from the touch x.
				if (radioButton2.isChecked() || radioButton3.isChecked()) {
					if ((buttonId == btn05.getId()) || (buttonId == btn06.getId())
						|| (buttonId == btn0102.getId()) || (buttonId == btn01.getId())
						|| (buttonId == btn0104.getId()) || (buttonId == btn02.getId())
						|| (buttonId == btn04.getId()) || (buttonId == btn0302.getId())
						|| (buttonId == btn03.getId()) || (buttonId == btn0304.getId())) {
						// Since r is reused for every pointer, this check stops the shift from
						// being added a second time.
						if (r.left < leftButtonViewRoot.getRight() + marginX) {
							r.left += leftButtonViewRoot.getRight() + marginX;
							r.right += leftButtonViewRoot.getRight() + marginX;
						}
					}
					if (r.contains((int) event.getX(i) - marginX,
							(int) event.getY(i) - extraHeight - parentY - marginY)) {
						isContains = true;
					}
				} else if (r.contains((int) event.getX(i) - joystickViewRoot.getWidth() - marginX,
						(int) event.getY(i) - extraHeight - parentY - marginY)) {
					isContains = true;
				}
				if (isContains) {
					// Combination example: a hit on btn0104 presses btn01 and btn04, which
					// updateEvent reads as 0x10 + 0x80 = 0x90.
					if (buttonId == btn0102.getId()) {
						btn01.setPressed(true);
						btn02.setPressed(true);
						Log.i("ROBOTIS", "btn0102");
						return;
					} else if (buttonId == btn0104.getId()) {
						btn01.setPressed(true);
						btn04.setPressed(true);
						Log.i("ROBOTIS", "btn0104");
						return;
					} else if (buttonId == btn0302.getId()) {
						btn02.setPressed(true);
						btn03.setPressed(true);
						Log.i("ROBOTIS", "btn0302");
						return;
					} else if (buttonId == btn0304.getId()) {
						btn03.setPressed(true);
						btn04.setPressed(true);
						Log.i("ROBOTIS", "btn0304");
						return;
					} else if (buttonId == btnLeftForward.getId()) {
						btnForward.setPressed(true);
						btnLeft.setPressed(true);
						Log.i("ROBOTIS", "btnLeftForward");
						return;
					} else if (buttonId == btnRightForward.getId()) {
						btnForward.setPressed(true);
						btnRight.setPressed(true);
						Log.i("ROBOTIS", "btnRightForward");
						return;
					} else if (buttonId == btnLeftBackward.getId()) {
						btnBackward.setPressed(true);
						btnLeft.setPressed(true);
						Log.i("ROBOTIS", "btnLeftBackward");
						return;
					} else if (buttonId == btnRightBackward.getId()) {
						btnBackward.setPressed(true);
						btnRight.setPressed(true);
						Log.i("ROBOTIS", "btnRightBackward");
						return;
					} else {
						Log.i("ROBOTIS", "else");
						btn.setPressed(true);
						// The long-press check is scheduled only when a touch starts; getEventTime
						// and sendEmptyMessageAtTime both use uptime milliseconds, so it fires one
						// second after the finger landed.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_POINTER_2_DOWN:
						case MotionEvent.ACTION_POINTER_3_DOWN:
							// 버튼 5, 6은 1초 뒤 long press 처리를 예약
							if (buttonId == btn05.getId()) {
								mHandler.sendEmptyMessageAtTime(LONG_PRESS_5, event.getEventTime() + 1000);
							} else if (buttonId == btn06.getId()) {
								mHandler.sendEmptyMessageAtTime(LONG_PRESS_6, event.getEventTime() + 1000);
							}
							break;
						}
						return;
					}
				}
			} else {
				// For the lifting pointer its position is not tested, so any finger lifted while a
				// long-press check is pending cancels it.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_POINTER_3_UP:
					if (buttonId == btn05.getId()) {
						// Released before the second passed: cancel the check and clear the latch.
						// A short tap on a latched button ends here too, which releases the latch.
						if (mHandler.hasMessages(LONG_PRESS_5)) {
							mHandler.removeMessages(LONG_PRESS_5);
							btn.setPressed(false);
							btn.setImageResource(R.drawable.pad_button_5);
							btn05Pressed = false;
						}
						// A completed long press leaves the latch set, so the button stays pressed
						// after the finger lifts.
						if (btn05Pressed) {
							btn.setPressed(true);
						}
					} else if (buttonId == btn06.getId()) {
						// Button 6 is not pressed again here; dispatchTouchEvent re-applies its
						// latch after all buttons are processed.
						if (mHandler.hasMessages(LONG_PRESS_6)) {
							mHandler.removeMessages(LONG_PRESS_6);
							btn.setPressed(false);
							btn.setImageResource(R.drawable.pad_button_6);
							btn06Pressed = false;
						}
					}
					break;
				}
			}
		}
	}
}
