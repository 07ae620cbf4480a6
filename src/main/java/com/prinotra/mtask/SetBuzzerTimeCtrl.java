/*
 * A layout control for editing a buzzer duration from 0 to 255, shown in seconds in steps of 0.1
 * up to 5.0, where 255 is shown as the melody text. The number editor, the check box and the
 * seconds label are kept in step. Each text change is clamped and parsed in afterTextChanged,
 * which ticks the box only at 255 and refreshes the label. Ticking the box writes 255 back into
 * the editor. The static toString formats a stored value for display without building the control.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.mtask.customview.CustomNumEditText;

public class SetBuzzerTimeCtrl extends LinearLayout implements TextWatcher, CompoundButton.OnCheckedChangeListener {
	
	private CustomNumEditText mCustomNumEditText;
	private CheckBox mCheckBox;
	/**
	 * Bounds used by afterTextChanged; the check box is tied to MAXIMUM, so changing it also
	 * changes which value ticks the box.
	 */
	private int MINIMUM = 0;
	private int MAXIMUM = 255;
	private TextView mTextView;
	
	public SetBuzzerTimeCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value) {
		
		Log.i("ROBOTIS", value + " / " + value);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_buzzertime_ctrl, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        mCustomNumEditText = (CustomNumEditText) view.findViewById(R.id.customNumEditText1);
        mTextView = (TextView) view.findViewById(R.id.textView1);
        mCheckBox = (CheckBox) view.findViewById(R.id.checkBox1);
        
        EditText editText = (EditText)mCustomNumEditText.findViewById(R.id.editText1);
        editText.addTextChangedListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
        
        // A null or empty value falls back to "0" in setValue.
        setValue(value);
        addView(view);
	}
	
	private void setValue(String value) {
		if (value == null || value.length() <= 0) {
			this.mCustomNumEditText.setValue("0");
		}
		else {
			this.mCustomNumEditText.setValue(value);
		}
	}

	public String getValue() {
		return this.mCustomNumEditText.getValue();
	}
	
	/**
	 * Example: "30" gives 0.1 * 30 = 3.0 and prints "3.0" plus the seconds string; "60" gives 6.0,
	 * capped to 5.0; "255" gives the melody text instead. A non-numeric value throws
	 * NumberFormatException, which is not caught here.
	 */
	public static String toString(String value, Context context) {
		String ret;
		int duration = Integer.parseInt(value);
		if (duration == 255) {
			ret = context.getString(R.string.play_melody);
		} else {
			float time = 0.1f * duration;
			if (time > 5.0) time = 5.0f;
			ret = String.format("%.1f", time) + context.getString(R.string.sec);
		}
		return ret;
	}

	@Override
	public void afterTextChanged(Editable s) {
		int value;
		float time;
		try {
			// Empty text throws NumberFormatException and lands in the catch, which resets the
			// editor to 0.
			value = Integer.parseInt(s.toString());
			if (value < MINIMUM) {
				value = MINIMUM;
				// Example: typing 300 clamps to 255 here, and the editor is rewritten to show 255.
				this.mCustomNumEditText.setValue(value);
			}
			else if (value > MAXIMUM) {
				value = MAXIMUM;
				this.mCustomNumEditText.setValue(value);
			}
			
			// Only exactly MAXIMUM ticks the box and every other value unticks it; unticking
			// leaves the editor alone, since onCheckedChanged acts only on true.
			if (value == MAXIMUM) {
				this.mCheckBox.setChecked(true);
			} else {
				this.mCheckBox.setChecked(false);
			}
			
			// Same formula as toString: 120 gives 12.0, capped at 5.0, so every value from 50 up,
			// including 255, reads 5.0 in this label.
			time = 0.1f * value;
			if (time > 5.0) time = 5.0f;
			this.mTextView.setText(String.format("%.1f", time));
			
			
		} catch (NumberFormatException e) {
			this.mCustomNumEditText.setValue(0);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking is ignored, so the editor keeps 255 until another value is typed.
		if (isChecked) {
			mCustomNumEditText.setValue(MAXIMUM);
		}
	}
	
	
}
