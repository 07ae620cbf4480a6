/*
 * Edits a timer count from 0 to 255 and shows the matching time at 0.128 seconds per unit. Typing
 * in the inner EditText triggers afterTextChanged, which clamps the number into range and
 * refreshes the seconds label. The static toString gives the same conversion for a stored value.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.mtask.customview.CustomNumEditText;

import java.text.DecimalFormat;

public class SetTimerNumCtrl extends LinearLayout implements TextWatcher {

	private CustomNumEditText mCustomNumEditText;
	private TextView mTextView;
	/**
	 * This is the inclusive range that afterTextChanged enforces.
	 */
	private int MINIMUM = 0;
	private int MAXIMUM = 255;
	
	private void initCtrl(Context context, String value) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.set_timernum_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mCustomNumEditText = (CustomNumEditText)v.findViewById(R.id.customNumEditText1);
		mTextView = (TextView)v.findViewById(R.id.textView1);
		((EditText)mCustomNumEditText.findViewById(R.id.editText1)).addTextChangedListener(this);
		setValue(value);
		addView(v);
	}
	
	/**
	 * A null or empty value shows 0.
	 */
	private void setValue(String value) {
		if(value == null || value.length() <= 0)
			mCustomNumEditText.setValue("0");
		else
			mCustomNumEditText.setValue(value);
	}

	public String getValue() {
		return mCustomNumEditText.getValue();
	}
	
	/**
	 * For value 10 this gives 1.280 followed by the sec string. String.format uses the default
	 * locale, so the decimal mark can differ, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static String toString(String value, Context context) {
		// one timer unit is 0.128 seconds
		float time = 0.128f * Integer.parseInt(value);
		return String.format("%.3f", time) + context.getString(R.string.sec);
	}
	public SetTimerNumCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	/**
	 * Out-of-range numbers are written back clamped, so 300 becomes 255 and the label shows
	 * 32.640. Text that is not an integer, including an empty field, resets the field to 0.
	 */
	@Override
	public void afterTextChanged(Editable value) {
		try
		{
			int num = Integer.parseInt(value.toString());
			if(num < MINIMUM)
			{
				num = MINIMUM;
				mCustomNumEditText.setValue(num);
			}
			else if(Integer.parseInt(value.toString()) > MAXIMUM)
			{
				num = MAXIMUM;
				mCustomNumEditText.setValue(num);
			}
			float time = 0.128f * num;
			mTextView.setText(new DecimalFormat("0.000").format(time));
		}
		catch(NumberFormatException ex)
		{
			mCustomNumEditText.setValue(0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

}
