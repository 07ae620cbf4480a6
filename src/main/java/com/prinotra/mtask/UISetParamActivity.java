/*
 * An Android screen where the user picks one parameter for a task block and edits its value. The
 * groups and items come from the CM XML document and appear in an expandable list, with an editor
 * panel for the chosen item. The incoming "paramtoken" array supplies the mode, the key and
 * key-specific fields. onCreate builds the adapter, which also sets mReadOnly, and selects the
 * item named by the token's key; getSubView then fills the panel with the editor for
 * mSelectedNodeKey. A child click changes that key and rebuilds the panel. OK runs getResult,
 * which reads the editor back into a new token and returns it joined with ":".
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.mtask.sourcecontrol.HWProperty;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as its own listener: child clicks in the list pick the parameter kind, and the OK and
 * Cancel buttons end the screen.
 */
public class UISetParamActivity extends Activity implements ExpandableListView.OnChildClickListener, View.OnClickListener {
	
	/**
	 * The token being edited. getResult replaces it with a fresh array sized for the selected
	 * editor, so after OK or a state save it holds only that editor's fields plus the mode in slot
	 * 0.
	 */
	private String[] mParamToken;
	/**
	 * Token of a related parameter, or null when the intent has none. Its slot 1 decides which
	 * constants the adapter lists and which position editor is used.
	 */
	private String[] mRefParamToken;
	private ExpandableListView mMainView;
	/**
	 * Panel that holds at most one editor, at child index 0. getResult casts that child to the
	 * type matching mSelectedNodeKey, so the panel and the key must change together.
	 */
	private LinearLayout mSubView;
	private UISetParamAdapter mAdapter;
	/**
	 * Key of the highlighted list item. It is written by the adapter's setSelectedNodeKey, by
	 * onChildClick and by getSubView, and it is read by getChildView for highlighting and by
	 * getResult to pick the editor type.
	 */
	private String mSelectedNodeKey;
	private Button mBtnOk;
	/**
	 * Set by the adapter constructor: true for "param_src" and false for "param_dest". It filters
	 * groups by their rw attribute and is passed to the CM, motion, DXL, smart and aux editors.
	 */
	private boolean mReadOnly;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		String[] s = null;
		
		try {
			// Yields null when the extra is absent; any exception from the intent is swallowed and
			// also leaves s null.
			s = getIntent().getStringArrayExtra("paramtoken");
		} catch (Exception e) {
		}
		// An absent token becomes six empty slots, so later index reads and equals calls in this
		// class stay in bounds. Slot 0 picks the mode: "param_dest" is editable and "param_src" is read-only.
		// Slot 1 is the parameter key, and slots 2 and up hold key-specific fields.
		if ( s == null ) s = new String[] {"", "", "", "", "", ""};
		mParamToken = s;
		
		s = null;
		try {
			// No default is substituted here, so every later use of mRefParamToken must allow for
			// null.
			s = getIntent().getStringArrayExtra("refparamtoken");
		} catch (Exception e) {
		}
		mRefParamToken = s;
		
		setContentView(R.layout.ui_set_param);
		
