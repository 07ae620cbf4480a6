/*
 * Exercises the device list activity under Robolectric with shadowed Bluetooth. The classic tab
 * lists the stored device, bonded devices and scan results and connects on a tap. A failed connect
 * leaves no connection and shows a toast. The LE tab shows advertised devices with their rssi and
 * connects through a bound UartService. Auto-connect in remote mode opens the pad screen. The
 * connect task runs outside the main looper, so the tests pump it with waitFor until the activity
 * finishes or a reply arrives. State shared with the code under test is the application's
 * mConnection, the static Bluetooth.mBluetoothService and the default SharedPreferences, which
 * tests fill before opening the activity.
 */
package com.prinotra.ui.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.mtask.Bluetooth;
import com.prinotra.mtask.BluetoothService;
import com.prinotra.mtask.R;
import com.prinotra.mtask.Rc100emuleActivity;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.stubs.ControllerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	/**
	 * The same address is given to ControllerStandIn and stored as extra_device_address, so the
	 * stored device and that controller's device are one.
	 */
	private static final String CM = "00:11:22:33:44:55";
	private final ApplicationROBOTIS app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void bluetoothOn() {
		// Runs before each test so the activity always opens with the shadow adapter reporting
		// Bluetooth enabled.
		shadowOf(adapter).setEnabled(true);
	}

	/** Lets the main looper and the connect task run until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 800 rounds of at least 10 ms each, so a condition that never holds fails
		// the assertion after about eight seconds instead of hanging the run.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static DeviceListActivity open(Intent intent) {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		// Idling once more runs work the activity posted during setup before the test reads its
		// views.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static ListView list(Fragment tab) {
		return (ListView) tab.getView().findViewById(R.id.paired_devices);
	}

	/** Each row's name and rssi as shown. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so the text is what the adapter produces,
			// not what the ListView laid out; trim turns a row with no rssi, such as "Other ",
			// into "Other".
			View row = list.getAdapter().getView(i, null, list);
			rows.add((((TextView) row.findViewById(R.id.name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.rssi)).getText()).trim());
		}
		return rows;
	}

	private static void tap(ListView list, int position) {
		// A real row view is passed so listeners that read the clicked view get one; the position
		// doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void bluetooth20TabListsScansAndConnects() throws Exception {
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:01");
		shadowOf(other).setName("Other");
		shadowOf(adapter).setBondedDevices(Set.of(other));
		ControllerStandIn controller = new ControllerStandIn("CM-530", CM);
		pref.edit().putString("extra_device_address", CM).commit();
		DeviceListActivity activity = open(null);
		String scan = app.getString(R.string.button_scan);
		ListView list = list(activity.mFragmentBT);
		// The stored device comes first, the bonded device next, and the scan entry always last.
		assertEquals(Arrays.asList("CM-530", "Other", scan), rows(list));

		tap(list, 2);
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:02");
		shadowOf(found).setName("Found");
		// The broadcast goes out through the application, so the receiver registered by the
		// activity sees it once the looper idles, and the found device is expected just before the
		// scan entry.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("CM-530", "Other", "Found", scan), rows(list));

		tap(list, 0);
		// The connect finishes asynchronously, so isFinishing is polled rather than read once.
		waitFor(activity::isFinishing);
		assertNotNull(app.mConnection);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(CM, shadowOf(activity).getResultIntent().getStringExtra("extra_device_address"));
	}

	@Test
	public void failedConnectShowsToastAndLeavesNoConnection() throws Exception {
		// The device is switched off before the activity opens, so the tap on row 0 starts a
		// connect that fails, and the activity is still expected to finish.
		new ControllerStandIn("CM-530", CM).switchOff();
		DeviceListActivity activity = open(null);
		tap(list(activity.mFragmentBT), 0);
		waitFor(activity::isFinishing);
		assertNull(app.mConnection);
		assertEquals(app.getString(R.string.cant_connect_to_the_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bleTabConnectsAndNotifiedBytesReachBluetoothService() throws Exception {
		ControllerStandIn controller = new ControllerStandIn("CM-530", CM);
		UartService uart = Robolectric.setupService(UartService.class);
		// The bind for UartService hands back this instance's binder, so the activity works with
		// the service the test created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), uart.onBind(null));
		DeviceListActivity activity = open(null);
		// The second indicator child is the LE tab; clicking it must move the pager to page 1 and
		// mark that indicator selected.
		assertEquals("Bluetooth LE", ((TextView) activity.mIndicator.getChildAt(1)).getText().toString());
		activity.mIndicator.getChildAt(1).performClick();
		assertEquals(1, activity.mViewPager.getCurrentItem());
		assertTrue(activity.mIndicator.getChildAt(1).isSelected());
		ListView list = list(activity.mFragmentBLE);
		// The advertised rssi is shown after the name, and the row only appears once the looper
		// has run the scan callback.
		controller.advertise(-60);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("CM-530 -60", app.getString(R.string.button_scan)), rows(list));

		tap(list, 0);
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The first GATT opened on the controller's device must be connected by the time the
		// activity finishes.
		assertTrue(shadowOf(shadowOf(controller.device).getBluetoothGatts().get(0)).isConnected());

		// the download screen's service, over the link the list made
		BluetoothService service = new BluetoothService(activity, null);
		service.connected();
		byte[] program = "program".getBytes();
		service.write(program);
		// A seven-byte program is expected to be answered with "LEN 7\n", and after stop the
		// controller's received buffer must hold exactly those bytes.
		waitFor(() -> service.getReadString().equals("LEN 7\n"));
		service.stop();
		assertArrayEquals(program, controller.received.toByteArray());
	}

	@Test
	public void remoteModeConnectsTheStoredDeviceOnceAndOpensThePad() throws Exception {
		new ControllerStandIn("CM-530", CM);
		// The run mode, the stored address and extra_auto_connect together make the list connect
		// without a tap and start the pad screen.
		pref.edit().putString("run", "remocon").putString("extra_device_address", CM).commit();
		// as SplashActivity opens it
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent(app, DeviceListActivity.class).putExtra("extra_auto_connect", true)).setup();
		// peek leaves the started intent in place so that getNextStartedActivity below can still
		// take it.
		waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		assertEquals(Rc100emuleActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// The static service must already be connected by the time the pad screen starts.
		assertEquals(BluetoothService.STATE_CONNECTED, Bluetooth.mBluetoothService.getState());

		// a pad frame for key 0x111 reaches the controller, and its answer comes back
		Bluetooth.mBluetoothService.write(new byte[] { (byte) 0xFF, 0x55, 0x11, (byte) 0xEE, 0x01, (byte) 0xFE });
		// 273 is the decimal form of key 0x111.
		waitFor(() -> Bluetooth.mBluetoothService.getReadString().equals("KEY 273\n"));
		Bluetooth.mBluetoothService.stop();

		// coming back to the list drops the link and does not connect again
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertNull(app.mConnection);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
