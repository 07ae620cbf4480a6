/*
 * Exercises the program editor and the screens around it: splash and main screens, samples, open
 * and save through the file explorer, inserting, deleting and editing lines, the parameter
 * editors, compiling and settings. The program lives in static state on TSKCommon (srcList,
 * platform, cm_version) and TSKCompiler (errorList, binList). The tests read that state directly
 * and reset it by hand where needed. Child screens are started for a result: start builds the
 * requested activity from the pending intent, and reply delivers the finished child's result back.
 * Each start must therefore be matched by a reply, in order. Editor rows are read as text, with
 * every icon shown as "#".
 */
package com.prinotra.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.HWProperty;
import com.prinotra.mtask.sourcecontrol.TSKCommon;
import com.prinotra.mtask.sourcecontrol.TSKCompiler;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SourceActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A null sample leaves out TASK_NAME, so the editor shows whatever program TSKCommon already
	 * holds.
	 */
	private static SourceActivity editor(String sample) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SourceActivity.class);
		if (sample != null) intent.putExtra(TaskmobileActivity.TASK_NAME, sample);
		return Robolectric.buildActivity(SourceActivity.class, intent).setup().get();
	}

	/** Shows the program given as file text in a new editor. */
	private static SourceActivity editorWith(String text) throws Exception {
		// Parses the text into TSKCommon's static source tree, which the editor built next then
		// displays. The text has header lines followed by "o" command lines.
		TSKCommon.makeSrcTree(new ByteArrayInputStream(text.getBytes()));
		return editor(null);
	}

	/**
	 * line is 1-based, matching the number shown at the start of each row.
	 */
	private static LinearLayout row(Activity editor, int line) {
		return (LinearLayout) ((ViewGroup) editor.findViewById(R.id.sourceArea)).getChildAt(line - 1);
	}

	/** Each shown row's text; an icon reads "#". */
	private static List<String> lines(Activity editor) {
		List<String> lines = new ArrayList<String>();
		ViewGroup area = (ViewGroup) editor.findViewById(R.id.sourceArea);
		for (int i = 0; i < area.getChildCount(); i++) lines.add(text(area.getChildAt(i)));
		return lines;
	}

	/**
	 * Flattens a view: a TextView gives its text and an ImageView gives "#". A group gives its
	 * children's texts joined in order, so any other view must be a group.
	 */
	private static String text(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		if (view instanceof ImageView) return "#";
		String s = "";
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += text(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/** Starts the activity that from started for a result, as the system would. */
	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// Peeks rather than pops, so reply can still take the same pending start afterwards.
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished picker's result back to the activity that started it. */
	private static void reply(Activity from, Activity picker) {
		assertTrue(picker.isFinishing());
		// Pops the oldest pending start, so replies must follow the order in which screens were
		// started.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void menu(Activity editor, int id) {
		shadowOf(editor).clickMenuItem(id);
	}

	@Test
	public void splashMovesOnToEditorAndRemoconOpensDeviceList() {
		// In "task" mode the splash moves on to the editor after a delay.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("run", "task").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing starts until the looper's clock passes that delay; two seconds is enough.
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(SourceActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.remocon).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("extra_auto_connect", false));
		assertEquals("remocon", PreferenceManager.getDefaultSharedPreferences(app).getString("run", null));
		// the pending message was dropped: nothing else starts
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void sampleOpensAndItsLinesShow() {
		SourceActivity editor = editor(null);
		menu(editor, R.id.menu_samples);
		TskSelectActivity samples = start(editor, TskSelectActivity.class);
		// The first click expands group 1, which places its first child at position 2; the second
		// click picks that sample.
		samples.getExpandableListView().performItemClick(null, 1, 0);
		samples.getExpandableListView().performItemClick(null, 2, 0);
		reply(editor, samples);
		assertEquals("CM-100", TSKCommon.platform);
		List<String> lines = lines(editor);
		assertEquals(TSKCommon.srcList.size(), lines.size());
		// Rows read as the number, two spaces, then the line's text.
		assertEquals("2  main", lines.get(1));
		assertEquals("12  function forward", lines.get(11));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "mTask/tasks").isDirectory());
	}

	@Test
	public void savedFileOpensWithTheSameLinesAndABadFileKeepsTheProgram() throws Exception {
		SourceActivity editor = editor(TaskmobileActivity.TASK_SOCCERASM);
		List<String> saved = lines(editor);
		menu(editor, R.id.menu_save);
		ExplorerActivity explorer = start(editor, ExplorerActivity.class);
		((EditText) explorer.findViewById(R.id.filename_edit)).setText("mine");
		explorer.findViewById(R.id.filename_save).performClick();
		// The explorer returns the bare typed name, so the mine.tsk check below shows the editor
		// adds the extension.
		reply(editor, explorer);
		File home = new File(Environment.getExternalStorageDirectory(), "mTask/tasks");
		assertTrue(new File(home, "mine.tsk").isFile());

		// A different sample is loaded first, so matching lines prove they came from the file.
		editor = editor(TaskmobileActivity.TASK_BUG);
		menu(editor, R.id.menu_open);
		explorer = start(editor, ExplorerActivity.class);
		// Row 1 is the first entry after ".."; here it is expected to be mine.tsk.
		explorer.getListView().performItemClick(null, 1, 1);
		reply(editor, explorer);
		assertEquals(saved, lines(editor));

		// A file whose text is not a valid program.
		FileWriter bad = new FileWriter(new File(home, "bad.tsk"));
		bad.write("hello\n");
		bad.close();
		menu(editor, R.id.menu_open);
		explorer = start(editor, ExplorerActivity.class);
		// bad.tsk now sorts before mine.tsk, so row 1 opens it.
		explorer.getListView().performItemClick(null, 1, 1);
		reply(editor, explorer);
		assertEquals(app.getString(R.string.invalid_tsk_file), ShadowToast.getTextOfLatestToast());
		// After the failed open, both the earlier program and its platform are unchanged.
		assertEquals(saved, lines(editor));
		assertEquals("CM-100", TSKCommon.platform);
	}

	/** Inserts command through the menu's instruction picker, after the selected line. */
	private static void insert(SourceActivity editor, String command) {
		menu(editor, R.id.menu_insert);
		TypeSelectActivity types = start(editor, TypeSelectActivity.class);
		ExpandableListView list = types.getExpandableListView();
		// Scans every group's children for an entry starting with the command plus "::", and calls
		// onChildClick directly for each match.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				if (list.getExpandableListAdapter().getChild(g, c).toString().startsWith(command + "::"))
					types.onChildClick(list, null, g, c, 0);
		reply(editor, types);
	}

	@Test
	public void insertPutsTheChosenInstructionAfterTheSelectedLine() {
		SourceActivity editor = editor(TaskmobileActivity.TASK_BUG);
		int count = TSKCommon.srcList.size();
		row(editor, 4).performClick();
		insert(editor, "compute");
		assertEquals(count + 1, TSKCommon.srcList.size());
		// A fresh instruction has every parameter unset as "?", and the row shows each of them as
		// a "#" icon.
		assertEquals("o compute param_dest:? param_src:? aop:+ param_src:?", TSKCommon.srcList.get(4).toString());
		assertEquals("5  compute # #  +  #", lines(editor).get(4));
		// The inserted line is left selected.
		assertEquals(TSKCommon.selectedColor, ((ColorDrawable) row(editor, 5).getBackground()).getColor());
		assertTrue(lines(editor).get(5).startsWith("6  "));
	}

	@Test
	public void newEmptiesTheProgramForThePickedControllerAndDeleteRemovesTheSelectedLine() {
		SourceActivity editor = editor(TaskmobileActivity.TASK_BUG);
		int count = TSKCommon.srcList.size();
		row(editor, 2).performClick();
		menu(editor, R.id.menu_delete);
		assertEquals(count - 1, TSKCommon.srcList.size());
		assertEquals("2  begin", lines(editor).get(1));

		menu(editor, R.id.menu_new);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists the cm_1_0_list entries first, so the position just past them picks the
		// next controller, CM-200 at version 2.0.
		dialog.getListView().performItemClick(null, HWProperty.cm_1_0_list.size(), 0);
		assertEquals("CM-200", TSKCommon.platform);
		assertEquals("2.0", TSKCommon.cm_version);
		// New leaves the program empty.
		assertEquals(0, lines(editor).size());
	}

	/** Selects the line, taps it again and returns the line editor it opens. */
	private static LineEditActivity editLine(SourceActivity editor, int line) {
		// The first tap selects the line; a second tap on a selected line opens its editor.
		row(editor, line).performClick();
		row(editor, line).performClick();
		return start(editor, LineEditActivity.class);
	}

	/** Long-presses a parameter of the line editor and returns the editor that opens for it. */
	private static <T extends Activity> T editParam(LineEditActivity lineEdit, int index, Class<T> type) {
		// Lets the line editor lay out its parameter views before one is touched.
		ShadowLooper.idleMainLooper();
		ViewGroup area = (ViewGroup) lineEdit.findViewById(R.id.lineArea);
		for (int i = 0; i < area.getChildCount(); i++) {
			View v = area.getChildAt(i);
			if (v instanceof ParamView && ((ParamView) v).getParamIdx() == index) {
				// A down event with no up follows; the one-second idle below makes it a long
				// press.
				long now = SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
			}
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return start(lineEdit, type);
	}

	@Test
	public void editedLineReplacesTheOldOne() throws Exception {
		SourceActivity editor = editorWith("version 3.0\ncm_version 2.0\nplatform CM-200\no main\no begin\n"
				+ "o if param_src:? lop:== param_src:? rop:then\no // param_text:note\no for param_var:? param_src:? param_src:?\no end\n");

		// a device item, then an operator that adds a condition term
		LineEditActivity lineEdit = editLine(editor, 3);
		UISetParamActivity setParam = editParam(lineEdit, 0, UISetParamActivity.class);
		ExpandableListView tree = (ExpandableListView) setParam.findViewById(R.id.mainView);
		UISetParamActivity.UISetParamAdapter adapter = (UISetParamActivity.UISetParamAdapter) tree.getExpandableListAdapter();
		// Chooses the "cm" child of the first group by key rather than by position.
		for (int c = 0; c < adapter.getChildrenCount(0); c++)
			if ("cm".equals(adapter.getChildKey(0, c))) setParam.onChildClick(tree, null, 0, c, 0);
		ListView items = (ListView) setParam.findViewById(R.id.listView1);
		items.performItemClick(null, 1, 1);
		setParam.findViewById(R.id.btnOk).performClick();
		reply(lineEdit, setParam);
		// Parameter 3 is "rop:then". Item 1 in the dialog replaces it with "&&" and appends a new
		// empty term ending in "rop:then".
		UIListBoxActivity operators = editParam(lineEdit, 3, UIListBoxActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		reply(lineEdit, operators);
		lineEdit.findViewById(R.id.lineEditOk).performClick();
		reply(editor, lineEdit);
		assertEquals("o if param_src:cm:2 lop:== param_src:? rop:&& param_src:? lop:== param_src:? rop:then",
				TSKCommon.srcList.get(2).toString());

		// a comment
		lineEdit = editLine(editor, 4);
		UITextBoxActivity textBox = editParam(lineEdit, 0, UITextBoxActivity.class);
		((EditText) textBox.findViewById(R.id.editText1)).setText("turn: left");
		textBox.findViewById(R.id.btn1).performClick();
		reply(lineEdit, textBox);
		lineEdit.findViewById(R.id.lineEditOk).performClick();
		reply(editor, lineEdit);
		assertEquals("4  // turn: left", lines(editor).get(3));

		// a variable
		lineEdit = editLine(editor, 5);
		UIComboBoxActivity comboBox = editParam(lineEdit, 0, UIComboBoxActivity.class);
		((EditText) comboBox.findViewById(R.id.autoCompleteTextView1)).setText("count");
		comboBox.findViewById(R.id.btn1).performClick();
		reply(lineEdit, comboBox);
		lineEdit.findViewById(R.id.lineEditOk).performClick();
		reply(editor, lineEdit);
		assertEquals("o for param_var:count param_src:? param_src:?", TSKCommon.srcList.get(4).toString());
		// Edits replace lines in place, so the six parsed lines stay six.
		assertEquals(6, TSKCommon.srcList.size());
	}

	@Test
	public void secondTapOnALineWithoutParametersKeepsItSelected() {
		SourceActivity editor = editor(TaskmobileActivity.TASK_BUG);
		List<String> program = lines(editor);
		row(editor, 3).performClick();
		row(editor, 3).performClick();
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
		assertEquals(TSKCommon.selectedColor, ((ColorDrawable) row(editor, 3).getBackground()).getColor());
		assertEquals(program, lines(editor));
	}

	@Test
	public void portOperandShowsItsItemsAndReturnsTheChosenOne() {
		SourceActivity editor = editor(TaskmobileActivity.TASK_SOCCERASM);
		LineEditActivity lineEdit = editLine(editor, 4);
		UISetParamActivity setParam = editParam(lineEdit, 0, UISetParamActivity.class);
		ListView items = (ListView) setParam.findViewById(R.id.listView1);
		assertTrue(items.getAdapter().getCount() > 1);
		items.performItemClick(null, 0, 0);
		setParam.findViewById(R.id.btnOk).performClick();
		// The token is "param_dest:aux:", then the port, 3 here, then the chosen item's key.
		assertEquals("param_dest:aux:3:" + ((SetAuxCtrl.AuxCtrlAdapter) items.getAdapter()).getItemKey(0),
				shadowOf(setParam).getResultIntent().getStringExtra("paramtoken"));

		// port 1 offers only the geared motor
		((Spinner) setParam.findViewById(R.id.spinner1)).setSelection(0);
		// Runs the spinner's selection callback so the list refills for port 1.
		ShadowLooper.idleMainLooper();
		setParam.findViewById(R.id.btnOk).performClick();
		assertEquals("param_dest:aux:1:50", shadowOf(setParam).getResultIntent().getStringExtra("paramtoken"));
	}

	@Test
	public void testScreenOpensTheParameterEditorWithoutAToken() {
		// The second child of the bug button's parent opens the parameter editor with no token.
		TaskmobileActivity tasks = Robolectric.buildActivity(TaskmobileActivity.class).setup().get();
		((ViewGroup) tasks.findViewById(R.id.btnBug).getParent()).getChildAt(1).performClick();
		UISetParamActivity setParam = start(tasks, UISetParamActivity.class);
		setParam.findViewById(R.id.btnOk).performClick();
		// Without a token the parameter editor still returns a ":cm:" item.
		assertTrue(shadowOf(setParam).getResultIntent().getStringExtra("paramtoken").contains(":cm:"));
	}

	@Test
	public void freshEditorEditsADeviceOfTheFirstController() {
		// as a new process starts
		TSKCommon.platform = "";
		TSKCommon.cm_version = "1.0";
		TSKCommon.srcList.clear();
		// Reruns the application's onCreate on the reset static state.
		app.onCreate();
		SourceActivity editor = editor(null);
		insert(editor, "load");
		LineEditActivity lineEdit = editLine(editor, 1);
		UISetParamActivity setParam = editParam(lineEdit, 0, UISetParamActivity.class);
		ListView items = (ListView) setParam.findViewById(R.id.listView1);
		items.performItemClick(null, 1, 1);
		setParam.findViewById(R.id.btnOk).performClick();
		reply(lineEdit, setParam);
		lineEdit.findViewById(R.id.lineEditOk).performClick();
		reply(editor, lineEdit);
		// Picking a device sets the platform to the first cm_1_0_list controller.
		assertEquals(HWProperty.cm_1_0_list.get(0).name, TSKCommon.platform);
		assertTrue(TSKCommon.srcList.get(0).toString(), TSKCommon.srcList.get(0).toString().startsWith("o load param_dest:cm:"));
	}

	/** Opens the parameter editor on key with value, types typed and returns the token it gives. */
	private String typeParam(String key, String value, String typed) {
		// The token extra is a three-part array: the parameter kind, the key and the current
		// value.
		Intent intent = new Intent(app, UISetParamActivity.class)
				.putExtra("paramtoken", new String[] { "param_src", key, value });
		UISetParamActivity setParam = Robolectric.buildActivity(UISetParamActivity.class, intent).setup().get();
		((EditText) setParam.findViewById(R.id.editText1)).setText(typed);
		setParam.findViewById(R.id.btnOk).performClick();
		return shadowOf(setParam).getResultIntent().getStringExtra("paramtoken");
	}

	@Test
	public void constantKeyReturnsTheTypedValue() {
		assertEquals("param_src:const_num:7", typeParam("const_num", "3", "7"));
	}

	@Test
	public void melodyEditorKeepsItsFullRangeAfterACompactOne() {
		TSKCommon.platform = "CM-100";
		// On CM-100 the typed 20 is limited to 15.
		assertEquals("param_src:melody_num:15", typeParam("melody_num", "3", "20"));
		TSKCommon.platform = "CM-200";
		TSKCommon.cm_version = "2.0";
		// Under CM-200 at version 2.0, 20 is kept, so the earlier editor's smaller limit does not
		// carry over.
		assertEquals("param_src:melody_num:20", typeParam("melody_num", "3", "20"));
	}

	@Test
	public void compileErrorSelectsTheReturnedLine() throws Exception {
		// A break outside any loop, and no main, give exactly two errors.
		SourceActivity editor = editorWith("version 3.0\ncm_version 2.0\nplatform CM-200\no function faddr_src:f1\no begin\n"
				+ "o // param_text:fine\no break\no end\n");
		menu(editor, R.id.menu_compile);
		ErrorListActivity errors = start(editor, ErrorListActivity.class);
		assertEquals("4::" + R.string.err_no_loop, TSKCompiler.errorList.get(0));
		assertEquals("0::" + R.string.err_main_not_found, TSKCompiler.errorList.get(1));
		// the row that showed line 4, reused for the error without a line
		View row = errors.getListAdapter().getView(0, null, errors.getListView());
		row = errors.getListAdapter().getView(1, row, errors.getListView());
		// The reused row's line number is cleared rather than still showing 4.
		assertEquals("", ((TextView) row.findViewById(R.id.err_line_num)).getText().toString());
		errors.getListView().performItemClick(null, 0, 0);
		reply(editor, errors);
		assertEquals(TSKCommon.selectedColor, ((ColorDrawable) row(editor, 4).getBackground()).getColor());

		editor = editor(TaskmobileActivity.TASK_BUG);
		menu(editor, R.id.menu_compile);
		// A clean compile reports binList's size in a toast.
		assertEquals(app.getString(R.string.compiled_size, TSKCompiler.binList.size()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsVersionRowOpensSoftwareInfo() {
		SourceActivity editor = editor(null);
		menu(editor, R.id.menu_settings);
		Intent intent = shadowOf(editor).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		settings.onPreferenceClick(settings.getPreferenceScreen().findPreference("setting_version"));
		intent = shadowOf(settings).getNextStartedActivity();
		SoftwareInfoActivity info = Robolectric.buildActivity(SoftwareInfoActivity.class, intent).setup().get();
		// text() joins every text in the content view with no separators.
		assertEquals("mTask\nVersion 1.0", text(info.getWindow().getDecorView().findViewById(android.R.id.content)));
	}

	@Test
	public void bugButtonOpensTheEditorWithThatSample() {
		TaskmobileActivity tasks = Robolectric.buildActivity(TaskmobileActivity.class).setup().get();
		tasks.findViewById(R.id.btnBug).performClick();
		Intent intent = shadowOf(tasks).getNextStartedActivity();
		SourceActivity editor = Robolectric.buildActivity(SourceActivity.class, intent).setup().get();
		// The bug button opens the editor on a sample whose first line is a comment beginning
		// "Bug".
		assertTrue(lines(editor).get(0).startsWith("1  // Bug"));
	}
}