		final LinearLayout root = (LinearLayout) findViewById(R.id.root);
		final ViewTreeObserver vto = root.getViewTreeObserver();
		// Runs once after the first layout pass, then removes itself. It sets the root height to
		// the display height minus four times the stored status bar height, for example 1280 -
		// 4*50 = 1080. With no stored value the default is 0, so the full display height is used.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
			@Override  
			public void onGlobalLayout() 
			{
				int h = getWindowManager().getDefaultDisplay().getHeight();
				int sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(SourceActivity.STATUSBAR_HEIGHT_PREF, 0);  
				root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h-sh*4));  
				ViewTreeObserver obs = root.getViewTreeObserver();  
				obs.removeGlobalOnLayoutListener(this);  
			}  
		});
		
		// Building the adapter also sets mReadOnly, which getSubView passes to editors, so this
		// must happen before getSubView below.
		mAdapter = new UISetParamAdapter(mParamToken[0], mRefParamToken );
		
		mMainView = (ExpandableListView) findViewById(R.id.mainView);
		mMainView.setAdapter(mAdapter);
		mMainView.setOnChildClickListener(this);
		// Runs after setAdapter so the groups exist.
		expandAllGroups();
		
		// setSelectedNodeKey stores the token's key in mSelectedNodeKey, or the first listed key
		// if the list lacks it. setSelectedNodePos computes that item's flat row index so the list
		// can scroll it to the top.
		mAdapter.setSelectedNodeKey(mParamToken[1]);
		mAdapter.setSelectedNodePos(mParamToken[1]);
        mMainView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);

		mBtnOk = (Button) findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		// Uses the key the adapter just chose, which can differ from mParamToken[1].
		getSubView(mSelectedNodeKey);
		
		// customize list line color and background
		mMainView.setChildDivider(new ColorDrawable(0xffe0e0e0));
		mMainView.setBackgroundColor(0xffeeeeee);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// getResult first copies the editor's current values into mParamToken, so the saved token
		// matches the panel. When the variable or custom check fails, getResult returns early and
		// the previous token is saved.
		super.onSaveInstanceState(outState);
		
		getResult();
		
		outState.putStringArray("PARAM_TOKEN", mParamToken);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate, so the panel built from the intent's token is replaced by one built
		// from the saved token.
		mParamToken = savedInstanceState.getStringArray("PARAM_TOKEN");
		mAdapter.setSelectedNodeKey(mParamToken[1]);
		mAdapter.setSelectedNodePos(mParamToken[1]);
        mMainView.setSelectionFromTop(mAdapter.getSelectedNodePos(), 0);
        getSubView(mSelectedNodeKey);
	}

	/**
	 * Before any group is expanded, the list's count equals the number of groups, so the loop
	 * expands each group once, from last to first.
	 */
	private void expandAllGroups() {
		int i,count = mMainView.getCount();
		for (i=count-1; i>=0; i--) {
			mMainView.expandGroup(i);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// notifyDataSetChanged makes getChildView repaint the highlight for the new key. Returning
		// true marks the click as handled.
		mSelectedNodeKey = (String) mAdapter.getChildKey(groupPosition, childPosition);
		mAdapter.notifyDataSetChanged();
		getSubView(mSelectedNodeKey);
		return true;
	}

	/**
	 * Works in two phases. First it decodes mParamToken by its own key (slot 1) into id, itemidx,
	 * address and addrtype. Then it builds the editor chosen by the argument key, which differs
	 * from the token's key whenever the user picked another item, so the decoded values carry over
	 * where they fit. Any exception shows the err_unknown toast and leaves the panel empty.
	 */
	private void getSubView(String key) {
		try {			
			mSubView = (LinearLayout) findViewById(R.id.subView);
			mSubView.removeAllViews();
			// Re-enabled on every rebuild, because the final else branch below disables it.
			mBtnOk.setEnabled(true);
			mSelectedNodeKey = key;
	        String id = "";
	        String itemidx = "";
	        String address = "";
	        // The default address type whenever the token supplies none.
	        String addrtype = "w";
	        
	        // The six-empty-slot default token passes this check but matches no branch, because
	        // its slot 1 is "".
	        if ( mParamToken.length >= 3 ) {
	        	if ( mParamToken[1].equals("cm") ) {
		        	id = "200";
		        	itemidx = mParamToken[2];
		        	// A cm token holds only the item index; its address is looked up in the CM XML
		        	// by matching itemidx.
		        	Node xmlMatchNode = HWProperty.getCMSingleNode("itemidx", itemidx);
		        	if (xmlMatchNode != null ) {
		        		address = xmlMatchNode.getAttributes().getNamedItem("address").getTextContent();
		        	}
		        }
		        else if ( mParamToken[1].equals("aux") ) {
		        	itemidx = mParamToken[3];
		        }
		        else if ( mParamToken[1].equals("cm_custom") ) {
		        	id = "200";
		        	addrtype = mParamToken[2];
		        	address = mParamToken[3];
		        	Node xmlMatchNode = HWProperty.getCMSingleNode("address", address);
		        	if (xmlMatchNode != null ) {
		        		itemidx = xmlMatchNode.getAttributes().getNamedItem("itemidx").getTextContent();
		        	}
		        }
		        else if ( mParamToken[1].equals("custom") || mParamToken[1].equals("rcustom") ) {
		        	addrtype = mParamToken[2];
		        	id = mParamToken[3];
		        	address = mParamToken[4];
		        }
		        else if ( mParamToken[1].equals("motion") || mParamToken[1].equals("motor") || mParamToken[1].equals("motor2") || mParamToken[1].equals("motor3") || mParamToken[1].equals("motor4") || mParamToken[1].equals("s1") || mParamToken[1].equals("ir_array") || mParamToken[1].equals("matrix") || mParamToken[1].equals("smart") ) {
		        	id = mParamToken[2];
		        	itemidx = mParamToken[3];
		        	Node xmlMatchNode = HWProperty.getDXLSingleNode(mParamToken[1], "itemidx", itemidx);
		        	if (xmlMatchNode != null ) {
		        		address = xmlMatchNode.getAttributes().getNamedItem("address").getTextContent();
		        	}
		        }
	        }
			// A null or "?" key falls back to the CM editor, and mSelectedNodeKey is forced to
			// "cm" so getResult casts the right class. If only an address is known, for example
			// from a cm_custom token, the item index is looked up from it first.
			if ( "cm".equals(key) || key == null || "?".equals(key) ) {
				mSelectedNodeKey = "cm";
	        	if ( !address.equals("") && itemidx.equals("") ) {
	        		Node xmlMatchNode = HWProperty.getCMSingleNode("address", address);
	        		if (xmlMatchNode != null ) itemidx = xmlMatchNode.getAttributes().getNamedItem("itemidx").getTextContent();
	        	}
				mSubView.addView(new SetCMCtrl(this, mReadOnly, itemidx), 0);
			}
			else if ( "motion".equals(key) ) {
	        	if ( !address.equals("") && itemidx.equals("") ) {
	        		Node xmlMatchNode = HWProperty.getCMSingleNode("address", address);
	        		if (xmlMatchNode != null ) itemidx = xmlMatchNode.getAttributes().getNamedItem("itemidx").getTextContent();
	        	}
				mSubView.addView(new SetMotionCtrl(this, mReadOnly, id, itemidx));
			}
			else if ( "motor".equals(key) || "motor2".equals(key) || "motor3".equals(key) || "motor4".equals(key) || "s1".equals(key) || "ir_array".equals(key) || "matrix".equals(key) ) {
	        	if ( !address.equals("") && itemidx.equals("") ) {
	        		Node xmlMatchNode = HWProperty.getDXLSingleNode(key, "address", address);
	        		if (xmlMatchNode != null ) itemidx = xmlMatchNode.getAttributes().getNamedItem("itemidx").getTextContent();
	        	}
				mSubView.addView(new SetDXLCtrl(this, key, mReadOnly, id, itemidx));
			}
			else if ( "smart".equals(key) ) {
	        	if ( !address.equals("") && itemidx.equals("") ) {
	        		Node xmlMatchNode = HWProperty.getDXLSingleNode(key, "address", address);
	        		if (xmlMatchNode != null ) itemidx = xmlMatchNode.getAttributes().getNamedItem("itemidx").getTextContent();
	        	}
				mSubView.addView(new SetSmartCtrl(this, key, mReadOnly, id, itemidx));
			}
			else if ( "custom".equals(key) || "rcustom".equals(key) ) {
				mSubView.addView(new SetCustomCtrl(this, addrtype, id, address));
			}
			else if ( "cm_custom".equals(key) ) {
	        	// The id is always "200" here. When only an item index is known, for example from
	        	// a cm token, the address is looked up so the custom editor can show it.
	        	if ( address.equals("") && !itemidx.equals("") ) {
	        		Node xmlMatchNode = HWProperty.getCMSingleNode("itemidx", itemidx);
	        		if (xmlMatchNode != null ) address = xmlMatchNode.getAttributes().getNamedItem("address").getTextContent();
	        	}
				mSubView.addView(new SetCustomCtrl(this, addrtype, "200", address));
			}
			else if ( "var".equals(key) ) {
				// Slot 2 of the incoming token prefills the editor whatever key the token had. The
				// same applies to each single-value editor below.
				if ( mParamToken.length >= 3 ) mSubView.addView(new SetVariableCtrl(this, mParamToken[2]));
				else mSubView.addView(new SetVariableCtrl(this, ""));
			}
			else if ( "aux".equals(key) ) {
				// Port and item index are prefilled only when the token itself is an aux token;
				// otherwise the editor starts blank.
				if ( mParamToken[1].equals("aux") ) mSubView.addView(new SetAuxCtrl(this, mReadOnly, mParamToken[2], mParamToken[3]));
				else mSubView.addView(new SetAuxCtrl(this, mReadOnly, "", ""));
			}
			else if ( "dec_num".equals(key) ) {
				if ( mParamToken.length >= 3 ) mSubView.addView(new SetDecNumCtrl(this, mParamToken[2]));
				else mSubView.addView(new SetDecNumCtrl(this, ""));
			}
			else if ( "ascii_num".equals(key) ) {
				if ( mParamToken.length >= 3 ) mSubView.addView(new SetASCIINumCtrl(this, mParamToken[2]));
				else mSubView.addView(new SetASCIINumCtrl(this, ""));
			}
			else if ( "bool_num".equals(key) ) {
				if ( mParamToken.length >= 3 ) mSubView.addView(new SetBoolNumCtrl(this, mParamToken[2]));
				else mSubView.addView(new SetBoolNumCtrl(this, ""));
			}
			else if ( "bin_num".equals(key) ) {
				if ( mParamToken.length >= 3 ) mSubView.addView(new SetBinNumCtrl(this, mParamToken[2]));
				else mSubView.addView(new SetBinNumCtrl(this, ""));
			}
			else if ( "dir_num".equals(key) ) {
				if ( mParamToken.length >= 3 ) mSubView.addView(new SetDirNumCtrl(this, mParamToken[2]));
				else mSubView.addView(new SetDirNumCtrl(this, ""));
			}
			else if ( "position_num".equals(key) ) {
				// The editor depends on the related token's slot 1: motor2 and motor4 use
				// SetPositionCtrl with true, motor3 uses SetMXPositionCtrl, and anything else,
				// including a null related token, uses SetPositionCtrl with false. getResult casts
				// accordingly.
				if ( mRefParamToken != null ) {
					if ( "motor2".equals(mRefParamToken[1]) || "motor4".equals(mRefParamToken[1]) ) {
						if ( mParamToken.length >= 3 ) mSubView.addView(new SetPositionCtrl(this, true, mParamToken[2]));
						else mSubView.addView(new SetPositionCtrl(this, true, ""));
					}
					else if ( "motor3".equals(mRefParamToken[1]) ) {
						if ( mParamToken.length >= 3 ) mSubView.addView(new SetMXPositionCtrl(this, true, mParamToken[2]));
						else mSubView.addView(new SetMXPositionCtrl(this, true, ""));
					}
					else {
						if ( mParamToken.length >= 3 ) mSubView.addView(new SetPositionCtrl(this, false, mParamToken[2]));
						else mSubView.addView(new SetPositionCtrl(this, false, ""));
					}
				}
				else {
					if ( mParamToken.length >= 3 ) mSubView.addView(new SetPositionCtrl(this, false, mParamToken[2]));
					else mSubView.addView(new SetPositionCtrl(this, false, ""));
				}
			}
			else if ( "button_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetButtonCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetButtonCtrl(this, ""));
			}
			else if ( "rc100_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetRC100Ctrl(this, mParamToken[2], false));
	        	else mSubView.addView(new SetRC100Ctrl(this, "", false));
			}
			else if ( "rc100z_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetRC100Ctrl(this, mParamToken[2], true));
	        	else mSubView.addView(new SetRC100Ctrl(this, "", true));
			}
			else if ( "port_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetPortNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetPortNumCtrl(this, ""));
			}
			else if ( "port_num2".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetPortNum2Ctrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetPortNum2Ctrl(this, ""));
			}
			else if ( "led_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetLEDNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetLEDNumCtrl(this, ""));
			}
			else if ( "channel_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetChannelNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetChannelNumCtrl(this, ""));
			}
			else if ( "timer_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetTimerNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetTimerNumCtrl(this, ""));
			}
			else if ( "hrtimer_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetHRTimerNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetHRTimerNumCtrl(this, ""));
			}
			else if ( "buzzertime_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetBuzzerTimeCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetBuzzerTimeCtrl(this, ""));
			}
			else if ( "melody_num".equals(key) ) {
				boolean compact = false;
				// The compact form of the music editors is used only when the platform string is
				// "CM-100". The scale editor below repeats the same test.
				if ( "CM-100".equals(TSKCommon.platform) ) compact = true;
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetMelodyCtrl(this, compact, mParamToken[2]));
	        	else mSubView.addView(new SetMelodyCtrl(this, compact, ""));
			}
			else if ( "scale_num".equals(key) ) {
				boolean compact = false;
				if ( "CM-100".equals(TSKCommon.platform) ) compact = true;
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetMusicScaleCtrl(this, compact, mParamToken[2]));
	        	else mSubView.addView(new SetMusicScaleCtrl(this, compact, ""));
			}
			else if ( "color_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetColorNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetColorNumCtrl(this, ""));
			}
			else if ( "powersave_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetPowerSaveCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetPowerSaveCtrl(this, ""));
			}
			else if ( "irarray_num".equals(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetIRArrayNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetIRArrayNumCtrl(this, ""));
			}
			else if("playinst_num".equals(key)){   
				if(mParamToken.length>=3) mSubView.addView(new SetMusicInstruCtrl(this,mParamToken[2])); 
				else mSubView.addView(new SetMusicInstruCtrl(this,""));  			
			}
			else if("scrpos1_num".equals(key) || "scrpos2_num".equals(key) || "scrpos3_num".equals(key) || "scrpos4_num".equals(key)){
				if(mParamToken.length>=3) mSubView.addView(new SetScreenPosCtrl(this, key, mParamToken[2]));
				else mSubView.addView(new SetScreenPosCtrl(this, key, ""));
			}
			else if ( Arrays.asList(getResources().getStringArray(R.array.const_params)).contains(key) ) {
	        	if ( mParamToken.length >= 3 ) mSubView.addView(new SetDecNumCtrl(this, mParamToken[2]));
	        	else mSubView.addView(new SetDecNumCtrl(this, ""));
			}
			else {
				// For a key with no editor, OK is disabled until another item is picked.
				mBtnOk.setEnabled(false);
			}
			
		} catch (Exception e) {
			// Catches lookup failures such as a missing XML attribute, so a bad token shows a
			// message instead of ending the activity.
			Toast.makeText(getApplicationContext(), getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the editor's values into a new mParamToken and joins its non-null slots with ":".
	 * Each branch keeps the old slot 0 through temptoken, so the mode survives. For mode
	 * "param_dest", key "dec_num" and value "5", the result is "param_dest:dec_num:5". It returns
	 * null only when the variable or custom validation fails, and in that case mParamToken is left
	 * untouched.
	 */
	public String getResult() {
		SetCMCtrl cm;
		SetCustomCtrl custom;
		SetMotionCtrl motion;
		SetSmartCtrl smart;
		SetVariableCtrl var;
		SetDXLCtrl dxl;
		SetASCIINumCtrl ascii;
		SetDecNumCtrl num;
		SetBinNumCtrl binary;
		SetBoolNumCtrl boolnum;
		SetDirNumCtrl direction;
		SetPositionCtrl position;
		SetMXPositionCtrl position2;
		SetButtonCtrl button;
		SetRC100Ctrl rc100;
		SetAuxCtrl aux;
		SetPortNumCtrl portnum;
		SetPortNum2Ctrl portnum2;
		SetLEDNumCtrl lednum;
		SetChannelNumCtrl channelnum;
		SetTimerNumCtrl timernum;
		SetHRTimerNumCtrl hrtimernum;
		SetBuzzerTimeCtrl buzzertimenum;
		SetMelodyCtrl melodynum;
		SetMusicScaleCtrl scalenum;
		SetColorNumCtrl colornum;
		SetPowerSaveCtrl powersavenum;
		SetMusicInstruCtrl musicInstru;
		SetScreenPosCtrl screenPos;
		SetIRArrayNumCtrl irarray;
		String[] temptoken;
		// const_params keys share the dec_num branch. A key with no branch below leaves
		// mParamToken as received, and that token is what gets joined.
		if ( "cm".equals(mSelectedNodeKey) ) {
			// The previous array is held so its mode slot can be copied before the field is
			// replaced.
			temptoken = mParamToken;
			mParamToken = new String[3];
			cm = (SetCMCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "cm";
			mParamToken[2] = cm.getItemIdx();
			// Shows the value just read back as brief feedback, as most branches below do.
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "motion".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[4];
			motion = (SetMotionCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "motion";
			mParamToken[2] = motion.getID();
			mParamToken[3] = motion.getItemIdx();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "motor".equals(mSelectedNodeKey) || "motor2".equals(mSelectedNodeKey) || "motor3".equals(mSelectedNodeKey) || "motor4".equals(mSelectedNodeKey) || "s1".equals(mSelectedNodeKey) || "ir_array".equals(mSelectedNodeKey) || "matrix".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[4];
			dxl = (SetDXLCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = mSelectedNodeKey;
			mParamToken[2] = dxl.getID();
			mParamToken[3] = dxl.getItemIdx();
			Toast.makeText(getApplicationContext(), mParamToken[2] + "/" + mParamToken[3], Toast.LENGTH_SHORT).show();
		}
		else if ( "smart".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[4];
			smart = (SetSmartCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = mSelectedNodeKey;
			mParamToken[2] = smart.getID();
			mParamToken[3] = smart.getItemIdx();
			Toast.makeText(getApplicationContext(), mParamToken[2] + "/" + mParamToken[3], Toast.LENGTH_SHORT).show();
		}
		else if ( "bool_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			boolnum = (SetBoolNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "bool_num";
			mParamToken[2] = boolnum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "bin_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			binary = (SetBinNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "bin_num";
			mParamToken[2] = binary.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "dec_num".equals(mSelectedNodeKey) || Arrays.asList(getResources().getStringArray(R.array.const_params)).contains(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			num = (SetDecNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			// Slot 1 stores the actual selected key, not "dec_num", so a constant's own key is
			// kept in the result.
			mParamToken[1] = mSelectedNodeKey;
			mParamToken[2] = num.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "ascii_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			ascii = (SetASCIINumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "ascii_num";
			mParamToken[2] = ascii.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "dir_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			direction = (SetDirNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "dir_num";
			mParamToken[2] = direction.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "position_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "position_num";
			// Matches the choice in getSubView: only motor3 builds the MX editor, and the motor2
			// and motor4 editors are also SetPositionCtrl, so the else cast holds for them.
			if ( mRefParamToken != null && "motor3".equals(mRefParamToken[1]) ) {
				position2 = (SetMXPositionCtrl) mSubView.getChildAt(0);
				mParamToken[2] = position2.getValue();
			}
			else {
				position = (SetPositionCtrl) mSubView.getChildAt(0);
				mParamToken[2] = position.getValue();
			}
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "button_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			button = (SetButtonCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "button_num";
			mParamToken[2] = button.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "rc100_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			rc100 = (SetRC100Ctrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "rc100_num";
			mParamToken[2] = rc100.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "rc100z_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			rc100 = (SetRC100Ctrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "rc100z_num";
			mParamToken[2] = rc100.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "port_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			portnum = (SetPortNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "port_num";
			mParamToken[2] = portnum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "port_num2".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			portnum2 = (SetPortNum2Ctrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "port_num2";
			mParamToken[2] = portnum2.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "led_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			lednum = (SetLEDNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "led_num";
			mParamToken[2] = lednum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "channel_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			channelnum = (SetChannelNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "channel_num";
			mParamToken[2] = channelnum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "timer_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			timernum = (SetTimerNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "timer_num";
			mParamToken[2] = timernum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "hrtimer_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			hrtimernum = (SetHRTimerNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "hrtimer_num";
			mParamToken[2] = hrtimernum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "buzzertime_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			buzzertimenum = (SetBuzzerTimeCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "buzzertime_num";
			mParamToken[2] = buzzertimenum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "melody_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			melodynum = (SetMelodyCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "melody_num";
			mParamToken[2] = melodynum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "scale_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			scalenum = (SetMusicScaleCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "scale_num";
			mParamToken[2] = scalenum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "color_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			colornum = (SetColorNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "color_num";
			mParamToken[2] = colornum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "powersave_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			powersavenum = (SetPowerSaveCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "powersave_num";
			mParamToken[2] = powersavenum.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "irarray_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			irarray = (SetIRArrayNumCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "irarray_num";
			mParamToken[2] = irarray.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "playinst_num".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[3];
			musicInstru = (SetMusicInstruCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "playinst_num";
			mParamToken[2] = musicInstru.getValue();
		}
		else if("scrpos1_num".equals(mSelectedNodeKey) || "scrpos2_num".equals(mSelectedNodeKey) ||"scrpos3_num".equals(mSelectedNodeKey) ||"scrpos4_num".equals(mSelectedNodeKey)){
			temptoken = mParamToken;
			mParamToken = new String[3];
			screenPos = (SetScreenPosCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			// Slot 1 takes its key from the editor rather than from mSelectedNodeKey.
			mParamToken[1] = screenPos.getKey();
			mParamToken[2] = screenPos.getValue();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		
		else if ( "var".equals(mSelectedNodeKey) ) {
			var = (SetVariableCtrl) mSubView.getChildAt(0);
			// Validation runs before the token is replaced, so a failure returns null with the old
			// token intact and onClick keeps the screen open.
			if ( !var.nameCheck() ) return null;
			temptoken = mParamToken;
			mParamToken = new String[3];
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "var";
			mParamToken[2] = var.getVar();
			Toast.makeText(getApplicationContext(), mParamToken[2], Toast.LENGTH_SHORT).show();
		}
		else if ( "custom".equals(mSelectedNodeKey) || "rcustom".equals(mSelectedNodeKey) ) {
			custom = (SetCustomCtrl) mSubView.getChildAt(0);
			if ( !custom.valueCheck() ) return null;
			temptoken = mParamToken;
			// Five slots: the mode, the key, then the address type, device id and address, in the
			// same order getSubView decodes them.
			mParamToken = new String[5];
			mParamToken[0] = temptoken[0];
			mParamToken[1] = mSelectedNodeKey;
			mParamToken[2] = custom.getAddrType();
			mParamToken[3] = custom.getID();
			mParamToken[4] = custom.getAddress();
			Toast.makeText(getApplicationContext(), mParamToken[2] + "/" + mParamToken[3] + "/" + mParamToken[4], Toast.LENGTH_SHORT).show();
		}
		else if ( "cm_custom".equals(mSelectedNodeKey) ) {
			custom = (SetCustomCtrl) mSubView.getChildAt(0);
			if ( !custom.valueCheck() ) return null;
			temptoken = mParamToken;
			// Only four slots, with no id, because getSubView always opens this editor with id
			// "200".
			mParamToken = new String[4];
			mParamToken[0] = temptoken[0];
			mParamToken[1] = "cm_custom";
			if ( "1.0".equals(TSKCommon.cm_version) ) mParamToken[2] = "w";	// special cm version 1.0
			else mParamToken[2] = custom.getAddrType();
			mParamToken[3] = custom.getAddress();
			Toast.makeText(getApplicationContext(), mParamToken[2] + "/" + mParamToken[3], Toast.LENGTH_SHORT).show();
		}
		else if ( "aux".equals(mSelectedNodeKey) ) {
			temptoken = mParamToken;
			mParamToken = new String[4];
			aux = (SetAuxCtrl) mSubView.getChildAt(0);
			mParamToken[0] = temptoken[0];
			mParamToken[1] = mSelectedNodeKey;
			// Port goes to slot 2 and item index to slot 3, which is where getSubView reads them
			// for an aux token.
			mParamToken[2] = aux.getPort();
			mParamToken[3] = aux.getItemIdx();
			Toast.makeText(getApplicationContext(), mParamToken[2] + " / " + mParamToken[3], Toast.LENGTH_SHORT).show();
		}
		
		String result = "";
		// Null slots are skipped together with their separator; for example
		// ["param_dest","cm",null] joins to "param_dest:cm". A null slot 0 would leave a leading
		// ":".
		for (int i=0; i<mParamToken.length; i++) {
			if ( mParamToken[i] == null ) continue;
			if ( i > 0 ) result += ":";
			result += mParamToken[i];
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btnOk ) {
			// A null result means validation failed, so the screen stays open. On success the
			// token goes back as a single joined String under "paramtoken", not as the array that
			// came in.
			String result = getResult();
			if ( result != null ) {
				Intent intent = new Intent();
				intent.putExtra("paramtoken", result);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		else if ( v.getId() == R.id.btnCancel ) {
			// Finishes without calling setResult, so the caller receives the default canceled
			// result.
			finish();
		}
	}
	
	
	/**
	 * Builds a two-level list from the Group elements of the CM document. Each group has a key and
	 * a display name, and each child has a key, a name and an icon name. The parallel lists are
	 * indexed the same way, by group and then by child, and must stay aligned.
	 */
	public class UISetParamAdapter extends BaseExpandableListAdapter {
		/**
		 * groupsKey and groupsValue hold one entry per shown group, in document order.
		 */
		ArrayList<String> groupsKey = new ArrayList<String>();
		ArrayList<String> groupsValue = new ArrayList<String>();
		/**
		 * One inner list per shown group; childrenValue and childrenIcon share this exact shape.
		 */
		ArrayList<ArrayList<String>> childrenKey = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> childrenValue = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> childrenIcon = new ArrayList<ArrayList<String>>();
		/**
		 * Flat row index used for scrolling. It is set by setSelectedNodePos and overwritten by
		 * getChildView whenever it draws the highlighted row.
		 */
		int selectedChildPos;
		/**
		 * Text colors captured from the last row inflated, then restored on children that are not
		 * highlighted.
		 */
		private ColorStateList mBackupTextColor;
		
		/**
		 * Keeps a group only if its rw attribute contains "R" in read-only mode or "W" in editable
		 * mode. A skipped group adds no child lists, which keeps every list aligned. If paramSrc
		 * is neither mode string, mReadOnly keeps its current value.
		 */
		UISetParamAdapter(String paramSrc, String[] refParamToken ) {
			if ( "param_dest".equals(paramSrc) ) {
				mReadOnly = false;
			}
			else if ( "param_src".equals(paramSrc) ) {
				mReadOnly = true;
			}
			
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nlist = null;
			
			try {
				nlist = (NodeList) xpath.evaluate("//Group", HWProperty.getCMDocument(), XPathConstants.NODESET);
			}
			catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			if ( nlist != null ) {
				for ( int i=0; i<nlist.getLength(); i++ ) {			
					if ( (mReadOnly && nlist.item(i).getAttributes().getNamedItem("rw").getTextContent().contains("R")) ||
							(!mReadOnly && nlist.item(i).getAttributes().getNamedItem("rw").getTextContent().contains("W")) ) {
						groupsKey.add(nlist.item(i).getAttributes().getNamedItem("key").getTextContent());
						groupsValue.add(nlist.item(i).getAttributes().getNamedItem("name").getTextContent());
					}
					else continue;
					
					// With a related token, the "const" group lists only the constants that
					// token's control item allows. For cm the item comes from slot 2 of the
					// related token; for motion, the device keys and aux it comes from slot 3; for
					// any other key every constant is listed.
					if ( nlist.item(i).getAttributes().getNamedItem("key").getTextContent().equals("const") && refParamToken != null ) {
						NodeList childlist = nlist.item(i).getChildNodes();
						ArrayList<String> childkey = new ArrayList<String>();
						ArrayList<String> childvalue = new ArrayList<String>();
						ArrayList<String> childicon = new ArrayList<String>();
						
						for ( int j=0; j<childlist.getLength(); j++ ) {
							// getChildNodes also returns text and whitespace nodes, and only
							// elements describe items.
							if ( childlist.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
							if ( refParamToken[1].equals("cm") || refParamToken[1].equals("motion") ) {
								HWProperty.ControlItem citem = null;
						    	if ( refParamToken[1].equals("cm") ) citem = HWProperty.controlItem.get(refParamToken[2]);
						    	else citem = HWProperty.controlItem.get(refParamToken[3]);
								// An unknown control item adds nothing, so the const group can end
								// up empty.
								if ( citem != null && citem.constant.contains(childlist.item(j).getAttributes().getNamedItem("key").getTextContent()) ) {
									childkey.add(childlist.item(j).getAttributes().getNamedItem("key").getTextContent());
									childvalue.add(childlist.item(j).getAttributes().getNamedItem("name").getTextContent());
									childicon.add(childlist.item(j).getAttributes().getNamedItem("icon").getTextContent());
								}
							}
							else if ( !refParamToken[1].equals("motor") && !refParamToken[1].equals("motor2") && !refParamToken[1].equals("motor3") && !refParamToken[1].equals("motor4") && !refParamToken[1].equals("s1") && !refParamToken[1].equals("ir_array") && !refParamToken[1].equals("matrix") && !refParamToken[1].equals("smart") && !refParamToken[1].equals("aux") ) {
								childkey.add(childlist.item(j).getAttributes().getNamedItem("key").getTextContent());
								childvalue.add(childlist.item(j).getAttributes().getNamedItem("name").getTextContent());
								childicon.add(childlist.item(j).getAttributes().getNamedItem("icon").getTextContent());
							}
							else {
						    	HWProperty.ControlItem citem = HWProperty.controlItem.get(refParamToken[3]);
								if ( citem != null && citem.constant.contains(childlist.item(j).getAttributes().getNamedItem("key").getTextContent()) ) {
									childkey.add(childlist.item(j).getAttributes().getNamedItem("key").getTextContent());
									childvalue.add(childlist.item(j).getAttributes().getNamedItem("name").getTextContent());
									childicon.add(childlist.item(j).getAttributes().getNamedItem("icon").getTextContent());
								}
							}
						}
						// Added even when empty, so group index i in every list refers to the same
						// group.
						childrenKey.add(childkey);
						childrenValue.add(childvalue);
						childrenIcon.add(childicon);
					}
					else {
						NodeList childlist = nlist.item(i).getChildNodes();
						ArrayList<String> childkey = new ArrayList<String>();
						ArrayList<String> childvalue = new ArrayList<String>();
						ArrayList<String> childicon = new ArrayList<String>();
						
						for ( int j=0; j<childlist.getLength(); j++ ) {
							if ( childlist.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
							
							childkey.add(childlist.item(j).getAttributes().getNamedItem("key").getTextContent());
							childvalue.add(childlist.item(j).getAttributes().getNamedItem("name").getTextContent());
							childicon.add(childlist.item(j).getAttributes().getNamedItem("icon").getTextContent());
						}
						childrenKey.add(childkey);
						childrenValue.add(childvalue);
						childrenIcon.add(childicon);
					}
				}
			}
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the display name; the key used for selection comes from getChildKey.
			return childrenValue.get(groupPosition).get(childPosition);
		}
		public Object getChildKey(int groupPosition, int childPosition) {
			return childrenKey.get(groupPosition).get(childPosition);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Positions serve as ids, and hasStableIds reports them as stable.
			return childPosition;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return childrenValue.get(groupPosition).size();
		}
		
		/**
		 * Builds a full-width, left-aligned TextView centered vertically, with 10 pixels of top
		 * and bottom padding.
		 */
		public TextView getGenericView() { 
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			TextView textView = new TextView(UISetParamActivity.this); 
			textView.setLayoutParams(lp); 
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); 
			textView.setPadding(0, 10, 0, 10);
			return textView; 
		} 
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
			// Rows are reused: a new row is inflated and its subviews cached in a ViewHolder tag
			// only when no recycled view is supplied.
			if (convertView == null) {
				
	    		holder = new ViewHolder();
	    		convertView = getLayoutInflater().inflate(R.layout.list_item, null);
	    		convertView.setPadding(35, 0, 0, 0);
	    		
	    		holder.iv = (ImageView) convertView.findViewById(R.id.item_image);
	    		holder.tv = (TextView) convertView.findViewById(R.id.item_text);
	    		holder.tv.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
	    		holder.tv.setTextColor(Color.BLACK);
	    		mBackupTextColor = holder.tv.getTextColors();
	    		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
	    		// Converts 22 dp to pixels with rounding; at density 2.0, (int)(22*2 + 0.5) = 44.
	    		holder.iv.getLayoutParams().width = (int) (22 * scale + 0.5f);
	    		holder.iv.getLayoutParams().height = (int) (22 * scale + 0.5f);
	    		
	    		convertView.setTag(holder);
	    	}
	    	else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    	
	    	// imageFileMap turns the icon name from the XML into a drawable resource id.
	    	holder.iv.setImageResource(HWProperty.imageFileMap.get(childrenIcon.get(groupPosition).get(childPosition)));
			holder.tv.setText(" " + getChild(groupPosition,childPosition).toString());
			
			// This comparison is why onChildClick calls notifyDataSetChanged: every visible child
			// re-checks it against the new key.
			if ( getChildKey(groupPosition,childPosition).equals(mSelectedNodeKey)) {
				convertView.setBackgroundColor(getResources().getColor(R.color.selected_bg_color));
				holder.tv.setTextColor(Color.BLACK);
				selectedChildPos = groupPosition + childPosition;
			}
			else {
				convertView.setBackgroundColor(Color.WHITE);
				holder.tv.setTextColor(mBackupTextColor);
			}
			
			return convertView;
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groupsValue.get(groupPosition);
		}
		public Object getGroupKey(int groupPosition) {
			return groupsKey.get(groupPosition);
		}
		@Override
		public int getGroupCount() {
			return groupsValue.size();
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				
	    		holder = new ViewHolder();
	    		convertView = getLayoutInflater().inflate(R.layout.list_item, null);
	    		// Padding of 15 against 35 for children makes the children appear indented under
	    		// their group.
	    		convertView.setPadding(15, 0, 0, 0);
	    		
	    		holder.iv = (ImageView) convertView.findViewById(R.id.item_image);
	    		holder.tv = (TextView) convertView.findViewById(R.id.item_text);
	    		holder.tv.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
	    		holder.tv.setTextColor(Color.BLACK);
	    		mBackupTextColor = holder.tv.getTextColors();
	    		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
	    		// Group icons are sized at 26 dp, larger than the 22 dp child icons, by the same
	    		// rounding formula.
	    		holder.iv.getLayoutParams().width = (int) (26 * scale + 0.5f);
	    		holder.iv.getLayoutParams().height = (int) (26 * scale + 0.5f);
	    		
	    		convertView.setTag(holder);
	    	}
	    	else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    			
			holder.tv.setText(" " + getGroup(groupPosition).toString());
			
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child is clickable, so any item can become the selected key.
			return true;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		/**
		 * Stores the key in the activity's mSelectedNodeKey if any group lists it. It does not
		 * change selectedChildPos, which setSelectedNodePos sets separately.
		 */
		public void setSelectedNodeKey(String key) {
			for (int gpos=0; gpos<childrenKey.size(); gpos++) {
				for (int cpos=0; cpos<childrenKey.get(gpos).size(); cpos++) {
					if ( key.equals(childrenKey.get(gpos).get(cpos)) ) {
						mSelectedNodeKey = key;
						return;
					}
				}
			}

			// When argument 'key' does not exist, set key to first item in the list.
			mSelectedNodeKey = childrenKey.get(0).get(0); 
		}
		
		/**
		 * Counts flat rows as if every group were expanded, with each group header as one row. For
		 * groups A (2 children) and B (3 children), B's second child gives -1, then 0 for A, 1 and
		 * 2 for A's children, 3 for B, 4 and 5, so 5. The fallback of 1 is the first child of the
		 * first group.
		 */
		public void setSelectedNodePos(String key) {
			int pos = -1;
			
			if(childrenKey != null) {
				for (int gpos=0; gpos<childrenKey.size(); gpos++) {
					pos = pos + 1;
					for (int cpos=0; cpos<childrenKey.get(gpos).size(); cpos++) {
						pos = pos + 1;
						if ( childrenKey.get(gpos).get(cpos).equals(key) ) {
							selectedChildPos = pos;
							return;
						}
					}
				}
				selectedChildPos = 1; // set to default first child if there's nothing. 
		    }
		     
			
		}
		
		
		/**
		 * Read by the activity right after setSelectedNodePos to scroll the list.
		 */
		public int getSelectedNodePos() {
		     return selectedChildPos; 
		}
		
		/**
		 * Caches a row's icon and text views in the row's tag, so reused rows avoid repeated
		 * findViewById calls.
		 */
		class ViewHolder {
			ImageView iv;
			TextView tv;
		}
	}
	
}
