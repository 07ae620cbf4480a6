/*
 * Opens the picker screen that fits a parameter token's type and lets the calling activity receive
 * its result. A token has the form type:value. The type chooses the screen and the request code.
 * The split token and an optional split reference token are sent to that screen as string-array
 * extras. Nothing starts when the token is null or its type is not handled here.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.Intent;

public class ParamSelect {
	
	/**
	 * Request codes the caller sees in onActivityResult, one for each picker screen.
	 */
	public static final int REQ_UI_SET_PARAM = 1001;
	public static final int REQ_UI_COMBO_BOX = 1002;
	public static final int REQ_UI_TEXT_BOX = 1003;
	public static final int REQ_UI_LIST_BOX = 1004;
	
	public static final String PARAM_TOKEN = "paramtoken";
	public static final String REF_PARAM_TOKEN = "refparamtoken";

	ParamSelect(Activity activity, String paramToken, String refParamToken) {		
		if(paramToken != null) {
			// A limit of -1 keeps trailing empty parts, so a value that ends in ':' keeps its
			// final empty segment.
			String[] token = paramToken.split(":", -1);
			
			// Text values may contain ':', so rejoin everything after the type
			if("param_text".equals(token[0]) && token.length > 2) {
				for(int j = 2; j < token.length; j++) {
					token[1] += ":" + token[j];
				}
				// After the rejoin only the first two elements are kept. For example,
				// param_text:a:b splits into three parts and ends as [param_text, a:b].
				String[] tempToken = new String[token.length];
				System.arraycopy(token, 0, tempToken, 0, tempToken.length);
				
				token = new String[2];
				System.arraycopy(tempToken, 0, token, 0, token.length);			
			}
			
			String[] refToken = null;
			
			// No limit is given here, so trailing empty parts of the reference are dropped.
			if(refParamToken != null)
				refToken = refParamToken.split(":");
	
			if("param_src".equals(token[0]) || "param_dest".equals(token[0])) {
				Intent setParamIntent = new Intent(activity.getApplicationContext(), UISetParamActivity.class);
				setTokens(token, refToken, setParamIntent);
				activity.startActivityForResult(setParamIntent, REQ_UI_SET_PARAM);
			}
			else if("param_var".equals(token[0]) || "laddr_dest".equals(token[0]) || "faddr_dest".equals(token[0])) {
				Intent frameIntent = new Intent(activity.getApplicationContext(), UIComboBoxActivity.class);
				setTokens(token, refToken, frameIntent);
				activity.startActivityForResult(frameIntent, REQ_UI_COMBO_BOX);
			}
			else if("param_text".equals(token[0]) || "laddr_src".equals(token[0]) || "faddr_src".equals(token[0])) {
				Intent frameIntent = new Intent(activity.getApplicationContext(), UITextBoxActivity.class);
				setTokens(token, refToken, frameIntent);
				activity.startActivityForResult(frameIntent, REQ_UI_TEXT_BOX);				
			}
			else if("aop".equals(token[0]) || "lop".equals(token[0]) || "rop".equals(token[0])) {
				Intent listIntent = new Intent(activity.getApplicationContext(), UIListBoxActivity.class);
				setTokens(token, refToken, listIntent);
				activity.startActivityForResult(listIntent, REQ_UI_LIST_BOX);	
			}
		}
	}
	
	/**
	 * Both arrays go in as String[] extras, and a null reference is stored as a null extra.
	 */
	private void setTokens(String[] token, String[] refToken, Intent intent) {
		intent.putExtra(PARAM_TOKEN, token);
		intent.putExtra(REF_PARAM_TOKEN, refToken);
	}

}
