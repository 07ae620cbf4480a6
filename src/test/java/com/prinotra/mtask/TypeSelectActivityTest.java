/*
 * Drives the command-type picker, whose list depends on the static TSKCommon.platform, so each
 * test sets the platform before open() builds the activity. open() always passes line number 7 in
 * the intent, and resetPlatform clears the platform after each test. One test taps a child and
 * checks that the picked command and the same line number come back in the result; the other
 * checks which children group 4 holds on one platform.
 */
package com.prinotra.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.prinotra.mtask.sourcecontrol.TSKCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypeSelectActivityTest
{
	/**
	 * The platform is static, so without this reset the value set by a test would carry into later
	 * tests in the same run.
	 */
	@After
	public void resetPlatform()
	{
		TSKCommon.platform = "";
	}

	private static TypeSelectActivity open()
	{
		Intent i = new Intent().putExtra(TypeSelectActivity.LINE_NUMBER, 7);
		return Robolectric.buildActivity(TypeSelectActivity.class, i).setup().get();
	}

	@Test
	public void returnsTappedCommandAndGivenLineNumber()
	{
		TSKCommon.platform = "CM-510";
		TypeSelectActivity act = open();
		ExpandableListView elv = act.getExpandableListView();
		// every group starts expanded, so the child's flat position is known without tapping its group
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 3));
		elv.performItemClick(null, flat, 3);

		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		Intent data = shadowOf(act).getResultIntent();
		assertEquals("callback", data.getStringExtra(TypeSelectActivity.RETURN_VALUE));
		// The line number is not chosen in the picker; it must be copied from the starting intent
		// into the result, and -1 would show it was dropped.
		assertEquals(7, data.getIntExtra(TypeSelectActivity.LINE_NUMBER, -1));
	}

	@Test
	public void callbackHiddenOnCm100()
	{
		TSKCommon.platform = "CM-100";
		ExpandableListAdapter a = open().getExpandableListAdapter();
		// Checking the count as well as the names makes the test fail if some other entry is
		// removed in place of the callback entry.
		assertEquals(3, a.getChildrenCount(4));
		for (int c = 0; c < 3; c++)
			assertFalse(a.getChild(4, c).toString().startsWith("callback"));
	}
}
