/*
 * Builds a spinner of printable ASCII codes from 32 to 127, reusing the port-selection layout with
 * a relabeled caption. The spinner is filled first and then preselected from a previous value
 * given as a label. getValue returns the selected label, and the static toString turns a stored
 * numeric code into display text.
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
import java.util.List;

public class SetASCIINumCtrl extends LinearLayout {	
	private Spinner mASCIINumSpinner;
	

	public SetASCIINumCtrl(Context context, String prevData) {
		super(context);
		initCtrl(context, prevData);
	}

	private void initCtrl(Context context, String prevData) {
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));	 
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View portView = inflater.inflate(R.layout.set_port_ctrl, null); 
		portView.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));		
		TextView numLabel = (TextView)portView.findViewById(R.id.textView1);
		numLabel.setText(this.getResources().getString(R.string.ascii_code));
		
		mASCIINumSpinner =  (Spinner)portView.findViewById(R.id.spinner1);
		
		// The range is inclusive on both ends, so the array holds 127 - 32 + 1 = 96 entries.
		final int beginASCII = (int)' ';
		final int endASCII = (int)'\u007F';
		
		String[] stringArray = new String[endASCII-beginASCII+1];
		
		for(int i = beginASCII; i <= endASCII ; i++){
			// Label index = code - 32: 'A' (65) becomes "A (65)" at index 33.
			stringArray[i-beginASCII] = String.format("%1$c (%2$d)", i,i);
		}
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,stringArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mASCIINumSpinner.setAdapter(adapter);
		// Selection is applied after the adapter is attached, since setSelection needs the items
		// to be present.
		setValue(prevData, stringArray);
		this.addView(portView);		
	}
	
	private void setValue(String value, String[] stringArray)
	{
		if(value != null && value.length() > 0)
		{
			List<String> valueList = Arrays.asList(stringArray);
			// The previous value must match a whole label such as "A (65)"; a bare number matches
			// nothing and leaves the spinner on its first entry.
			int idx = valueList.indexOf(value);
		
			if(idx >= 0)
			{
				mASCIINumSpinner.setSelection(idx);
			}
		}		
	}
	
	public String getValue()
	{
		// Returns the label text, such as "A (65)", not the numeric code.
		return (String)(mASCIINumSpinner.getSelectedItem());
	}
	
	static public String toString(String value)
	{
		// %c does not accept a long argument
		int idx = (int) Long.parseLong(value);
		return String.format("ASCII(%1$c)", idx);
	}
	
}
