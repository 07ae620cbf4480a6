/*
 * Shows three spinners for instrument (1 to 128), octave (1 to 10) and scale (1 to 12) and packs
 * the choice into one number: instrument in bits 16 to 23, octave in bits 8 to 15 and scale in
 * bits 0 to 7, each stored 1-based. setValue unpacks a number into spinner positions, getValue
 * packs the positions back, and the static toString decodes the same layout into a label. Defaults
 * are instrument 1, octave 3 and scale 1.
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

public class SetMusicInstruCtrl extends LinearLayout
{
	private Spinner mMusicalInstrumentSpinner;
	private Spinner mOctaveSpinner;
	private Spinner mMusicalScaleSpinner;
	
	public SetMusicInstruCtrl(Context context, String value) {
		super(context);				
		initCtrl(context, value);
	}

	private void initCtrl(Context context, String value) {
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View l = inflater.inflate(R.layout.set_music_instru_ctrl, null);
		l.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView label_musical_instrument = (TextView)l.findViewById(R.id.textView1);
		label_musical_instrument.setText(getResources().getString(R.string.musical_instrument));		
		TextView label_musical_octave = (TextView)l.findViewById(R.id.textView2);
		label_musical_octave.setText(getResources().getString(R.string.octave));
		TextView label_musical_scale = (TextView)l.findViewById(R.id.textView3);
		label_musical_scale.setText(getResources().getString(R.string.musical_scale));
		
		mMusicalInstrumentSpinner = (Spinner)l.findViewById(R.id.spinner1);
		mOctaveSpinner = (Spinner)l.findViewById(R.id.spinner2);
		mMusicalScaleSpinner = (Spinner)l.findViewById(R.id.spinner3);
		
		// Labels pair each name with its 1-based number, so the musical_instrument array needs at
		// least 128 entries.
		String[] items_musical_instrument = new String[128];
		String[] instrument_names = getResources().getStringArray(R.array.musical_instrument);
		for(int i=1; i<=items_musical_instrument.length; i++)
		{
			String item_name = instrument_names[i-1] + "(" + Integer.toString(i)+")";
			items_musical_instrument[i-1] = item_name;
		}						
		
		ArrayAdapter<String> adapter_musical_instrument = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items_musical_instrument);
		adapter_musical_instrument.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMusicalInstrumentSpinner.setAdapter(adapter_musical_instrument);
		mMusicalInstrumentSpinner.setSelection(0);	
		
		String[] items_octave = new String[10];
		for(int i=1; i<=items_octave.length; i++)
		{
			String item_name = Integer.toString(i);
			items_octave[i-1] = item_name;
		}
		ArrayAdapter<String> adapter_musical_octave = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items_octave);
		adapter_musical_octave.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mOctaveSpinner.setAdapter(adapter_musical_octave);
		// Position 2 is octave "3", the default that setValue also restores.
		mOctaveSpinner.setSelection(2);	
		
		String[] items_musical_scale = new String[12];
		String[] scale_names = getResources().getStringArray(R.array.musical_scale);
		for(int i=1; i<=items_musical_scale.length; i++)
		{
			String item_name = scale_names[i-1] + "(" + Integer.toString(i)+")";
			items_musical_scale[i-1] = item_name;
		}
		ArrayAdapter<String> adapter_musical_scale = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items_musical_scale);
		adapter_musical_scale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMusicalScaleSpinner.setAdapter(adapter_musical_scale);
		mMusicalScaleSpinner.setSelection(0);
		
		setValue(value);
						
		addView(l);
	}
	
	private void setValue(String value){
		// Empty or non-numeric input resets all three spinners to their defaults.
		if(value == null || value.length() <= 0 || !TSKCommon.isNumber(value)){
			mMusicalInstrumentSpinner.setSelection(0);
			mOctaveSpinner.setSelection(2);
			mMusicalScaleSpinner.setSelection(0);
			return;
		}
		else
		{
			int index = 0;
			long setValue = Long.parseLong(value);
			
			index = (int) ((0xFF0000 & setValue) >> 16);
			// A zero field leaves the spinner at its default, and a field above the spinner count
			// also falls back to the default. For 328449, bits 16 to 23 hold 5, bits 8 to 15 hold
			// 3 and bits 0 to 7 hold 1, selecting positions 4, 2 and 0.
			if (index > 0 )	
			{
				if(index <= mMusicalInstrumentSpinner.getCount())
					mMusicalInstrumentSpinner.setSelection( index - 1 );
				else
					mMusicalInstrumentSpinner.setSelection( 0 );
			}
			
			index = (int) ((0x00FF00 & setValue) >> 8);
			if (index > 0 )	
			{
				if( index <= mOctaveSpinner.getCount() )
					mOctaveSpinner.setSelection( index - 1 );
				else
					mOctaveSpinner.setSelection( 2 );
			}	
			
			index = (int) ((0x0000FF & setValue));
			if (index > 0 )	
			{
				if( index <= mMusicalScaleSpinner.getCount() )
					mMusicalScaleSpinner.setSelection( index -1 );
				else
					mMusicalScaleSpinner.setSelection( 0 );
			}				
		}		
	}
	
	public String getValue(){
		long retValue=0;
		// Positions are stored 1-based, matching setValue, which treats a zero field as no choice;
		// instrument 5, octave 3 and scale 1 give 5*65536 + 3*256 + 1 = 328449.
		retValue = retValue + (( mMusicalInstrumentSpinner.getSelectedItemPosition() + 1 ) << 16);
		retValue = retValue + (( mOctaveSpinner.getSelectedItemPosition() + 1 ) << 8);
		retValue = retValue + ( mMusicalScaleSpinner.getSelectedItemPosition() + 1 );
		return String.valueOf(retValue);
	}

	public static String toString(String value, Context context){
		String retString = "";
		String[] instrument_names = context.getResources().getStringArray(R.array.musical_instrument);
		String[] octave_names = {"1","2","3","4","5","6","7","8","9","10"};
		String[] scale_names = context.getResources().getStringArray(R.array.musical_scale);
		
		int index = 0;
		// Expects a number in the getValue layout with every field at least 1 and within its name
		// array, since each field is used as an index minus one; a zero field or non-numeric text
		// throws.
		long setValue = Long.parseLong(value);
		
		index = (int) ((0xFF0000 & setValue) >> 16);
		retString = retString + "[" + instrument_names[index-1] + "(" + index +")" + "]";
		
		index = (int) ((0x00FF00 & setValue) >> 8);
		// Octave labels come from the fixed list here rather than from resources, so octave 3
		// reads as the octave string followed by "3".
		retString = retString + "," + "[" + context.getString(R.string.octave) + octave_names[index-1] + "]" ;
		
		index = (int) ((0x0000FF & setValue));
		retString = retString + "," + "[" + context.getString(R.string.musical_scale) + scale_names[index-1] + "(" + index +")" + "]" ;
		
		return retString;
	}
}
