/*
 * A labelled spinner for picking a channel from 0 to 8 or 255. getValue returns the chosen entry
 * as text, and the static toString puts "CH" in front of it for display. The constructor builds
 * the list and sets a default selection, then applies the given value when it matches an entry.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class SetChannelNumCtrl extends LinearLayout {
	private Spinner mChannelSpinner;
	
	public SetChannelNumCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value) {
		
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_port_ctrl, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        TextView label = (TextView)view.findViewById(R.id.textView1);
        label.setText(this.getResources().getString(R.string.channel));
        mChannelSpinner = (Spinner)view.findViewById(R.id.spinner1);
		// Ten entries: the loop fills indices 0 to 8 with their own numbers, and the last slot,
		// index 9, holds "255".
		String[] channels = new String[10];
		for (int i=0; i<9; i++)
			channels[i] = Integer.toString(i);
		channels[channels.length - 1] = "255";
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, channels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mChannelSpinner.setAdapter(adapter);
        // The default is index 1, channel "1", which stays whenever the given value is empty or
        // not in the list.
        mChannelSpinner.setSelection(1);
        
        setValue(value, channels);
        addView(view);
        
	}
	
	private void setValue(String value, String[] channels) {
		if (value != null && value.length() > 0) {
			// Matching is exact string equality, so "01" or " 1" finds nothing and the default
			// stays.
			int idx = Arrays.asList(channels).indexOf(value);
			if (idx >= 0) {
				this.mChannelSpinner.setSelection(idx);
			}
		}
	}

	public String getValue() {
		return (String)mChannelSpinner.getSelectedItem();
	}
	
	public static String toString(String value) {
		return "CH" + value;
	}
	
}
