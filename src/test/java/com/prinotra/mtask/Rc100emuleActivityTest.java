package com.prinotra.mtask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.prinotra.stubs.ControllerStandIn;
import com.prinotra.ui.connection.DeviceListActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class Rc100emuleActivityTest {
	private static final String CM = "00:11:22:33:44:55";
	private final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	private ControllerStandIn controller;
	private Intent padIntent;
	/**
	 * Kept as the controller rather than the activity, so a test can destroy the pad and build it
	 * again.
	 */
	private ActivityController<Rc100emuleActivity> pad;
	/**
	 * Shared between touch calls so the move and up events of one gesture carry the down event's
	 * time.
	 */
	private long downTime;

	/** Opens the pad as the app does in remote mode: the list connects the stored device and starts it. */
	@Before
	public void openPad() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Both sensors are registered before the pad opens; the tilt test then feeds each of them
		// an event.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		controller = new ControllerStandIn("CM-530", CM);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("run", "remocon").putString("extra_device_address", CM).commit();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent().putExtra("extra_auto_connect", true)).setup().get();
		// The list starts the pad only after connecting, so this polls for the started activity.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		padIntent = shadowOf(list).getNextStartedActivity();
		pad = Robolectric.buildActivity(Rc100emuleActivity.class, padIntent).setup();
	}

	@After
	public void leavePad() {
		pad.destroy();
	}

	/** Lets the main looper and the pad's update thread run until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 800 rounds of 10 ms allow about eight seconds before the assertion fails.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private byte[] received() {
		// Copies while holding the stream's own monitor.
		synchronized (controller.received) {
			return controller.received.toByteArray();
		}
	}

	/** The key values of the frames received so far. */
	private int[] keys() {
		byte[] b = received();
		// Counts only whole six-byte frames; integer division drops a trailing partial frame, so
		// 14 bytes give two keys.
		int[] keys = new int[b.length / 6];
		for (int i = 0; i < keys.length; i++)
			keys[i] = (b[6 * i + 2] & 0xFF) | (b[6 * i + 4] & 0xFF) << 8;
		return keys;
	}

	private int lastKey() {
		int[] keys = keys();
		// Gives -1 before any frame arrives, which no awaited key equals.
		return keys.length == 0 ? -1 : keys[keys.length - 1];
	}

	/** Waits for the pad to send key; a held key goes on being sent, so two more frames must carry it. */
	private void awaitKey(int key) throws InterruptedException {
		waitFor(() -> lastKey() == key);
		// n counts the frames up to and including the first one that carries key.
		int n = keys().length;
		// For key 0 the two extra frames are not awaited.
		waitFor(() -> key == 0 || keys().length >= n + 2);
		// skip(n - 1) starts at that first matching frame, so a single frame with another key
		// since then fails the check.
		assertTrue(Arrays.stream(keys()).skip(n - 1).allMatch(k -> k == key));
	}

	private View view(int id) {
		return pad.get().findViewById(id);
	}

	/** A finger going down at, moving to or lifting from (dx, dy) off the centre of a view. */
	private void touch(int action, int id, int dx, int dy) {
		View v = view(id);
		int[] at = new int[2];
		// Window coordinates plus half the view's size and the offsets aim at the point (dx, dy)
		// from the view's centre.
		v.getLocationInWindow(at);
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				at[0] + v.getWidth() / 2 + dx, at[1] + v.getHeight() / 2 + dy, 0);
		// Dispatching through the activity lets the window route the event to whatever view lies
		// under the point.
		pad.get().dispatchTouchEvent(event);
		// Returns the obtained event to the pool.
		event.recycle();
	}

	/**
	 * Both press and release are awaited, so consecutive taps never overlap.
	 */
	private void tap(int id, int key) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, id, 0, 0);
		awaitKey(key);
		touch(MotionEvent.ACTION_UP, id, 0, 0);
		awaitKey(0);
	}

	@Test
	public void buttonsModeSendsButtonAndDirectionBits() throws Exception {
		// Buttons mode is checked as soon as the pad opens.
		assertTrue(((RadioButton) view(R.id.radioButton3)).isChecked());
		touch(MotionEvent.ACTION_DOWN, R.id.btn01, 0, 0);
		awaitKey(0x10);
		// The last frame should be FF 55, the low byte 0x10 at index 2, 0xEF, the high byte 0 at
		// index 4, then FF.
		byte[] b = received();
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x55, 0x10, (byte) 0xEF, 0x00, (byte) 0xFF },
				Arrays.copyOfRange(b, b.length - 6, b.length));
		touch(MotionEvent.ACTION_UP, R.id.btn01, 0, 0);
		awaitKey(0);
		tap(R.id.btnForward, 0x01);
		tap(R.id.btnRight, 0x08);
		// Each of 0x06, 0x30 and 0xC0 sets two bits at once.
		tap(R.id.btnLeftBackward, 0x06);
		tap(R.id.btn0102, 0x30);
		tap(R.id.btn0304, 0xC0);
	}

	@Test
	public void joystickDraggedUpAndLeftSends05() throws Exception {
		// radioButton1 selects joystick mode; the looper then applies the switch before the touch.
		view(R.id.radioButton1).performClick();
		ShadowLooper.idleMainLooper();
		touch(MotionEvent.ACTION_DOWN, R.id.joystickView, 0, 0);
		// Drags 60 px left and 60 px up from the centre.
		touch(MotionEvent.ACTION_MOVE, R.id.joystickView, -60, -60);
		awaitKey(0x05);
		touch(MotionEvent.ACTION_UP, R.id.joystickView, -60, -60);
		awaitKey(0);
	}

	/**
	 * Sends the given accelerometer values, then a fixed magnetic reading, to every registered
	 * listener.
	 */
	private void tilt(float... gravity) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0, 30, -40 }).build());
	}

	@Test
	public void tiltModeSetsDirectionBitsPastTheDeadZone() throws Exception {
		view(R.id.radioButton2).performClick();
		tilt(-5, -5, 7);	// pitch and roll about +0.5 rad: left and up
		awaitKey(0x05);
		// The mirrored tilt sets the other two bits, 0x0A.
		tilt(5, 5, 7);
		awaitKey(0x0A);
		tilt(-1, 1, 9.7f);	// within the dead zone
		awaitKey(0);
	}

	@Test
	public void holdingButton5ForASecondLatchesIt() throws Exception {
		touch(MotionEvent.ACTION_DOWN, R.id.btn05, 0, 0);
		// Advances the main looper's clock one second while the button is still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, R.id.btn05, 0, 0);
		awaitKey(0x100);	// still sent after release
		// A second short press releases the latch.
		touch(MotionEvent.ACTION_DOWN, R.id.btn05, 0, 0);
		touch(MotionEvent.ACTION_UP, R.id.btn05, 0, 0);
		awaitKey(0);
	}

	@Test
	public void chosenModeIsRestoredAndLeavingSendsZero() throws Exception {
		view(R.id.radioButton1).performClick();
		ShadowLooper.idleMainLooper();
		touch(MotionEvent.ACTION_DOWN, R.id.btn05, 0, 0);
		awaitKey(0x100);
		// Destroying the pad while 0x100 is being sent must leave 0 as the newest key.
		pad.destroy();
		waitFor(() -> lastKey() == 0);

		// Reopens the pad with the same start intent kept from setup.
		pad = Robolectric.buildActivity(Rc100emuleActivity.class, padIntent).setup();
		assertTrue(((RadioButton) view(R.id.radioButton1)).isChecked());
		assertEquals(View.VISIBLE, view(R.id.joystickViewRoot).getVisibility());
		// In joystick mode the left button panel is hidden.
		assertEquals(View.GONE, view(R.id.leftButtonViewRoot).getVisibility());
	}
}
