/*
 * Edits a value that packs a direction and a magnitude. Bit 0x0400 (1024) is the CW flag, shown as
 * a radio button, and the low 10 bits (0..1023) are the number in the field. A label shows the
 * magnitude as a percentage at 0.098 per unit, capped at 100.0. getValue and the static toString
 * rebuild or describe the packed number.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prinotra.mtask.customview.CustomNumEditText;

public class SetDirNumCtrl extends LinearLayout implements TextWatcher {
	//Invisible
	private int MINIMUM=0;
	private int MAXIMUM=1023;
	//Visible
	private CustomNumEditText mCustomNumEditText;
	private RadioButton mRadioCW;
	private TextView mLabelPercent;

	public SetDirNumCtrl(Context context, String _value) {
		super(context);
		initCtrl(context,_value);
	}

	private void initCtrl(Context context, String _value) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.set_dirnum_ctrl, null);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mCustomNumEditText = (CustomNumEditText) layout.findViewById(R.id.customNumEditText1);
		mLabelPercent = (TextView) layout.findViewById(R.id.textView1);
		mRadioCW = (RadioButton) layout.findViewById(R.id.radioButton1);
		EditText editText = (EditText) mCustomNumEditText.findViewById(R.id.editText1);
		editText.addTextChangedListener(this);
		
		setValue(_value);
		addView(layout);
	}

	private void setValue(String _vlue) {
		try{
			// A null or empty value first zeroes the field. The parse below then fails and also
			// yields 0.
			if( (_vlue==null)||(_vlue.length()<1) ){
				mCustomNumEditText.setValue(0);
			}
		}
		catch(Exception e){
			
		}
		int _value;
		try{
			_value=Integer.parseInt(_vlue);
		}
		catch(Exception e){
			_value=0;
		}
		// This only ever checks the radio button. Its unchecked state comes from the layout.
		if( (_value>=1024) ){
			mRadioCW.setChecked(true);
		}
		// For example, 1524 checks CW and leaves 1524 & 0x3ff = 500, shown as 49.0%.
		_value&=0x03ff;
		try {
			mCustomNumEditText.setValue(_value);
			double percent = _value * 0.098;
			// The cap matters at the top of the range: 1023 * 0.098 = 100.254, shown as 100.0%.
			if (percent > 100.0) percent = 100.0;
			mLabelPercent.setText(String.format("%.1f%%", percent));
		} catch (Exception e) {

		}
	}

	public String getValue() {
		int _value=Integer.parseInt(mCustomNumEditText.getValue());
		if(mRadioCW.isChecked()){
			// For example, 500 with CW checked gives "1524".
			_value+=0x0400;
		}
		return Integer.toString(_value);
	}

	/**
	 * For example, "1524" gives "CW:500" and "300" gives "CCW:300".
	 */
	public static String toString(String _vlue){
		int _value=Integer.parseInt(_vlue);
		String _str;
		if( (_value>=1024) ){
			_str="CW";
		}
		else _str="CCW";
		_value&=0x03ff;
		_str+=":"+Integer.toString(_value);
		return _str;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		int value=0;
		try {
			value = Integer.parseInt(s.toString());
			if (value < MINIMUM) {
				value = MINIMUM;
				mCustomNumEditText.setValue(value);// ValueChanged
			} else if (value > MAXIMUM) {
				value = MAXIMUM;
				mCustomNumEditText.setValue(value);// ValueChanged
			}
		} catch (NumberFormatException e) {
			// value stays 0 here, so the label shows 0.0%.
			mCustomNumEditText.setValue(0);// ValueChanged
		}
		
		// The percentage is based on the clamped value, so 2000 typed shows the value for 1023.
		double percent = value * 0.098;
		if (percent > 100.0) percent = 100.0;
		mLabelPercent.setText(String.format("%.1f%%", percent));

	}

}
