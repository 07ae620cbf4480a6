/*
 * Wraps a CustomNumEditText for entering a whole decimal number and clamps each edit to a range
 * picked by TSKCommon.cm_version. Version "1.0" allows -32767..65535. Other versions allow
 * Integer.MIN_VALUE up to 4294967295.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinotra.mtask.customview.CustomNumEditText;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class SetDecNumCtrl extends LinearLayout implements TextWatcher {
	private CustomNumEditText mCustomNumEditText;
	/**
	 * These starting values are always replaced in initCtrl.
	 */
	private long MINIMUM=-32767L;
	private long MAXIMUM=65535L;

	public SetDecNumCtrl(Context context,String _value) {
		super(context);
		initCtrl(context,_value);
	}

	private void initCtrl(Context context,String _value) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.set_decnum_ctrl, null);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mCustomNumEditText = (CustomNumEditText) layout
				.findViewById(R.id.customNumEditText1);
		EditText editText = (EditText) mCustomNumEditText
				.findViewById(R.id.editText1);
		editText.addTextChangedListener(this);
		if("1.0".equals(TSKCommon.cm_version)){
			MINIMUM=-32767;
			MAXIMUM=65535;
		}
		else{
			MINIMUM=Integer.MIN_VALUE;
			// 2147483647 * 2 + 1 = 4294967295, worked in long so it cannot overflow int.
			MAXIMUM=(Integer.MAX_VALUE *2L)+1;//unsigned 32-bit maximum
		}
		setValue(_value);
		addView(layout);
	}
	private void setValue(String vlvue) {
		mCustomNumEditText.setValue(vlvue);
	}
	public String getValue() {
		return mCustomNumEditText.getValue();
	} 
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Reads the field's current value instead of s. An out-of-range value is written back as the
	 * nearest bound, for example 70000 becomes 65535 under version "1.0".
	 */
	@Override
	public void afterTextChanged(Editable s) {
		long value;
		try {
			value=Long.parseLong(mCustomNumEditText.getValue());
			if (value < MINIMUM) {
				value = MINIMUM;
				mCustomNumEditText.setValue(value);// ValueChanged
			} else if (value > MAXIMUM) {
				value = MAXIMUM;
				mCustomNumEditText.setValue(value);// ValueChanged
			}
		} catch (NumberFormatException e) {
			// Text that does not parse as a long, such as "" or "-", is replaced by MINIMUM.
			value = MINIMUM;
			mCustomNumEditText.setValue(value);// ValueChanged
		}

	}
	
}
