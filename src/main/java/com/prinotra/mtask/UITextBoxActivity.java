/*
 * Edits the text value of one token in a full-width window with OK and Cancel buttons. The
 * "paramtoken" extra supplies the token kind and its current value. OK validates the entry and
 * returns "kind:value", while Cancel closes without a result.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinotra.mtask.sourcecontrol.TSKCommon;

public class UITextBoxActivity extends Activity implements View.OnClickListener {

	private Button mBtnOk;
	private Button mBtnCancel;
	private EditText mTextBox;

	private String[] paramToken;
	private String[] refParamToken;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		try
		{
			paramToken = getIntent().getStringArrayExtra("paramtoken");
			refParamToken = getIntent().getStringArrayExtra("refparamtoken");
		}
		catch(Exception e)
		{
			finish();
			return;
		}

		String textValue = paramToken[1];

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View topLayout = inflater.inflate(R.layout.ui_text_box, null);
        topLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
		
		mTextBox = (EditText)topLayout.findViewById(R.id.editText1);
		// A value equal to the default name or default comment string is shown only as a hint. The
		// field then starts empty and the user does not have to delete the placeholder.
		if (textValue != null) {
			if (getString(R.string.default_name).equals(textValue) ||
				getString(R.string.default_comment).equals(textValue)) {
				mTextBox.setHint(textValue);
			} else {
				mTextBox.setText(textValue);
			}
		}
		
		mBtnOk = (Button)topLayout.findViewById(R.id.btn1);
		mBtnOk.setOnClickListener(this);
		mBtnCancel = (Button)topLayout.findViewById(R.id.btn2);
		mBtnCancel.setOnClickListener(this);

		setContentView(topLayout);
		// This runs after setContentView so the window spans the full width and takes only the
		// height of its content.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View arg0) {
		if(mBtnOk.getId() == arg0.getId()) {

			String value = mTextBox.getText().toString();
			// Every kind other than "param_text" must pass TSKCommon.checkName. On failure an
			// alert is shown and the window stays open for correction.
			if(!paramToken[0].equals("param_text")) {
				if(!TSKCommon.checkName(value)) {
					AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.setMessage(getApplicationContext().getString(R.string.incorrectName));
					dialog.show();
					return;
				}
			}

			// An empty entry falls back to the default comment string, so an empty field returns
			// the kind, a colon and that string.
			if(value == null || value.length() < 1)
				paramToken[1] = getString(R.string.default_comment);
			else
				paramToken[1] = value;

			Intent intent = new Intent();
			intent.putExtra("paramtoken", paramToken[0] + ":" + paramToken[1]);
			setResult(RESULT_OK, intent);

			Toast.makeText(getApplicationContext(), "" + value, Toast.LENGTH_SHORT).show();
		}

		// Cancel also reaches this line without setting a result, so the caller receives a
		// cancelled result.
		finish();
	}

}
