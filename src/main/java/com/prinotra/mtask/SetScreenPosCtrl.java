/*
 * Builds a screen-position editor with a 5 by 5 grid of buttons, a zero checkbox and up to three
 * spinners, and packs their state into one decimal number. The low byte holds the position: 0 for
 * none, or 1 to 25 for a grid cell. Bits 8 to 15 hold the item, bits 16 to 23 the size, and bits
 * from 24 upward the color index. The key passed in decides which spinners stay visible, and
 * getValue and getKey read that visibility back. The static toString turns a stored key and value
 * into a label without building the control.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SetScreenPosCtrl extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Holds the grid buttons in the same order as mBtnIds and mBtnTexts; a button's array index
	 * plus one is the position value it stands for.
	 */
	private Button []mBtnArray = new Button[25];
	private int []mBtnIds = {
			R.id.btn_1_1, R.id.btn_2_1, R.id.btn_3_1, R.id.btn_4_1, R.id.btn_5_1,
			R.id.btn_1_2, R.id.btn_2_2, R.id.btn_3_2, R.id.btn_4_2, R.id.btn_5_2,
			R.id.btn_1_3, R.id.btn_2_3, R.id.btn_3_3, R.id.btn_4_3, R.id.btn_5_3,
			R.id.btn_1_4, R.id.btn_2_4, R.id.btn_3_4, R.id.btn_4_4, R.id.btn_5_4,
			R.id.btn_1_5, R.id.btn_2_5, R.id.btn_3_5, R.id.btn_4_5, R.id.btn_5_5
		};
	/**
	 * Labels read (column,row) with the column varying fastest, so cell (x,y) sits at index
	 * (y-1)*5+(x-1) and stores position (y-1)*5+x; for example, (2,2) is index 6 and value 7. The
	 * array is static so toString can use it without an instance.
	 */
	private static String []mBtnTexts = {
			"(1,1)", "(2,1)", "(3,1)", "(4,1)", "(5,1)",
			"(1,2)", "(2,2)", "(3,2)", "(4,2)", "(5,2)",
			"(1,3)", "(2,3)", "(3,3)", "(4,3)", "(5,3)",
			"(1,4)", "(2,4)", "(3,4)", "(4,4)", "(5,4)",
			"(1,5)", "(2,5)", "(3,5)", "(4,5)", "(5,5)"
		};
	private TextView mTextViewPosValue;
	private TextView mTextViewItem;
	private TextView mTextViewSize;
	private TextView mTextViewColor;
	private Spinner mSpinnerItem;
	private Spinner mSpinnerSize;
	private Spinner mSpinnerColor;
	private CheckBox mCheckBoxSetTo0;
	
	/**
	 * Inflates the layout, wires the grid and checkbox, and fills the spinners. setKey and
	 * setValue come last because both use the view fields bound above.
	 */
	private void initCtrl(Context context, String key, String value) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.set_screen_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		for(int index = 0; index < mBtnArray.length; index ++)
		{
			mBtnArray[index] = (Button)v.findViewById(mBtnIds[index]);
			mBtnArray[index].setText(mBtnTexts[index]);
			mBtnArray[index].setOnClickListener(this);
		}
		
		mCheckBoxSetTo0 = (CheckBox)v.findViewById(R.id.checkBoxSetTo0);
		// The listener body reads mTextViewPosValue, which is bound a few lines later; this works
		// because the callback runs only when the box changes state, after initCtrl has bound it.
		mCheckBoxSetTo0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box clears every highlight and sets the position to 0; unchecking
				// it selects cell (1,1) through onClick, so unchecking alone leaves position 1.
				if(isChecked)
				{
					for(int index = 0; index < mBtnArray.length; index ++)
					{
						mBtnArray[index].setTextColor(Color.BLACK);
						mTextViewPosValue.setText("0");
					}
				}
				else
				{
					//set to 1
					onClick(mBtnArray[0]);
				}
			}
		});
		mTextViewPosValue = (TextView)v.findViewById(R.id.posValue);
		mTextViewItem = (TextView)v.findViewById(R.id.textViewItem);
		mTextViewSize = (TextView)v.findViewById(R.id.textViewSize);
		mTextViewColor = (TextView)v.findViewById(R.id.textViewColor);
		mSpinnerItem = (Spinner)v.findViewById(R.id.spinnerItem);
		mSpinnerSize = (Spinner)v.findViewById(R.id.spinnerSize);
		mSpinnerColor = (Spinner)v.findViewById(R.id.spinnerColor);
		//for item drop-down
		String []items = new String[201];
		// The item spinner offers 0 to 200, so the selected position equals the number shown,
		// which getValue shifts into bits 8 to 15.
		for(int i = 0; i <= 200; i ++)
			items[i] = Integer.toString(i);
		ArrayAdapter<String> spinnerArrayAdapterItem = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		spinnerArrayAdapterItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//for size drop-down
		String []sizes = new String[256];
		// The size spinner offers 0 to 255, one full byte.
		for(int i = 0; i <= 255; i ++)
			sizes[i] = Integer.toString(i);
		ArrayAdapter<String> spinnerArrayAdapterSize = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sizes);
		spinnerArrayAdapterSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//for color
		String []colors = getResources().getStringArray(R.array.entries_color);
		// getValue stores the selected color index, not its text, and toString maps it back
		// through the same entries_color array.
		ArrayAdapter<String> spinnerArrayAdapterColor = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, colors);
		spinnerArrayAdapterColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mSpinnerItem.setAdapter(spinnerArrayAdapterItem);
		mSpinnerSize.setAdapter(spinnerArrayAdapterSize);
		mSpinnerColor.setAdapter(spinnerArrayAdapterColor);
		// These are defaults; setValue overrides them later, including in its fallback.
		mSpinnerItem.setSelection(0);
		mSpinnerSize.setSelection(0);
		mSpinnerColor.setSelection(0);
		
		setKey(key);
		setValue(value);
		addView(v);
	}
	
	public SetScreenPosCtrl(Context context, String key, String value) {
		super(context);
		initCtrl(context, key, value);
	}
	
	/**
	 * Parses value as a long and spreads its fields over the controls; for example, 34210567 gives
	 * position 7 (cell (2,2) in blue), item 3, size 10 and color 2. Any exception lands in the
	 * fallback of cell (1,1) with all spinners at 0. That includes a non-numeric or null string,
	 * or a low byte above 25 that runs past mBtnArray.
	 */
	private void setValue(String value)
	{
		try
		{
			long iValue = Long.parseLong(value);
			mTextViewPosValue.setText("" + (iValue & 0xff));
			// A zero position is shown by ticking the checkbox, whose listener blanks the grid and
			// keeps the text at 0.
			if((iValue & 0xff) == 0)
			{
				//check at check box
				mCheckBoxSetTo0.setChecked(true);
			}
			else
			{
				mBtnArray[(int) ((iValue & 0xff) - 1)].setTextColor(Color.BLUE);
			}
			mSpinnerItem.setSelection((int) ((iValue & 0x0000ff00) >> 8));
			mSpinnerSize.setSelection((int) ((iValue & 0x00ff0000) >> 16));
			mSpinnerColor.setSelection((int) ((iValue & 0xff000000) >> 24));
		}
		catch(Exception ex)
		{
			mTextViewPosValue.setText("1");
			mBtnArray[0].setTextColor(Color.BLUE);
			mSpinnerItem.setSelection(0);
			mSpinnerSize.setSelection(0);
			mSpinnerColor.setSelection(0);
		}
	}
	
	/**
	 * Sums the position and each visible spinner's index shifted into its byte; for key
	 * scrpos4_num with cell (2,2), item 3, size 10 and color 2, this is 7 + 768 + 655360 +
	 * 33554432 = 34210567. isShown is false unless the view and all its ancestors are visible, so
	 * a hidden field adds nothing.
	 */
	public String getValue()
	{
		long retVal = 0;
		retVal +=  (Long.parseLong(mTextViewPosValue.getText().toString()));
		if(mTextViewItem.isShown())
		{
			retVal += (mSpinnerItem.getSelectedItemPosition() << 8);
		}
		if(mTextViewSize.isShown())
		{
			retVal += (mSpinnerSize.getSelectedItemPosition() << 16);
		}
		if(mTextViewColor.isShown())
		{
			// Casts to long before shifting so that a color index of 128 or more does not land in
			// the int sign bit.
			retVal += (long)mSpinnerColor.getSelectedItemPosition() << 24;
		}
		return Long.toString(retVal);
	}
	
	/**
	 * Infers the key from which labels are shown, testing the widest layout first; it mirrors
	 * setKey and gives scrpos1_num when none are visible.
	 */
	public String getKey()
	{
		if(mTextViewColor.isShown())
			return "scrpos4_num";
		if(mTextViewSize.isShown())
			return "scrpos3_num";
		if(mTextViewItem.isShown())
			return "scrpos2_num";
		return "scrpos1_num";
	}
	
	/**
	 * Hides the fields a key lacks, matching case-insensitively. scrpos1_num hides all three,
	 * scrpos2_num keeps item, scrpos3_num keeps item and size, and scrpos4_num or any other key
	 * leaves the layout as inflated.
	 */
	public void setKey(String key)
	{
		if("scrpos1_num".equalsIgnoreCase(key))
		{
			mTextViewItem.setVisibility(View.GONE);
			mSpinnerItem.setVisibility(View.GONE);
			mTextViewSize.setVisibility(View.GONE);
			mSpinnerSize.setVisibility(View.GONE);
			mTextViewColor.setVisibility(View.GONE);
			mSpinnerColor.setVisibility(View.GONE);			
		}
		else if("scrpos2_num".equalsIgnoreCase(key))
		{
			mTextViewSize.setVisibility(View.GONE);
			mSpinnerSize.setVisibility(View.GONE);
			mTextViewColor.setVisibility(View.GONE);
			mSpinnerColor.setVisibility(View.GONE);		
		}
		else if("scrpos3_num".equalsIgnoreCase(key))
		{
			mTextViewColor.setVisibility(View.GONE);
			mSpinnerColor.setVisibility(View.GONE);
		}
		else if("scrpos4_num".equalsIgnoreCase(key))
		{
			
		}
	}
	
	/**
	 * For key scrpos3_num and value 656135, this builds [position:(2,2)],[item:3],[size:10], with
	 * the words taken from string resources. A low byte outside 1 to 25 prints position 0, and
	 * each later field is added only for keys that carry it.
	 */
	public static String toString(String key, String value, Context context)
	{
		String retString = "";
		if((0 < (Long.parseLong(value) & 0xff)) && ((Long.parseLong(value) & 0xff) <= 25))
		{
			retString += ("[" + context.getResources().getString(R.string.position) + ":" + mBtnTexts[(int) ((Long.parseLong(value) & 0xff) - 1)] + "]");
		}
		else
		{
			retString += ("[" + context.getResources().getString(R.string.position) + ":0]");
		}
		if(key.equalsIgnoreCase("scrpos2_num") || key.equalsIgnoreCase("scrpos3_num") || key.equalsIgnoreCase("scrpos4_num"))
		{
			retString += (",[" + context.getResources().getString(R.string.item) + ":" + ((int) ((Long.parseLong(value) & 0x0000ff00) >> 8)) + "]");
		}
		if(key.equalsIgnoreCase("scrpos3_num") || key.equalsIgnoreCase("scrpos4_num"))
		{
			retString += (",[" + context.getResources().getString(R.string.size) + ":" + (((int) (Long.parseLong(value) & 0x00ff0000) >> 16)) + "]");
		}
		if(key.equalsIgnoreCase("scrpos4_num"))
		{
			// The color name comes from entries_color at the stored index, the same list the
			// spinner shows.
			retString += (",[" + context.getResources().getString(R.string.color) + ":" + 
					context.getResources().getStringArray(R.array.entries_color)[(int) ((Long.parseLong(value) & 0xff000000) >> 24)] + "]");
		}
		return retString;
	}
	/**
	 * Highlights the pressed grid button in blue, blackens the rest and writes its index plus one
	 * as the position. Unchecking the zero box first fires its listener, which selects (1,1); the
	 * loop then overrides that with the pressed cell.
	 */
	@Override
	public void onClick(View arg0) {
		if(arg0 instanceof Button)
		{
			if(mCheckBoxSetTo0.isChecked())
				mCheckBoxSetTo0.setChecked(false);
			for(int index = 0; index < mBtnArray.length; index ++)
			{
				if(arg0.getId() == mBtnArray[index].getId())
				{
					mBtnArray[index].setTextColor(Color.BLUE);
					mTextViewPosValue.setText("" + (index + 1));
				}
				else
				{
					mBtnArray[index].setTextColor(Color.BLACK);
				}
			}
		}
	}
}
