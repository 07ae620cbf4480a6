/*
 * Edits a seven-bit selection as seven checkboxes and keeps its decimal value in a text view. The
 * constructor inflates the layout, wires every checkbox to onCheckedChanged and then applies the
 * initial string through setValue. From then on each toggle rewrites the text as the sum of the
 * checked bits, and getValue reads that text back. The static toString turns such a value into a
 * label of selected numbers without needing an instance.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SetIRArrayNumCtrl extends LinearLayout implements CompoundButton.OnCheckedChangeListener{

	private TextView mTextView;
	private CheckBox mCheckBox1;
	private CheckBox mCheckBox2;
	private CheckBox mCheckBox3;
	private CheckBox mCheckBox4;
	private CheckBox mCheckBox5;
	private CheckBox mCheckBox6;
	private CheckBox mCheckBox7;
	
	public SetIRArrayNumCtrl(Context context, String value) 
	{
		super(context);
		
		initCtrl(context, value);
	}
	
	private void initCtrl(Context context, String value)
	{
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		LayoutInflater layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params set on the next lines decide how it sits
		// once it is added as the only child at the end of initCtrl.
		View v = layoutInflator.inflate(R.layout.set_irarraynum_ctrl, null);
		
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		v.setLayoutParams(params);
		
		mCheckBox1 = (CheckBox)v.findViewById(R.id.checkBox1);
		mCheckBox2 = (CheckBox)v.findViewById(R.id.checkBox2);
		mCheckBox3 = (CheckBox)v.findViewById(R.id.checkBox3);
		mCheckBox4 = (CheckBox)v.findViewById(R.id.checkBox4);
		mCheckBox5 = (CheckBox)v.findViewById(R.id.checkBox5);
		mCheckBox6 = (CheckBox)v.findViewById(R.id.checkBox6);
		mCheckBox7 = (CheckBox)v.findViewById(R.id.checkBox7);
		mTextView = (TextView)v.findViewById(R.id.textView1);
		
		mCheckBox1.setOnCheckedChangeListener(this);
		mCheckBox2.setOnCheckedChangeListener(this);
		mCheckBox3.setOnCheckedChangeListener(this);
		mCheckBox4.setOnCheckedChangeListener(this);
		mCheckBox5.setOnCheckedChangeListener(this);
		mCheckBox6.setOnCheckedChangeListener(this);
		mCheckBox7.setOnCheckedChangeListener(this);
		
		// Listeners are attached above before this call, so the setChecked calls in setValue
		// already fire onCheckedChanged.
		setValue(value);
		addView(v);
	}
	
	private void setValue(String value)
	{
		// An empty string leaves the boxes and text as the layout defines them, while a
		// non-numeric string falls through with 0 and clears every box.
		if(value.length()==0)
			return;
		
		int KeyValue = 0;
		
		try{
			KeyValue = Integer.parseInt(value);
		}
		catch (Exception e){
		}
		
		// Keeps only the low seven bits, one per box: for example "133" becomes 133 & 127 = 5,
		// which checks boxes 1 and 3.
		KeyValue = KeyValue & 0x007F;
		
		// All boxes are cleared first so that bits that are off in the new value uncheck boxes
		// left from an earlier state.
		mCheckBox1.setChecked(false);
		mCheckBox2.setChecked(false);
		mCheckBox3.setChecked(false);
		mCheckBox4.setChecked(false);
		mCheckBox5.setChecked(false);
		mCheckBox6.setChecked(false);
		mCheckBox7.setChecked(false);
		
		if((KeyValue & 0x0001) == 0x0001)
			mCheckBox1.setChecked(true);
		
		if((KeyValue & 0x0002) == 0x0002)
			mCheckBox2.setChecked(true);
		
		if((KeyValue & 0x0004) == 0x0004)
			mCheckBox3.setChecked(true);
		
		if((KeyValue & 0x0008) == 0x0008)
			mCheckBox4.setChecked(true);
		
		if((KeyValue & 0x0010) == 0x0010)
			mCheckBox5.setChecked(true);
		
		if((KeyValue & 0x0020) == 0x0020)
			mCheckBox6.setChecked(true);
		
		if((KeyValue & 0x0040) == 0x0040)
			mCheckBox7.setChecked(true);
		
		// This runs after all setChecked calls so the masked input wins over the text written by
		// the listener.
		mTextView.setText(Integer.toString(KeyValue));
	}
	
	public String getValue()
	{
		// Returns whatever text setValue or the last toggle wrote, which is already a decimal
		// string.
		return (String)mTextView.getText();
	}
	
	public static String toString(String value)
	{
		// Only the seven low bits are tested, so higher bits are ignored; for example "5" yields
		// "1+3" and "0" yields "--".
		int KeyValue = Integer.parseInt(value);
		
		ArrayList<String> mKeyList = new ArrayList<String>();
		
		if((KeyValue & 0x0001) == 0x0001)
			mKeyList.add("1");
		
		if((KeyValue & 0x0002) == 0x0002)
			mKeyList.add("2");
		
		if((KeyValue & 0x0004) == 0x0004)
			mKeyList.add("3");
		
		if((KeyValue & 0x0008) == 0x0008)
			mKeyList.add("4");
		
		if((KeyValue & 0x0010) == 0x0010)
			mKeyList.add("5");
		
		if((KeyValue & 0x0020) == 0x0020)
			mKeyList.add("6");
		
		if((KeyValue & 0x0040) == 0x0040)
			mKeyList.add("7");
		
		String str = "";
		
		// Selected sensor numbers joined with "+", or "--" when none is set
		if(mKeyList.size() == 0)
			str += "--";
		else
		{
			for(int i=0;i<mKeyList.size();i++)
			{
				if(i>0)
					str += "+";
				
				str += mKeyList.get(i);
			}
		}
		
		return str;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Rebuilds the sum from every box instead of adjusting by the changed one, so the result
		// does not depend on which box fired; boxes 2 and 7 checked give 2 + 64 = 66.
		int KeyValue = 0;
		
		if(mCheckBox1.isChecked())
			KeyValue += 1;
		
		if(mCheckBox2.isChecked())
			KeyValue += 2;
		
		if(mCheckBox3.isChecked())
			KeyValue += 4;
		
		if(mCheckBox4.isChecked())
			KeyValue += 8;
		
		if(mCheckBox5.isChecked())
			KeyValue += 16;
		
		if(mCheckBox6.isChecked())
			KeyValue += 32;
		
		if(mCheckBox7.isChecked())
			KeyValue += 64;
		
		mTextView.setText(Integer.toString(KeyValue));
	}
}
