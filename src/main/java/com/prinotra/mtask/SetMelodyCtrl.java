/*
 * Picks a melody number through a CustomNumEditText and plays the matching raw sound resource when
 * the button is pressed. The number is the index into mMelodyList and is clamped on each edit to 0
 * through MAXIMUM, which is 15 for a compact control and 26 otherwise. Each control holds one
 * MediaPlayer, released before each new playback and whenever the window stops being visible. The
 * static toString builds a localized label from a stored value using the same limits.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinotra.mtask.customview.CustomNumEditText;

public class SetMelodyCtrl extends LinearLayout implements View.OnClickListener, TextWatcher
{
	private CustomNumEditText mCustomNumEditText;
	private Button mBtnMelody; 
	private MediaPlayer mPlayer;
	private static int MINIMUM = 0;
    private static int MAXIMUM = 26;
    /**
     * The resource index equals the melody number, so the 27 entries cover the full range 0 to 26.
     */
    private int[] mMelodyList = {
    		R.raw.melody0,
    		R.raw.melody1,
    		R.raw.melody2,
    		R.raw.melody3,
    		R.raw.melody4,
    		R.raw.melody5,
    		R.raw.melody6,
    		R.raw.melody7,
    		R.raw.melody8,
    		R.raw.melody9,
    		R.raw.melody10,
    		R.raw.melody11,
    		R.raw.melody12,
    		R.raw.melody13,
    		R.raw.melody14,
    		R.raw.melody15,
    		R.raw.melody16,
    		R.raw.melody17,
    		R.raw.melody18,
    		R.raw.melody19,
    		R.raw.melody20,
    		R.raw.melody21,
    		R.raw.melody22,
    		R.raw.melody23,
    		R.raw.melody24,
    		R.raw.melody25,
    		R.raw.melody26};
	
	public SetMelodyCtrl(Context context, boolean bCompact, String value) 
	{
		super(context);
		
		initCtrl(context, bCompact, value);
	}
	
	private void initCtrl(Context context, boolean bCompact, String value)
	{
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LayoutInflater layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflator.inflate(R.layout.set_melody_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mCustomNumEditText = (CustomNumEditText)v.findViewById(R.id.customNumEditText1);
		mBtnMelody = (Button)v.findViewById(R.id.buttonMelody);
		
		EditText edittext = (EditText)mCustomNumEditText.findViewById(R.id.editText1);		
		edittext.addTextChangedListener(this);
		
		mBtnMelody.setOnClickListener(this);
		
		// MAXIMUM is static, so the last control built sets the limit for the static toString too:
		// 15 in compact mode, 26 otherwise.
		if(bCompact == true)
			MAXIMUM = 15;
		else
			MAXIMUM = 26;
		
		setValue(value);
		addView(v);
	}
	
	private void setValue(String value)
	{
		if(value == null || value.length()<1)
		    value = Integer.toString(MINIMUM);
		    
		mCustomNumEditText.setValue(value);
	}
	
	public String getValue()
	{
		String str = mCustomNumEditText.getValue();
		
		// An empty editor reads as "0", which keeps onClick and callers from parsing an empty
		// string.
		if(str == null || str.length()<1)
			str = Integer.toString(MINIMUM);
		
		return str;
	}

	@Override
	public void onClick(View v) 
	{
		// Releasing first stops any sound still playing, so only one player is held at a time.
		releaseMediaPlayer();
		
		try{
			// The editor value is used directly as the array index, so "7" plays melody7; a failed
			// create or an index outside the list ends in one of the catches below and nothing
			// plays.
			mPlayer = MediaPlayer.create(this.getContext(), mMelodyList[Integer.parseInt(getValue())]);
			mPlayer.start();
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (IllegalStateException e)
		{			
		}
		catch (Exception e)
		{
		}
		
	}
	
	/**
	 * Clamps to the current range before formatting, for example "30" gives the melody label plus
	 * "26", or "15" after a compact control. Unparseable input gives "".
	 */
	public static String toString(String value, Context context)
	{
		String retStr = "";
		int tmp = 0;
		
		try{
			tmp = Integer.parseInt(value);			
		}
		catch(Exception e){
			return retStr;
		}
		
		if(tmp < MINIMUM)
			tmp = MINIMUM;
		
		if(tmp > MAXIMUM)
			tmp = MAXIMUM;
		
		retStr = context.getResources().getString(R.string.melody) + Integer.toString(tmp);
		
		return retStr; 
	}
	
	@Override
    protected void onWindowVisibilityChanged(int visibility)
    {
		// Any visibility other than VISIBLE frees the player, so playback does not continue while
		// the control is not shown.
		if(visibility != VISIBLE){
			releaseMediaPlayer();
		}
		
		super.onWindowVisibilityChanged(visibility);
    }
	
	private void releaseMediaPlayer(){
		if(mPlayer != null)
			mPlayer.release();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		try{
			// Same clamping as the position control but against the static MAXIMUM: after a
			// compact control "20" is written back as 15, and text that is not a number resets the
			// field to 0.
			int input = Integer.parseInt(s.toString());			
			if(input < MINIMUM){
				input = MINIMUM;
				mCustomNumEditText.setValue(input);
			}else if(input > MAXIMUM){
				input = MAXIMUM;
				mCustomNumEditText.setValue(input);
			}
		}catch(NumberFormatException ne){
			mCustomNumEditText.setValue(0);
		}	
	}
}
