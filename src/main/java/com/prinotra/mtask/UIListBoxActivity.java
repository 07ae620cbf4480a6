/*
 * Shows a single-choice operator list for one expression token and returns the pick to the caller.
 * The "paramtoken" extra gives the token kind ("aop", "lop" or "rop") and its current operator.
 * onCreate picks the matching row of items and preselects that operator, and onClick sends back
 * "kind:operator". Dismissing the dialog finishes the activity.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.Arrays;

public class UIListBoxActivity extends Activity implements DialogInterface.OnClickListener {

	/**
	 * Rows 0 and 1 serve "aop" (row 1 adds "%"), row 2 serves "lop" and row 3 serves "rop".
	 * onClick indexes the same row that was shown, so pos lines up with these entries.
	 */
	private final String[][] items = {{"+", "-", "*", "/", "&", "|"},
								{"+", "-", "*", "/", "%", "&", "|"},
								 {"==", "!=", ">", "<", ">=", "<="},
								 {"then", "&&", "||"}};

	int mParamType = 0;
	int mParamPos = -1;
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

			if ("aop".equals(paramToken[0])) {
				// A cm_version of "1.0" selects row 0, and any other value selects row 1.
				mParamType = TSKCommon.cm_version.equals("1.0") ? 0 : 1;
				// An operator that is not in the row gives -1, so nothing is preselected.
				mParamPos = Arrays.asList(items[mParamType]).indexOf(paramToken[1]);
			} else if ("lop".equals(paramToken[0])) {
				mParamType = 2;
				mParamPos = Arrays.asList(items[mParamType]).indexOf(paramToken[1]);
			} else if ("rop".equals(paramToken[0])) {
				mParamType = 3;
				mParamPos = Arrays.asList(items[mParamType]).indexOf(paramToken[1]);
			} else {
				finish();
				return;
			}
		}
		catch(Exception e)
		{
			// A missing extra or a too-short array lands here and closes the activity with no
			// result.
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(items[mParamType], mParamPos, this);
	    AlertDialog dialog = builder.create();
	    // A cancelled dialog also ends here, leaving no result for the caller.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface dialog) {
	            finish();
	        }
	    });
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int pos) {
		mParamPos = pos;

		try
		{
			String selectedItem = (String) ((AlertDialog)dialog).getListView().getSelectedItem();
		} catch(Exception e){}

		if (mParamPos >= 0) {
			String selectedItem = null;

			if ("aop".equals(paramToken[0])) {
				selectedItem = items[TSKCommon.cm_version.equals("1.0") ? 0 : 1][mParamPos];
			} else if ("lop".equals(paramToken[0])) {
				selectedItem = items[2][mParamPos];
			} else if ("rop".equals(paramToken[0])) {
				selectedItem = items[3][mParamPos];
			} else {
				return;
			}

			if (selectedItem != null && selectedItem.length() > 0)
				paramToken[1] = selectedItem;

			Intent intent = new Intent();
			// For example, kind "lop" with pos 4 gives "lop:>=".
			intent.putExtra("paramtoken", paramToken[0] + ":" + paramToken[1]);
			setResult(RESULT_OK, intent);

			Toast.makeText(getApplicationContext(), "" + selectedItem, Toast.LENGTH_SHORT).show();

			dialog.dismiss();
			finish();
		}
	}
}
