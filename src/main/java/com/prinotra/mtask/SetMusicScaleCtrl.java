/*
 * Shows one spinner of scale names and stores the chosen position itself as the value, with each
 * label's number equal to its position. The list has 52 entries, or 27 when bDB is true, and the
 * static toString rebuilds the 52-entry list to look a value up.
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

public class SetMusicScaleCtrl extends LinearLayout
{
	private Spinner mMusicalScaleSpinner;
	
	public SetMusicScaleCtrl(Context context, boolean bDB, String value) 
	{
		super(context);
		initCtrl(context, bDB, value);		
	}

	private void initCtrl(Context context, boolean bDB, String value) 
	{
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View l = inflater.inflate(R.layout.set_port_ctrl, null);
		l.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView label = (TextView)l.findViewById(R.id.textView1);
		label.setText(getResources().getString(R.string.musical_scale));
		mMusicalScaleSpinner = (Spinner)l.findViewById(R.id.spinner1);
		
		String[] items;
		if(!bDB){
			items = new String[52];
		}else{
			items = new String[27];
		}
		
		String[] scale_names = getResources().getStringArray(R.array.musical_scale);
		// Names start at scale_names index 9 and wrap to 0 after the last; with a 12-entry array,
		// positions 0 to 2 take names 9 to 11 and position 3 takes name 0.
		for(int i=0, index = 9; i<items.length; i++, index++)
		{
			String item_name = scale_names[index] + "(" + Integer.toString(i) +")";
			items[i] = item_name;
			if(index + 1 >= scale_names.length)
			{
				index = -1;
			}
		}		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMusicalScaleSpinner.setAdapter(adapter);
		mMusicalScaleSpinner.setSelection(0);	
		
		setValue(value);
						
		addView(l);
	}
	
	private void setValue(String value){
		if(value == null || value.length() <= 0 || !TSKCommon.isNumber(value)){
			mMusicalScaleSpinner.setSelection(0);
			return;
		}
		// The value is a direct position; anything at or beyond the spinner count selects position
		// 0.
		int idx = (int) Long.parseLong(value);
		if(idx < mMusicalScaleSpinner.getCount()){
			mMusicalScaleSpinner.setSelection(idx);
		}else{
			mMusicalScaleSpinner.setSelection(0);
		}
	}
	
	public String getValue(){
		return String.valueOf(mMusicalScaleSpinner.getSelectedItemPosition());
	}

	public static String toString(String value, Context context){
		String[] items = new String[52];
		String[] scale_names = context.getResources().getStringArray(R.array.musical_scale);
		for(int i=0, index = 9; i<items.length; i++, index++)
		{
			String item_name = scale_names[index] + "(" + Integer.toString(i) +")";
			items[i] = item_name;
			if(index + 1 >= scale_names.length)
			{
				index = -1;
			}
		}				
		// Values must be 0 to 51; the 52-entry list also serves controls built with bDB, whose
		// positions 0 to 26 carry the same labels.
		return items[Integer.parseInt(value)];
	}
}
