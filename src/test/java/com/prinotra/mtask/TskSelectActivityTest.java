/*
 * Opens the sample picker under Robolectric and checks that picking a sample finishes it with
 * RESULT_OK and the sample's name under RETURN_VALUE.
 */
package com.prinotra.mtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TskSelectActivityTest
{
	@Test
	public void returnsTappedSampleValue()
	{
		TskSelectActivity act = Robolectric.buildActivity(TskSelectActivity.class).setup().get();
		ExpandableListView elv = act.getExpandableListView();
		// groups start collapsed: tap the first group open, then its first child
		elv.performItemClick(null, 0, 0);
		// Flat position 1 is the first child only because the click at position 0 has just
		// expanded group 0; with the group still collapsed, position 1 would be the second group
		// header.
		elv.performItemClick(null, 1, 0);

		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The first child of the first group is expected to be the sample "bug", so reordering the
		// samples breaks this assertion.
		assertEquals("bug", shadowOf(act).getResultIntent().getStringExtra(TskSelectActivity.RETURN_VALUE));
	}
}
