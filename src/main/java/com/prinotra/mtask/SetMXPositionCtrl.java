/*
 * Edits a number limited to 0 to 4095 through a CustomNumEditText, starting at 2048 when no value
 * is given. A text watcher on the inner edit text clamps each edit and writes the boundary back
 * when the typed number falls outside the range. getValue returns the editor's current value.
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

public class SetMXPositionCtrl extends LinearLayout implements TextWatcher
{
	private CustomNumEditText mCustomNumEditText;
	private int MINIMUM = 0;
	private int MAXIMUM = 0;
	private int DEFAULT_VALUE = 0;
	
	public SetMXPositionCtrl(Context context, boolean motorEx) 
	{
		super(context);
		
		initCtrl(context, motorEx, null);
	}
	
	public SetMXPositionCtrl(Context context, boolean motorEx, String value) 
	{
		super(context);
		
		initCtrl(context, motorEx, value);
	}
	
	private void initCtrl(Context context, boolean motorEx, String value)
	{
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LayoutInflater layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflator.inflate(R.layout.set_decnum_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mCustomNumEditText = (CustomNumEditText)v.findViewById(R.id.customNumEditText1);
		
		EditText edittext = (EditText)mCustomNumEditText.findViewById(R.id.editText1);		
		edittext.addTextChangedListener(this);
		
		// The limits are set here, before setValue, because setValue reads DEFAULT_VALUE for a
		// null or empty input.
		MINIMUM = 0;
		MAXIMUM = 4095;
		DEFAULT_VALUE = 2048;
			
		setValue(value);
		addView(v);
	}
	
	private void setValue(String value)
	{
		if(value == null || value.length()<1)
			value = Integer.toString(DEFAULT_VALUE);
			
		mCustomNumEditText.setValue(value);
	}
	
	public String getValue()
	{
		return mCustomNumEditText.getValue();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		try{
			// For example "5000" is written back as 4095 and "-3" as 0, while numbers in range are
			// left as typed.
			int input = Integer.parseInt(s.toString());			
			if(input < MINIMUM){
				input = MINIMUM;
				mCustomNumEditText.setValue(input);
			}else if(input > MAXIMUM){
				input = MAXIMUM;
				mCustomNumEditText.setValue(input);
			}
		}catch(NumberFormatException ne){
			// Empty or non-numeric text, such as a cleared field, also throws here, so the field
			// is reset to 0.
			mCustomNumEditText.setValue(0);
		}
	}
}
