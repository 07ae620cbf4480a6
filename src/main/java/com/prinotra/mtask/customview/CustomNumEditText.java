/*
 * Numeric field with increase and decrease buttons, built by inflating custom_num_edittext into
 * this LinearLayout. Button clicks parse the current text and write back the new number. A text
 * watcher strips a leading zero as the user types. getValue returns the text, with empty or
 * non-numeric input replaced by "0".
 */
package com.prinotra.mtask.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinotra.mtask.R;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class CustomNumEditText extends LinearLayout implements View.OnClickListener, TextWatcher {

	private EditText mValue;
	private Button mIncrease;	
	private Button mDecrease;
	
	private String INIT_VALUE = "0";
	
	public CustomNumEditText(Context context) {
		super(context);
		initCtrl(context);
	}

	public CustomNumEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCtrl(context);
	}
	
	private void initCtrl(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View topLayout = inflater.inflate(R.layout.custom_num_edittext, null);
		topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mValue = (EditText) topLayout.findViewById(R.id.editText1);
		mIncrease = (Button) topLayout.findViewById(R.id.button1);
		mDecrease = (Button) topLayout.findViewById(R.id.button2);
		
		mIncrease.setOnClickListener(this);
		mDecrease.setOnClickListener(this);
		
		mValue.addTextChangedListener(this);
		
		this.addView(topLayout);
	}
	
	@Override
	public void onClick(View v) {
		String value = mValue.getText().toString(); 
		// Empty or non-numeric text is reset to "0" first, so pressing increase on an empty field
		// shows 1.
		if (value == null || value.length() < 1 || !TSKCommon.isNumber(value)) {
			mValue.setText(INIT_VALUE);
			value = INIT_VALUE;
		}
		if (v.getId() == mIncrease.getId()) {
			// The arithmetic is done in long, so values beyond the int range still step by one.
			setValue(Long.parseLong(value) + 1);
		} else if (v.getId() == mDecrease.getId()) {
			setValue(Long.parseLong(value) - 1);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			String value = s.toString();
			// setValue sets new text, which triggers this watcher again on the shortened string. A
			// lone "0" is left alone because the length must be greater than 1.
			if (value.length() > 1 && value.startsWith("0")) {
				setValue(value.substring(1));
			}
		} catch (NumberFormatException e) {
			setValue(0);
		}
	}

	public void setValue(int value) {
		mValue.setText(Integer.toString(value));
		// Moves the cursor to the end so typing continues after the new digits.
		mValue.setSelection(mValue.length());
	}

	public void setValue(long value) {
		mValue.setText(Long.toString(value));
		mValue.setSelection(mValue.length());
	}
	
	public void setValue(String value) {
		if (value == null || value.length() < 1 || !TSKCommon.isNumber(value))
			value = INIT_VALUE;
		mValue.setText(value);
		mValue.setSelection(mValue.length());
	}
	
	/**
	 * Only one leading zero is removed per call, and the text itself is left unchanged.
	 */
	public String getValue() {
		String value = mValue.getText().toString();
		if (value == null || value.length() < 1 || !TSKCommon.isNumber(value))
			value = INIT_VALUE;
		else if (value.length() > 1 && value.startsWith("0"))
			value = value.substring(1);
		else
			value = mValue.getText().toString();
		
		return value;
	}

}
