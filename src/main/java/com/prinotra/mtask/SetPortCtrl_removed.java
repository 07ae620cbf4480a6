/*
 * Shows a port spinner whose entries depend on TSKCommon.platform and the control type, and keeps
 * the chosen entry's text as the value. setValue selects the matching entry, getValue returns it,
 * and toString wraps a value as "PORT[value]".
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.Arrays;

public class SetPortCtrl_removed extends LinearLayout {
	
	private Spinner mPortSpinner;
	
	public SetPortCtrl_removed(Context context, String type, String value) {
		super(context);		
		initCtrl(context, type, value);
	}

	private void initCtrl(Context context, String type, String value) {
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View l = inflater.inflate(R.layout.set_port_ctrl, null);
		l.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView label = (TextView)l.findViewById(R.id.textView1);
		label.setText(getResources().getString(R.string.port));
		mPortSpinner = (Spinner)l.findViewById(R.id.spinner1);
		
		String[] items;
		if ("ollo".equals(TSKCommon.platform)) {
			items = new String[2];
			// On "ollo" only two ports are listed: 1 and 2 for "aux_motor", 3 and 4 for any other
			// type.
			int index = "aux_motor".equals(type) ? 1 : 3;
			for ( int i = 0; i < items.length; i++, index++ ) {
				items[i] = Integer.toString(index);
			}
		} else if ("bioloid2".equals(TSKCommon.platform) || "CM-530".equals(TSKCommon.platform) || "CM-700".equals(TSKCommon.platform)) {
			items = new String[6];
			for ( int i = 0, index = 1; i < items.length; i++, index++ ) {
				items[i] = Integer.toString(index);
			}
		}else{
			items = new String[6];
			for ( int i = 0, index = 1; i < items.length; i++, index++ ) {
				items[i] = Integer.toString(index);
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPortSpinner.setAdapter(adapter);
		
		setValue(value, items);
						
		addView(l);
	}
	
	private void setValue(String value, String[] items){
		// Matching is by label text, so a value not in the list, such as "5" on "ollo" with an
		// "aux_motor" type, leaves the spinner's initial selection.
		if(value == null || value.length() <= 0 ){
			return;
		}else{
			int idx = Arrays.asList(items).indexOf(value);
			if(idx >= 0){
				mPortSpinner.setSelection(idx);
			}
		}
	}
	
	public String getValue(){
		return (String)mPortSpinner.getSelectedItem();
	}

	public static String toString(String value){
		String ret = "PORT["+value+"]";
		return ret;
	}
	
}
