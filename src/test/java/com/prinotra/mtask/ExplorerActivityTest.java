/*
 * Checks the file browser against a temporary tree: a folder "sub" holding inner.tsk, plus b.tsk,
 * A.TSK and c.txt. In open mode the list shows "..", then folders prefixed with "/", then .tsk
 * files of either case with A.TSK before b.tsk. Other extensions are hidden. Tapping a file
 * finishes with that file's absolute path. In save mode file taps are ignored, and the save button
 * returns the current folder joined with the typed name.
 */
package com.prinotra.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExplorerActivityTest
{
	/**
	 * JUnit deletes the folder after each test, so every test starts from the same tree.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;

	@Before
	public void makeTree() throws Exception
	{
		root = tmp.newFolder("tasks");
		new File(root, "sub").mkdir();
		new File(root, "sub/inner.tsk").createNewFile();
		for (String name : new String[] { "b.tsk", "A.TSK", "c.txt" })
			new File(root, name).createNewFile();
	}

	private ExplorerActivity open(boolean save)
	{
		// EXTRA_PATH is the folder the explorer starts in; EXTRA_IS_SAVE_MODE chooses open or save
		// behaviour.
		Intent i = new Intent().putExtra(ExplorerActivity.EXTRA_PATH, root.getAbsolutePath())
				.putExtra(ExplorerActivity.EXTRA_IS_SAVE_MODE, save);
		return Robolectric.buildActivity(ExplorerActivity.class, i).setup().get();
	}

	/**
	 * Collects the adapter's items in row order so whole listings can be compared at once.
	 */
	private static List<Object> items(ListView lv)
	{
		ListAdapter a = lv.getAdapter();
		List<Object> l = new ArrayList<Object>();
		for (int p = 0; p < a.getCount(); p++) l.add(a.getItem(p));
		return l;
	}

	@Test
	public void browsesFoldersAndReturnsTappedTskFile()
	{
		ExplorerActivity act = open(false);
		ListView lv = act.getListView();
		assertEquals(Arrays.asList("..", "/sub", "A.TSK", "b.tsk"), items(lv));

		// Position 1 is "/sub"; entering it lists ".." and inner.tsk.
		lv.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("..", "inner.tsk"), items(lv));
		// ".." returns to root, which lists its four entries again.
		lv.performItemClick(null, 0, 0);
		assertEquals(4, lv.getAdapter().getCount());
		assertFalse(act.isFinishing());

		// Position 3 is b.tsk, after "..", "/sub" and A.TSK.
		lv.performItemClick(null, 3, 3);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(new File(root, "b.tsk").getAbsolutePath(),
				shadowOf(act).getResultIntent().getStringExtra(ExplorerActivity.RET_STRING_FILE_PATH));
	}

	@Test
	public void aFolderThatCannotBeListedShowsOnlyTheWayUp()
	{
		ListView lv = open(false).getListView();
		// one step up per folder, and one more past the file system's root, which lists nothing
		for (char c : root.getAbsolutePath().toCharArray())
			if (c == '/') lv.performItemClick(null, 0, 0);
		// Even where nothing can be listed, ".." stays as the only row.
		assertEquals(Arrays.asList(".."), items(lv));
	}

	@Test
	public void saveModeIgnoresFileTapsAndReturnsFolderPlusTypedName()
	{
		ExplorerActivity act = open(true);
		// Position 2 is A.TSK; in save mode this tap leaves the activity open.
		act.getListView().performItemClick(null, 2, 2);
		assertFalse(act.isFinishing());

		((EditText)act.findViewById(R.id.filename_edit)).setText("robot");
		act.findViewById(R.id.filename_save).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// No extension is added; the name comes back exactly as typed.
		assertEquals(root.getAbsolutePath() + File.separator + "robot",
				shadowOf(act).getResultIntent().getStringExtra(ExplorerActivity.RET_STRING_FILE_PATH));
	}
}
