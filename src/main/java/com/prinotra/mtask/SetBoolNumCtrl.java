/*
 * Shows a true/false pair of radio buttons for a value stored as "1" or "0", and formats such
 * values as "TRUE" or "FALSE".
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class SetBoolNumCtrl extends LinearLayout {
	private RadioButton mRadioTrue;
	private RadioButton mRadioFalse;
	
	public SetBoolNumCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value) {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.set_boolnum_ctrl, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mRadioTrue = (RadioButton)layout.findViewById(R.id.radioButton1);
		mRadioFalse = (RadioButton)layout.findViewById(R.id.radioButton2);
		
		setValue(value);
		addView(layout);
	}

	private void setValue(String value) {
		// Only the exact string "0" selects false; null, "" or any other text selects true.
		if("0".equals(value)) mRadioFalse.setChecked(true);
		else mRadioTrue.setChecked(true);
	}
	
	public String getValue() {
		if(mRadioTrue.isChecked()) return "1";
		return "0";
	}
	
	public static String toString(String value) {
		// Any nonzero integer, such as "2", reads as "TRUE".
		return Integer.parseInt(value)==0 ? "FALSE" : "TRUE";
	}
}
