/*
 * Wraps an auto-complete field for entering a variable name. It offers names from
 * TSKCommon.getVarList and checks a name with TSKCommon.checkName before it is used.
 */
package com.prinotra.mtask;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.prinotra.mtask.customview.CustomAutoCompleteTextView;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class SetVariableCtrl extends LinearLayout {
	
	private CustomAutoCompleteTextView mVar;

	private void initCtrl(Context context, String varName) {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.set_variable_ctrl, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mVar = (CustomAutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView1);
		
		// Suggestions come from the variable list as it stands when the control is built.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_dropdown_item_1line, TSKCommon.getVarList());
		setVar(varName);
		mVar.setAdapter(adapter);
		mVar.setThreshold(0);
		addView(v);
	}
	
	/**
	 * A null or empty name leaves the field as inflated.
	 */
	private void setVar(String varName) {
		if(varName != null && varName.length() > 0)
			mVar.setText(varName);
	}

	public String getVar() {
		return mVar.getText().toString();
	}
	
	public SetVariableCtrl(Context context, String varName) {
		super(context);
		initCtrl(context, varName);
	}
	
	/**
	 * Returns false and shows an incorrect-name alert, which a touch outside dismisses, when
	 * checkName rejects the text; returns true otherwise.
	 */
	public boolean nameCheck() {
		if(TSKCommon.checkName(getVar()) == false)
		{
			AlertDialog alert = new AlertDialog.Builder(getContext()).create();
			alert.setCanceledOnTouchOutside(true);
			alert.setMessage(getContext().getString(R.string.incorrectName));
			alert.show();
			return false;
		}
		return true;
	}
}
