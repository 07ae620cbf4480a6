/*
 * Edits one parameter token in a small window with an auto-complete field. The "paramtoken" extra
 * holds a kind and a current value; the kind picks the suggestion list of variables, labels or
 * functions from TSKCommon. OK checks the text with TSKCommon.checkName and returns "kind:value"
 * in "paramtoken" with RESULT_OK; Cancel, an unknown kind, or any exception while reading the
 * extras finishes without setting a result.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinotra.mtask.customview.CustomAutoCompleteTextView;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class UIComboBoxActivity extends Activity implements View.OnClickListener {

	private CustomAutoCompleteTextView mComboBox;
	private Button mBtnOk;
	private Button mBtnCancel;
	private String[] paramToken;
	private String[] refParamToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ArrayAdapter<String> adapter;
        String[] autoList = null;
        String selected = null;
        
		super.onCreate(savedInstanceState);
		try {
	        paramToken = getIntent().getStringArrayExtra("paramtoken");
	        refParamToken = getIntent().getStringArrayExtra("refparamtoken");
	        // Index 0 is the token kind and index 1 its current value; an absent or shorter array
	        // throws and is caught below.
	        if("param_var".equals(paramToken[0])) {
	        	// "?" means no name yet, so the default name is used, which is later shown as a
	        	// hint.
	        	if("?".equals(paramToken[1])) {
	        		selected = getString(R.string.default_name);
	        	} else {
	        		selected = paramToken[1];
	        	}
	        	autoList = TSKCommon.getVarList();
	        } else if ("laddr_dest".equals(paramToken[0])) {
	        	selected = paramToken[1];
	        	autoList = TSKCommon.getLabelList();
	        } else if ("faddr_dest".equals(paramToken[0])) {
	        	selected = paramToken[1];
	        	autoList = TSKCommon.getFunctionList();
	        } else {
	        	finish();
	            return;	        	
	        }
        } catch (Exception e) {
        	finish();
            return;
        }
        
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
        View view = li.inflate(R.layout.ui_combo_box, null);
        view.setLayoutParams(new LinearLayout.LayoutParams (
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));                

        mComboBox = (CustomAutoCompleteTextView)view.findViewById(R.id.autoCompleteTextView1);        
        if(selected != null) {
        	// The default name or comment becomes a hint so the field starts empty; any other
        	// value is filled in as editable text.
        	if(getString(R.string.default_name).equals(selected) || getString(R.string.default_comment).equals(selected)) {
        		mComboBox.setHint(selected);
        	} else {
        		mComboBox.setText(selected);
        	}
        }
        mBtnOk = (Button)view.findViewById(R.id.btn1);
        mBtnOk.setOnClickListener(this);
        mBtnCancel = (Button)view.findViewById(R.id.btn2);
        mBtnCancel.setOnClickListener(this);        
                        
        setContentView(view);

        adapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line, autoList);
        mComboBox.setAdapter(adapter);
        mComboBox.setThreshold(0);
        
        // Applied after setContentView so the window spans the screen width and is only as tall as
        // its content.
        getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View arg0) {
		if(mBtnOk.getId() == arg0.getId()) {
			String value = mComboBox.getText().toString();
			// A name that fails the check shows a dialog and returns, leaving the screen open for
			// another try.
			if(!TSKCommon.checkName(value)) {
				final AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setCanceledOnTouchOutside(true);
				alert.setMessage(getApplicationContext().getString(R.string.incorrectName));
				alert.show();
		        return;	  
			}
			// An empty field keeps the token's old value; for kind "param_var" and text "count"
			// the result is "param_var:count".
			if(value != null && value.length() > 0)
				paramToken[1] = value;
			Intent intent = new Intent();
			intent.putExtra("paramtoken", paramToken[0] + ":" + paramToken[1]);
			setResult(RESULT_OK, intent);
			Toast.makeText(getApplicationContext(), value + "", Toast.LENGTH_SHORT).show(); 
		} 
		// Reached by both buttons; after Cancel no result was set, so the caller gets
		// RESULT_CANCELED.
		finish();
		
	}

}
