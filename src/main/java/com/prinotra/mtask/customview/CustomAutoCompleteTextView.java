/*
 * Auto-complete field that filters its suggestions on every click and whenever it gains focus,
 * whatever the text length, and finishes input on Enter. init, called from each constructor, wires
 * the click handler and resizes the drop-down after each layout.
 */
package com.prinotra.mtask.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView implements
				View.OnClickListener {

	public CustomAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet arg1) {
		super(context, arg1);
		init();
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet arg1,
			int arg2) {
		super(context, arg1, arg2);
		init();
	}
	
	private void init() {

		this.setOnClickListener(this);
		this.setLongClickable(false);

		ViewTreeObserver vto = this.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// This runs on every layout pass, so the drop-down stays three field heights tall,
		    	// e.g. 120 px for a 40 px field.
		    	setDropDownHeight(getHeight()*3);
		    }
		});

	}

	@Override
	public boolean enoughToFilter() {
		// Filtering runs even for empty text, so suggestions can appear before anything is typed.
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) { performFiltering(getText(), 0); }
	}
	
	@Override
	public void onClick(View v) {
		performFiltering(getText(), 0);
		showDropDown();
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard and the list before committing the selected suggestion.
			// Returning true consumes the key.
			mgr.hideSoftInputFromWindow(getWindowToken(), 0);
			dismissDropDown();
			performCompletion();
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}

}
