/*
 * Compound control that pairs a check box with a label mirroring its state as "1" or "0". The
 * inflated custom_checkbox layout is added as a child of this LinearLayout.
 */
package com.prinotra.mtask.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.mtask.R;

public class CustomCheckBox extends LinearLayout implements
		CompoundButton.OnCheckedChangeListener {

	private CheckBox mCheckBox;
	private TextView mTextView;
	
	public CustomCheckBox(Context context) {
		super(context);
		initCtrl(context);
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCtrl(context);
	}
	
	private void initCtrl(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View topLayout = inflater.inflate(R.layout.custom_checkbox, null);
		topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mCheckBox = (CheckBox) topLayout.findViewById(R.id.checkBox1);
		mTextView = (TextView) topLayout.findViewById(R.id.textView1);
		
		mCheckBox.setOnCheckedChangeListener(this);
		
		this.addView(topLayout);
	}

	public void setCheck(boolean checked) {
		mCheckBox.setChecked(checked);
		// setText is called directly because the change listener fires only when the state
		// actually changes, so setting the current state still refreshes the label.
		setText();
	}
	
	public boolean isChecked() {
		return mCheckBox.isChecked();
	}
	
	/**
	 * The label keeps the layout's own text until setCheck is called or the box is toggled.
	 */
	private void setText() {
		if (mCheckBox.isChecked())
			mTextView.setText("1");
		else
			mTextView.setText("0");
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setText();
	}


}
