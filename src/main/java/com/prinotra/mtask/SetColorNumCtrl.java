/*
 * A labelled spinner for picking one of seven colours by number, each entry shown as its name
 * followed by its index in parentheses. The stored value is the selected position as text. The
 * static toString rebuilds the same labels to show a stored value.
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

public class SetColorNumCtrl extends LinearLayout {
	private Spinner mColorsSpinner;
	
	public SetColorNumCtrl(Context context, String value) {
		super(context);
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value) {
		
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_port_ctrl, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        TextView label = (TextView)view.findViewById(R.id.textView1);
        label.setText(this.getResources().getString(R.string.color));
        mColorsSpinner = (Spinner)view.findViewById(R.id.spinner1);
		// Only the first seven names of entries_color are used, and the array must hold at least
		// seven or the loop throws; entry 3 reads as its name plus "(3)".
		String[] colors = new String[7];
		String[] color_names = this.getResources().getStringArray(R.array.entries_color);
		for (int i=0; i<colors.length; i++)
			colors[i] = color_names[i] + "(" + i + ")";
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, colors);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mColorsSpinner.setAdapter(adapter);
        mColorsSpinner.setSelection(0);
        
        setValue(value);
        addView(view);
        
	}
	
	private void setValue(String value) {
		// Null, empty or non-numeric input selects index 0.
		if (value == null || value.length() <= 0 || TSKCommon.isNumber(value) == false) {
			this.mColorsSpinner.setSelection(0);
			return;
		}
		
		// Example: "4" selects the fifth entry; "9" is not below the count of 7, so index 0 is
		// chosen instead.
		int idx = (int)Long.parseLong(value);
		if (idx < this.mColorsSpinner.getCount()) {
			this.mColorsSpinner.setSelection(idx);
		}
		else {
			this.mColorsSpinner.setSelection(0);
		}
	}

	public String getValue() {
		// Returns the index rather than the label, so "3" passes back through setValue to the same
		// entry.
		return String.valueOf(mColorsSpinner.getSelectedItemPosition());
	}
	
	public static String toString(String value, Context context) {
		String[] colors = new String[7];
		String[] color_names = context.getResources().getStringArray(R.array.entries_color);
		for (int i=0; i<colors.length; i++)
			colors[i] = color_names[i] + "(" + i + ")";
		// Throws on a non-numeric value or one outside 0 to 6, whereas setValue falls back to 0.
		return colors[Integer.parseInt(value)];
	}
	
}
