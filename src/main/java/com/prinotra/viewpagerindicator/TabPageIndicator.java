/*
 * Builds a row of equal-width text tabs from a ViewPager's adapter and keeps it in step with the
 * pager in both directions. Tapping a tab sets the pager's current item, and the pager's
 * page-selected callback marks the matching tab as selected. The indicator installs itself as the
 * pager's page-change listener, so any other listener has to go through setOnPageChangeListener.
 * That listener gets every callback after the indicator's own handling.
 */
package com.prinotra.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle. Tapping a
 * tab shows its page and the current page's tab is selected. The tabs take the theme's action bar
 * tab style, so the activity's theme (Theme.PageIndicatorDarwinmini in remote mode) styles them.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	/**
	 * Set only by setViewPager; each tab's click handler reads it when the tab is tapped.
	 */
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Makes this indicator the pager's page-change listener and rebuilds every tab. Call it again
	 * after the adapter's page count or titles change. The pager must already have its adapter.
	 */
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);

		// Clearing first keeps a repeated call from adding a second set of tabs.
		removeAllViews();
		for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
			// A final copy of the index, so each click handler keeps its own page number.
			final int page = i;
			TextView tab = new TextView(getContext(), null, android.R.attr.actionBarTabStyle);
			tab.setText(mViewPager.getAdapter().getPageTitle(i));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(page);
				}
			});
			// Zero width with weight 1 splits the row evenly; with three pages each tab gets a
			// third of the width.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Marks the page already showing without waiting for a page change.
		markTab(mViewPager.getCurrentItem());
	}

	/**
	 * The pager's callbacks are passed on to listener.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Exactly the child at position is selected; a position past the last tab leaves none
	 * selected.
	 */
	private void markTab(int position) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == position);
	}

	@Override
	public void onPageSelected(int position) {
		// The tab is marked before forwarding, so the outside listener sees it already selected.
		markTab(position);
		if (mListener != null) mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Scroll progress is only passed on; the strip itself does not follow the drag.
		if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) mListener.onPageScrollStateChanged(state);
	}
}
