/*
 * Edits an unsigned number through a numeric text field and a row of 32 bit labels kept in step
 * with it. After each edit the value is clamped to MINIMUM..MAXIMUM and every label is rewritten,
 * with label i showing bit i. Tapping a label flips that bit in the field's value. Under
 * cm_version "1.0" the range is 16 bits and the high-word label group is hidden.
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
import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class SetBinNumCtrl extends LinearLayout implements TextWatcher, View.OnClickListener {
	private CustomNumEditText mCustomNumEditText;
	/**
	 * Index i holds the label for bit i (value 2^i), matching the ids bin0 to bin31.
	 */
	private TextView[] mLblArray = new TextView[32];
	
	public SetBinNumCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	private long MINIMUM = 0x00000000L;
	/**
	 * Replaced in initCtrl according to cm_version.
	 */
	private long MAXIMUM = 0x0000FFFFL;
	
	private void initCtrl(Context context, String value) {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.set_binnum_ctrl, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mCustomNumEditText = (CustomNumEditText)layout.findViewById(R.id.customNumEditText1);
		
		EditText editText = (EditText)mCustomNumEditText.findViewById(R.id.editText1);
		editText.addTextChangedListener(this);
		
		int[] resourceIds = {R.id.bin0,R.id.bin1,R.id.bin2,R.id.bin3,R.id.bin4,R.id.bin5,R.id.bin6,R.id.bin7,
				R.id.bin8,R.id.bin9,R.id.bin10,R.id.bin11,R.id.bin12,R.id.bin13,R.id.bin14,R.id.bin15,
				R.id.bin16,R.id.bin17,R.id.bin18,R.id.bin19,R.id.bin20,R.id.bin21,R.id.bin22,R.id.bin23,
				R.id.bin24,R.id.bin25,R.id.bin26,R.id.bin27,R.id.bin28,R.id.bin29,R.id.bin30,R.id.bin31};
		for(int index=0; index < mLblArray.length; index++) {
			mLblArray[index] = (TextView)layout.findViewById(resourceIds[index]);
			mLblArray[index].setOnClickListener(this);
		}
		
		LinearLayout highWordGrp = (LinearLayout)layout.findViewById(R.id.highWordGrp);
		int length;
        // A length of 2 keeps the 0..0xFFFF range and hides the high-word group; 4 allows
        // 0..0xFFFFFFFF.
        if("1.0".equals(TSKCommon.cm_version)) length = 2;
        else length = 4;
		if(length < 4) {
			highWordGrp.setVisibility(View.GONE);
			MAXIMUM = 0x0000FFFFL;
		} else {
			MAXIMUM = 0xFFFFFFFFL;
		}
		
		setValue(value);
		addView(layout);
	}

	private void setValue(String value) {
		mCustomNumEditText.setValue(value);
	}
	
	public String getValue() {
		return mCustomNumEditText.getValue();
	}
	
	public static String toString(String value) {
		String str = "";
		// The mask reads the value as 32-bit unsigned, so "-1" prints as all ones.
		long longValue = Long.parseLong(value) & 0xFFFFFFFFL;
		
		int from = 31;
		if("1.0".equals(TSKCommon.cm_version)) {
			from = 15;
		}
		// Bits run from highest to lowest with a space after every four. Example: "5" under "1.0"
		// gives "0000 0000 0000 0101".
		for(int index=from; index >= 0; index--) {
			if((longValue & (1L << index)) != 0) str += "1";
			else str += "0";
			
			if((index != 0) && (index % 4 == 0)) str += " ";
		}
		return str;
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
		long value = Long.parseLong(mCustomNumEditText.getValue());
		try {
			if(value < MINIMUM) {
				value = MINIMUM;
				mCustomNumEditText.setValue(value);
			} else if(value > MAXIMUM) {
				value = MAXIMUM;
				mCustomNumEditText.setValue(value);
			}
		} catch(NumberFormatException e) {
			value = MINIMUM;
			mCustomNumEditText.setValue(value);
		}
		
		// All 32 labels are rewritten, including the hidden high-word ones.
		for(int i=0; i<mLblArray.length; i++) {
			if((value & (1L << i)) != 0) {
				mLblArray[i].setText("1");
			}
			else mLblArray[i].setText("0");
		}
	}

	@Override
	public void onClick(View v) {
		long value = 0L;
		long num = Long.parseLong(mCustomNumEditText.getValue());
		TextView tvBin = (TextView)v;
		
		// Adding or subtracting 2^i flips bit i because the label text shows that bit's current
		// state. Example: value 5 with bin1 showing "0" becomes 5 + 2 = 7.
		for(int i=0; i<mLblArray.length; i++) {
			if(tvBin.getId() == mLblArray[i].getId()) {
				if(tvBin.getText().equals("0")) {
					tvBin.setText("1");
					value = num + (1L << i);
				} else {
					tvBin.setText("0");
					value = num - (1L << i);
				}
			}
		}
		mCustomNumEditText.setValue(value);
	}
}
