/*
 * Edits a timer count limited to 0..65535 and labels it as that count divided by 1000 with three
 * decimals. The static toString uses the same scaling and adds the R.string.sec text.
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

public class SetHRTimerNumCtrl extends LinearLayout implements TextWatcher {
	private int MINIMUM=0;
	private int MAXIMUM=65535;

	private CustomNumEditText mCustomNumEditText;
	private TextView mTextView;

	public SetHRTimerNumCtrl(Context context, String _value) {
		super(context);
		initCtrl(context,_value);
	}

	private void initCtrl(Context context, String _value) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.set_timernum_ctrl, null);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mCustomNumEditText = (CustomNumEditText) layout.findViewById(R.id.customNumEditText1);
		mTextView = (TextView) layout.findViewById(R.id.textView1);
		EditText editText = (EditText) mCustomNumEditText.findViewById(R.id.editText1);
		editText.addTextChangedListener(this);
		
		setValue(_value);
		addView(layout);
	}

	private void setValue(String _vlue) {
		// A null or empty value starts the field at "0".
		if( (_vlue!=null)&&(_vlue.length()>0)){
			mCustomNumEditText.setValue(_vlue);
		}
		else{
			mCustomNumEditText.setValue("0");
		}
	}

	public String getValue() {
		return mCustomNumEditText.getValue();
	}

	public static String toString(String _vlue,Context context) {
		// For example, "1500" gives 1.5, formatted as "1.500" followed by the sec string.
		float _value=Integer. parseInt(_vlue)*1.0f*0.001f;
		String _str=String.format("%.3f", _value);
		_str+=context.getString(R.string.sec);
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
		try {
			int value=Integer.parseInt(s.toString());
			if (value < MINIMUM) {
				value = MINIMUM;
				mCustomNumEditText.setValue(value);// ValueChanged
			} else if (value > MAXIMUM) {
				value = MAXIMUM;
				mCustomNumEditText.setValue(value);// ValueChanged
			}
			
			float _value=value*0.001f;
			// For example, 65535 shows "65.535".
			mTextView.setText(new DecimalFormat("0.000").format(_value));
		} catch (NumberFormatException e) {
			// Unparseable text, such as an empty field, resets the field to 0 and leaves the label
			// unchanged.
			mCustomNumEditText.setValue(0);// ValueChanged
		}
	}
}
