/*
 * Edits a button bit mask through five check boxes: U 0x08, D 0x04, L 0x02, R 0x01 and S 0x10.
 * setValue decodes a decimal string into the boxes, and getValue adds the checked bits back into
 * one decimal string. For the platform value tested in initCtrl, the four direction boxes are
 * disabled and both methods skip them, leaving only S. toString writes the set bits as letters.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.ArrayList;

public class SetButtonCtrl extends LinearLayout {
	private CheckBox mCheckBoxS;
	private CheckBox mCheckBoxU;
	private CheckBox mCheckBoxL;
	private CheckBox mCheckBoxR;
	private CheckBox mCheckBoxD;
	
	public SetButtonCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value) {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.set_button_ctrl, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mCheckBoxS = (CheckBox)layout.findViewById(R.id.checkBoxS);
		mCheckBoxU = (CheckBox)layout.findViewById(R.id.checkBoxU);
		mCheckBoxL = (CheckBox)layout.findViewById(R.id.checkBoxL);
		mCheckBoxR = (CheckBox)layout.findViewById(R.id.checkBoxR);
		mCheckBoxD = (CheckBox)layout.findViewById(R.id.checkBoxD);
		
		// On this platform only S can be chosen; setValue and getValue skip the direction bits to
		// match.
		if("CM-700".equals(TSKCommon.platform)) {
			mCheckBoxU.setEnabled(false);
			mCheckBoxL.setEnabled(false);
			mCheckBoxR.setEnabled(false);
			mCheckBoxD.setEnabled(false);
		}
		
		setValue(value);
		addView(layout);
	}

	private void setValue(String value) {
		// Null or empty input leaves every box as inflated.
		if(value == null || value.length() < 1) return;

		int KeyValue = 0;
		mCheckBoxU.setChecked(false);
		mCheckBoxL.setChecked(false);
		mCheckBoxR.setChecked(false);
		mCheckBoxD.setChecked(false);
		try {
			// Text that is not an integer leaves KeyValue at 0, so the direction boxes stay
			// cleared.
			KeyValue = Integer.parseInt(value);
		} catch(Exception e) {
		}
		
		if("CM-700".equals(TSKCommon.platform) == false) {
			if((KeyValue & 0x0008) == 0x0008) mCheckBoxU.setChecked(true);
			if((KeyValue & 0x0004) == 0x0004) mCheckBoxD.setChecked(true);
			if((KeyValue & 0x0002) == 0x0002) mCheckBoxL.setChecked(true);
			if((KeyValue & 0x0001) == 0x0001) mCheckBoxR.setChecked(true);
		}
		if((KeyValue & 0x0010) == 0x0010) mCheckBoxS.setChecked(true);
	}
	
	public String getValue() {
		int KeyValue = 0;
		if("CM-700".equals(TSKCommon.platform) == false) {
			if(mCheckBoxU.isChecked()) KeyValue += 0x0008;
			if(mCheckBoxD.isChecked()) KeyValue += 0x0004;
			if(mCheckBoxL.isChecked()) KeyValue += 0x0002;
			if(mCheckBoxR.isChecked()) KeyValue += 0x0001;
		}
		// Example: U, R and S checked give 8 + 1 + 16 = "25".
		if(mCheckBoxS.isChecked()) KeyValue += 0x0010;
		
		return Integer.toString(KeyValue);
	}
	
	/**
	 * Letters come in the order U, D, L, R, S joined by "+", whatever the platform. Example: "25"
	 * gives "U+R+S" and "0" gives "--".
	 */
	public static String toString(String value) {
		int KeyValue = Integer.parseInt(value);
		ArrayList<String> strList = new ArrayList<String>();
		if((KeyValue & 0x0008) == 0x0008) strList.add("U");
		if((KeyValue & 0x0004) == 0x0004) strList.add("D");
		if((KeyValue & 0x0002) == 0x0002) strList.add("L");
		if((KeyValue & 0x0001) == 0x0001) strList.add("R");
		if((KeyValue & 0x0010) == 0x0010) strList.add("S");
		
		String buf = "";
		if(strList.size() == 0) buf += "--";
		else {
			for(int i=0; i<strList.size(); i++) {
				if(i > 0) buf += "+";
				buf += strList.get(i);
			}
		}
		
		return buf;
	}
}
