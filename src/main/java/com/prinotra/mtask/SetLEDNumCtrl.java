/*
 * Shows a two-bit value as two on/off radio pairs, A and B, and converts between that value, the
 * buttons and a bracketed label. setValue runs once from the constructor, getValue rebuilds the
 * number from the buttons, and the static toString formats a stored value without an instance.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class SetLEDNumCtrl extends LinearLayout {

	private RadioButton mRadioTrueA;
	private RadioButton mRadioFalseA;
	private RadioButton mRadioTrueB;
	private RadioButton mRadioFalseB;

	
	public SetLEDNumCtrl(Context context, String value) 
	{
		super(context);
		
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value)
	{
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LayoutInflater layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflator.inflate(R.layout.set_lednum_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mRadioTrueA = (RadioButton)v.findViewById(R.id.radioButton1);
		mRadioFalseA = (RadioButton)v.findViewById(R.id.radioButton2);
		
		mRadioTrueB = (RadioButton)v.findViewById(R.id.radioButton3);		
		mRadioFalseB = (RadioButton)v.findViewById(R.id.radioButton4);
		
		setValue(value);
		addView(v);
	}
	
	private void setValue(String value)
	{
		// Null, empty or non-numeric input returns early and leaves both pairs as the layout sets
		// them.
		if(value == null || value.length()<1)
			return;
		
		int nNum = 0;
		
		try{
			nNum = Integer.parseInt(value);			
		}
		catch(Exception e){
			return;
		}
		
		// Bit 0 drives B, bit 1 drives A
		if((nNum & 1) == 1)
			mRadioTrueB.setChecked(true);
		else
			mRadioFalseB.setChecked(true);
		
		if((nNum & 2) == 2)
			mRadioTrueA.setChecked(true);
		else
			mRadioFalseA.setChecked(true);
	}
	
	public String getValue()
	{
		int value = 0;
		
		// Only the on buttons are read, so a pair with neither button checked counts as off; A on
		// and B off gives "2".
		if(mRadioTrueB.isChecked())
			value += 1;
		
		if(mRadioTrueA.isChecked())
			value += 2;
		
		return Integer.toString(value);
	}
	
	public static String toString(String value)
	{
		String retStr = "";
		int nNum = 0;
		
		try{
			nNum = Integer.parseInt(value);			
		}
		catch(Exception e){
			return retStr;
		}
		
		// The label lists A first although B is bit 0: "2" gives "[ON,OFF]" and "1" gives
		// "[OFF,ON]", and unparseable input gives "".
		if((nNum & 2) == 2)
			retStr = "[ON,";
		else
			retStr = "[OFF,";
		
		if((nNum & 1) == 1)
			retStr += "ON]";
		else
			retStr += "OFF]";
		
		return retStr;
	}
}
