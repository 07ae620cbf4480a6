package com.prinotra.mtask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.TSKCompiler;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.stubs.ControllerStandIn;
import com.prinotra.ui.connection.DeviceListActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Download from the editor: Connect through the device list, then the compiled bytes reach the controller. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final ApplicationROBOTIS app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
	private final ControllerStandIn controller = new ControllerStandIn("CM-530", "00:11:22:33:44:55");
	private SourceActivity editor;

	@Before
	public void openSample() {
		// Switched on before the editor is built, so the editor starts with Bluetooth already
		// enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		editor = Robolectric.buildActivity(SourceActivity.class,
				new Intent(app, SourceActivity.class).putExtra(TaskmobileActivity.TASK_NAME, "bug")).setup().get();
	}

	@After
	public void disconnect() {
		// mBluetoothService is static and would otherwise carry a live connection into the next
		// test.
		if (Bluetooth.mBluetoothService != null) Bluetooth.mBluetoothService.stop();
		Bluetooth.mBluetoothService = null;
	}

	/**
	 * Polls up to 800 times, 10 ms apart, for about eight seconds in all. Each round runs pending
	 * main-looper work so callbacks posted from other threads are delivered. Fails if done is
	 * still false at the end.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Copies TSKCompiler's static binList into bytes. Each entry is unboxed to int and narrowed to
	 * its low 8 bits, so 255 becomes -1.
	 */
	private static byte[] program() {
		byte[] bytes = new byte[TSKCompiler.binList.size()];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (int) TSKCompiler.binList.get(i);
		return bytes;
	}

	/** Chooses Download, taps the controller's row in the tab the list shows, and returns the list's result to the editor. */
	private void downloadThrough(int tab) throws Exception {
		shadowOf(editor).clickMenuItem(R.id.menu_download);
		Intent request = shadowOf(editor).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		// Runs the list's queued setup work so the tabs and their rows exist before they are
		// touched.
		ShadowLooper.idleMainLooper();
		((ViewGroup) list.findViewById(R.id.indicator)).getChildAt(tab).performClick();
		// the pager holds both tabs' pages, in tab order
		ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.pager)).getChildAt(tab).findViewById(R.id.paired_devices);
		if (tab == 1) {
			controller.advertise(-60);
			ShadowLooper.idleMainLooper();
		}
		// performItemClick needs a row view; getView builds one for the first position.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// The list finishes asynchronously, so this polls rather than asserting at once.
		waitFor(list::isFinishing);
		// Delivers the list's result code and intent to the editor, as the system would for a
		// result.
		shadowOf(editor).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	@Test
	public void downloadConnectsSendsTheProgramAndTheLogShowsTheReply() throws Exception {
		downloadThrough(0);
		// Output log at once: the controller's reply comes in while the log is open
		shadowOf(editor).clickMenuItem(R.id.menu_output_log);
		Intent log = shadowOf(editor).getNextStartedActivity();
		assertEquals(OutputLogActivity.class.getName(), log.getComponent().getClassName());
		OutputLogActivity output = Robolectric.buildActivity(OutputLogActivity.class, log).setup().get();

		byte[] program = program();
		// An empty program would make the byte comparison pass trivially.
		assertTrue(program.length > 0);
		// Waiting on the count first lets the whole transfer arrive before the contents are
		// compared.
		waitFor(() -> controller.received.size() == program.length);
		assertArrayEquals(program, controller.received.toByteArray());
		assertEquals(app.getString(R.string.btconnected), ((TextView) editor.findViewById(R.id.textBTState)).getText().toString());
		TextView text = (TextView) output.findViewById(R.id.log_text);
		// The log must hold "LEN ", the byte count and a newline; for a 40-byte program that is
		// "LEN 40\n".
		waitFor(() -> text.getText().toString().contains("LEN " + program.length + "\n"));
	}

	@Test
	public void downloadOverBleReachesTheUart() throws Exception {
		// The service is created directly and registered as the binding for its component name, so
		// a bind from the app receives this instance.
		UartService uart = Robolectric.setupService(UartService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), uart.onBind(null));
		// Tab 1, the device list's second page, is the path that reaches the UART service.
		downloadThrough(1);
		byte[] program = program();
		waitFor(() -> controller.received.size() == program.length);
		assertArrayEquals(program, controller.received.toByteArray());
	}
}
