/*
 * A form for a custom target given by an id, an address and a width of byte, word or double word.
 * Both text fields suggest entries from TSKCommon's variable list. For id 200 the id field is
 * locked. With cm_version 1.0 the double-word option is hidden, and for id 200 every width choice
 * is disabled. getAddrType maps the radio buttons back to b, w or dw. valueCheck tests both fields
 * and shows an alert for the first one that is neither a number nor an accepted name.
 */
package com.prinotra.mtask;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.prinotra.mtask.customview.CustomAutoCompleteTextView;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class SetCustomCtrl extends LinearLayout {
	private CustomAutoCompleteTextView mId;
	private CustomAutoCompleteTextView mAddress;
	
	private RadioButton mRadioByte;
	private RadioButton mRadioWord;
	private RadioButton mRadioDWord;
	
	public SetCustomCtrl(Context context, String addrType, String id, String address) {
		super(context);
		initCtrl(context, addrType, id, address);
	}
	
	private void initCtrl(Context context, String addrType, String id, String address) {
		
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_custom_ctrl, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        this.mId = (CustomAutoCompleteTextView)view.findViewById(R.id.autoCompleteTextView1);
        this.mAddress = (CustomAutoCompleteTextView)view.findViewById(R.id.autoCompleteTextView2);
        
        mRadioByte = (RadioButton)view.findViewById(R.id.radioByte);
        mRadioWord = (RadioButton)view.findViewById(R.id.radioWord);
        mRadioDWord = (RadioButton)view.findViewById(R.id.radioDWord);
        
        
        String[] vars = TSKCommon.getVarList();

        
        // One adapter feeds both autocomplete fields.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_dropdown_item_1line, vars);
        // 200 is the device control variable, it cannot be changed
        if ("200".equals(id)) {
        	this.mId.setEnabled(false);
        	// in case of CM1.0, we do not know length of address, 
        	// so disable this select box
        	if ("1.0".equals(TSKCommon.cm_version)) {
        		mRadioByte.setEnabled(false);
        		mRadioWord.setEnabled(false);
        		mRadioDWord.setEnabled(false);
        	}
        }

        
        // The initial text is set before the adapter is attached.
        setID(id);        
        this.mId.setAdapter(adapter);
        this.mId.setThreshold(0);
        
        setAddress(address);
        this.mAddress.setAdapter(adapter);
        this.mAddress.setThreshold(0);
        
        // With cm_version 1.0 only byte and word stay visible, which matches setAddrType's
        // fallback to word in that case.
        if ("1.0".equals(TSKCommon.cm_version)) {
        	mRadioDWord.setVisibility(View.GONE);
        }
        
        setAddrType(addrType);
        
        addView(view);
	}
	
	/**
	 * A null or empty id leaves the field as inflated.
	 */
	private void setID(String id) {
		if (id != null && id.length() > 0) {
			this.mId.setText(id);
		}
	}

	public String getID() {
		return this.mId.getText().toString();
	}
	
	private void setAddress(String address) {
		if (address != null && address.length() > 0) {
			this.mAddress.setText(address);
		}
	}
	
	public String getAddress() {
		return this.mAddress.getText().toString();
	}

	private void setAddrType(String addrType) {
		// Any other value, including null, falls back to the widest width the version shows: word
		// for 1.0, double word otherwise.
		if ("b".equals(addrType)) {
			this.mRadioByte.setChecked(true);
		} else if("w".equals(addrType)) {
			this.mRadioWord.setChecked(true);
		} else {
			if ("1.0".equals(TSKCommon.cm_version)) {
				mRadioWord.setChecked(true);
			} else {
				mRadioDWord.setChecked(true);
			}
		}
		
	}
	
	public String getAddrType() {

		// Double word is returned whenever neither of the other two is checked, so the result is
		// always b, w or dw.
		return this.mRadioByte.isChecked() ? "b" : (this.mRadioWord.isChecked() ? "w" : "dw");
	}
	
	public boolean valueCheck() {
		// A field is rejected only when it fails both tests, so either a number or an accepted
		// name passes; the id is checked first and the method stops at the first failure.
		if (TSKCommon.isNumber(this.mId.getText().toString()) == false
				&& TSKCommon.checkName(this.mId.getText().toString()) == false) {
			
			// The alert has no buttons and closes on a touch outside it.
			AlertDialog dialog = new AlertDialog.Builder(this.getContext()).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setMessage(getContext().getString(R.string.incorrectName));
			dialog.show();
			
			return false;
		}
		
		if (TSKCommon.isNumber(this.mAddress.getText().toString()) == false 
				&& TSKCommon.checkName(this.mAddress.getText().toString()) == false) {
			
			AlertDialog dialog = new AlertDialog.Builder(this.getContext()).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setMessage(getContext().getString(R.string.incorrectName));
			dialog.show();
			
			return false;
		}
		return true;
	}
	
}
