/*
 * Edits one script line on its own screen. The line's text arrives in the launching intent and is
 * parsed into an Element. Each parameter token becomes a touchable ParamView, placed between fixed
 * keyword and punctuation labels chosen by the command. Touching a token highlights it, and a
 * double tap or long press opens the matching picker through ParamSelect while a loading dialog
 * shows. The picker's reply reaches onActivityResult, which rewrites the token (and for condition
 * operators may grow or trim the token list) and rebuilds the row. OK returns the re-serialised
 * line and its line number to the caller, and Cancel returns no data.
 */
package com.prinotra.mtask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.mtask.sourcecontrol.Element;
import com.prinotra.mtask.sourcecontrol.TSKCommand.COMMAND;

import static com.prinotra.mtask.sourcecontrol.TSKCommon.commentColor;
import static com.prinotra.mtask.sourcecontrol.TSKCommon.keywordColor;
import static com.prinotra.mtask.sourcecontrol.TSKCommon.selectedColor;
import static com.prinotra.mtask.sourcecontrol.TSKCommon.textSize;

import java.util.ArrayList;

public class LineEditActivity extends Activity implements View.OnClickListener{
	private LinearLayout mLinearItemList;
	private Element mElement;
	/**
	 * Overwritten in onCreate from the intent, becoming -1 when the caller sends no line number,
	 * and passed back unchanged on OK.
	 */
	private int mLineNumber = 1;
	private Button mBtnOk;
	private Button mBtnCancel;
	/**
	 * Index into both mParamViewList and mElement.paramList of the highlighted token, or -1 for
	 * none. The gesture callbacks and onActivityResult all act on this index, so a touch must set
	 * it before they run.
	 */
	private int mSelectedIdx = -1;
	/**
	 * Colour sampled from a token's top-left pixel before it is highlighted, used to restore that
	 * token when another is chosen; -1 means there is nothing to restore.
	 */
	private int mOldBackColor = -1;
	/**
	 * Holds one view per token in the same order as mElement.paramList, so an index names the same
	 * token in both lists.
	 */
	private ArrayList<ParamView> mParamViewList = new ArrayList<ParamView>();
	private ProgressDialog mLoadingDialog;
	public static final String LINE_TEXT = "LineText";
	public static final String LINE_NUMBER = "LineNumber";
	
	private GestureDetector mGestures;
	
	/**
	 * Message codes for mLoadingHandler: show the loading dialog before a picker opens, and
	 * dismiss it when the picker's result arrives.
	 */
	public final int LOADING_SHOW = 1;
	public final int LOADING_DISMISS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_edit);
		
		setTitle("Line Edit");
		
		String elementStr = getIntent().getStringExtra(LINE_TEXT);
		
		// The text is parsed into a command plus an ordered token list, and every view and edit
		// below works on that list.
		mElement = new Element(elementStr);
		mLineNumber = getIntent().getIntExtra(LINE_NUMBER, -1);
		
		mBtnOk = (Button)findViewById(R.id.lineEditOk);
		mBtnCancel = (Button)findViewById(R.id.lineEditCancel);
		
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		// Double tap and long press do the same thing: they may attach a reference token for a
		// selected source parameter, then open the picker for the selected token. Touches reach
		// this detector only through mTouchListener, after the selection has been updated.
		mGestures = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				mLoadingHandler.sendEmptyMessage(LOADING_SHOW);
				
				String paramTokenRef = null;
				// A reference token is looked up only for source parameters. For LOAD it is token
				// 0, the assigned target. For conditions it is the token two places back when the
				// next token is an rop. For example, in [param_src:a, lop:==, param_src:b,
				// rop:then], selecting index 2 gives index 0, the left operand.
				if(mElement.paramList.get(mSelectedIdx).startsWith("param_src")) {
					if(mElement.command == COMMAND.LOAD) {
						paramTokenRef = mElement.paramList.get(0);
					}
					else if((mElement.command == COMMAND.IF 
							|| mElement.command == COMMAND.ELSEIF 
							|| mElement.command == COMMAND.WHILE
							|| mElement.command == COMMAND.WAIT)
							&& mElement.paramList.get(mSelectedIdx+1).startsWith("rop")) {
						paramTokenRef = mElement.paramList.get(mSelectedIdx - 2);
					}
				}
					
				// ParamSelect starts the picker for a result, and the reply comes back to
				// onActivityResult below.
				new ParamSelect(LineEditActivity.this, mParamViewList.get(mSelectedIdx).getString(), paramTokenRef);
				
				return super.onDoubleTap(e);
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
				mLoadingHandler.sendEmptyMessage(LOADING_SHOW);
				
				String paramTokenRef = null;
				
				if(mElement.paramList.get(mSelectedIdx).startsWith("param_src")) {
					if(mElement.command == COMMAND.LOAD) {
						paramTokenRef = mElement.paramList.get(0);
					}
					else if((mElement.command == COMMAND.IF 
							|| mElement.command == COMMAND.ELSEIF 
							|| mElement.command == COMMAND.WHILE
							|| mElement.command == COMMAND.WAIT)
							&& mElement.paramList.get(mSelectedIdx+1).startsWith("rop")) {
						paramTokenRef = mElement.paramList.get(mSelectedIdx - 2);
					}
				}
					
				new ParamSelect(LineEditActivity.this, mParamViewList.get(mSelectedIdx).getString(), paramTokenRef);
				super.onLongPress(e);
			}
			
			
		});
		
		mLinearItemList = (LinearLayout)findViewById(R.id.lineArea);
		
		HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.lineEditScroll);
		// Keeps the scroll bar visible so a long line shows that it can scroll sideways.
		scroll.setScrollbarFadingEnabled(false);
		

		addItems();
	}
	
	/**
	 * Builds one ParamView per token, then adds views to the row in the command's order, with
	 * fixed labels around them. The selection state is reset because the old views are discarded.
	 * Callers must empty mLinearItemList first, as onActivityResult does, because this method only
	 * appends. Each branch reads a fixed number of leading tokens: one for COMMENT, LABEL, JUMP,
	 * FUNCTION and CALL, two for LOAD, three for FOR and four for COMPUTE.
	 */
	public void addItems() {
		mParamViewList.clear();
		mSelectedIdx = -1;
		mOldBackColor = -1;
		 
		if(mElement.paramList.size() > 0) {
			for(int i = 0; i < mElement.paramList.size(); i++) {
				// mTouchListener reads this index back to know which token was touched. The text
				// is drawn 8 larger than the shared text size.
				ParamView pv = new ParamView(this, i, mElement.paramList.get(i), textSize+8);
				
				pv.setOnTouchListener(mTouchListener);
				
				mParamViewList.add(pv);
			}
		}
		
		if(mElement.command == COMMAND.COMMENT) {
			TextView src1 = new TextView(this);
			src1.setText("// ");
			src1.setTextSize(textSize+8);
			src1.setTextColor(commentColor);
			mLinearItemList.addView(src1);
			mLinearItemList.addView(mParamViewList.get(0));
		}
		else if(mElement.command == COMMAND.LABEL) {
			mLinearItemList.addView(mParamViewList.get(0));
			
			TextView src2 = new TextView(this);
			src2.setText(" :");
			src2.setTextSize(textSize+8);
			src2.setTextColor(Color.BLACK);
			mLinearItemList.addView(src2);			
		}
		else if(mElement.command == COMMAND.JUMP) {
			TextView src1 = new TextView(this);
			src1.setText(R.string.cmd_jump);
			src1.setTextSize(textSize+8);
			src1.setTextColor(keywordColor);
			mLinearItemList.addView(src1);
			mLinearItemList.addView(mParamViewList.get(0));
		}
		else if(mElement.command == COMMAND.FUNCTION) {
			TextView src1 = new TextView(this);
			src1.setText(R.string.cmd_function);
			src1.setTextSize(textSize+8);
			src1.setTextColor(keywordColor);
			mLinearItemList.addView(src1);
			mLinearItemList.addView(mParamViewList.get(0));
		}
		else if(mElement.command == COMMAND.CALL) {
			TextView src1 = new TextView(this);
			src1.setText(R.string.cmd_call);
			src1.setTextSize(textSize+8);
			src1.setTextColor(keywordColor);
			mLinearItemList.addView(src1);
			mLinearItemList.addView(mParamViewList.get(0));
		}
		else if(mElement.command == COMMAND.LOAD) {
			// LOAD is shown as token 0 = token 1.
			mLinearItemList.addView(mParamViewList.get(0));
			
			TextView src2 = new TextView(this);
			src2.setText(" = ");
			src2.setTextSize(textSize+8);
			src2.setTextColor(Color.BLACK);
			mLinearItemList.addView(src2);
			mLinearItemList.addView(mParamViewList.get(1));
			
		}
		else if(mElement.command == COMMAND.FOR) {
			// FOR is shown as keyword ( token 0 = token 1 ~ token 2 ).
			TextView src1 = new TextView(this);
			src1.setText(R.string.cmd_for);
			src1.setTextSize(textSize+8);
			src1.setTextColor(keywordColor);
			mLinearItemList.addView(src1);
			
			TextView src2 = new TextView(this);
			src2.setText("( ");
			src2.setTextSize(textSize+8);
			src2.setTextColor(Color.BLACK);
			mLinearItemList.addView(src2);
			
			mLinearItemList.addView(mParamViewList.get(0));
			
			TextView src4 = new TextView(this);
			src4.setText(" = ");
			src4.setTextSize(textSize+8);
			src4.setTextColor(Color.BLACK);
			mLinearItemList.addView(src4);
			mLinearItemList.addView(mParamViewList.get(1));
			
			TextView src6 = new TextView(this);
			src6.setText(" ~ ");
			src6.setTextSize(textSize+8);
			src6.setTextColor(Color.BLACK);
			mLinearItemList.addView(src6);
			mLinearItemList.addView(mParamViewList.get(2));
			
			TextView src8 = new TextView(this);
			src8.setText(" )");
			src8.setTextSize(textSize+8);
			src8.setTextColor(Color.BLACK);
			mLinearItemList.addView(src8);
		}
		else if(mElement.command == COMMAND.COMPUTE) {
			// COMPUTE puts token 0 before " = " and tokens 1 to 3 after it, with no labels between
			// them.
			mLinearItemList.addView(mParamViewList.get(0));
			
			TextView src2 = new TextView(this);
			src2.setText(" = ");
			src2.setTextSize(textSize+8);
			src2.setTextColor(Color.BLACK);
			mLinearItemList.addView(src2);
			
			mLinearItemList.addView(mParamViewList.get(1));
			mLinearItemList.addView(mParamViewList.get(2));
			mLinearItemList.addView(mParamViewList.get(3));
		}
		else if(mElement.command == COMMAND.IF
			|| mElement.command == COMMAND.ELSEIF
			|| mElement.command == COMMAND.WHILE
			|| mElement.command == COMMAND.WAIT) {
			
			// Condition commands show every token in order inside parentheses, so the row grows or
			// shrinks when onActivityResult adds or removes terms.
			TextView src1 = new TextView(this);
			if(mElement.command == COMMAND.IF) {
				src1.setText(R.string.cmd_if);
			}
			else if(mElement.command == COMMAND.ELSEIF) {
				src1.setText(R.string.cmd_elseif);				
			}
			else if(mElement.command == COMMAND.WHILE) {
				src1.setText(R.string.cmd_while);				
			}
			else if(mElement.command == COMMAND.WAIT) {
				src1.setText(R.string.cmd_wait);				
			}
			
			src1.setTextSize(textSize+8);
			src1.setTextColor(keywordColor);
			mLinearItemList.addView(src1);
			
			TextView src2 = new TextView(this);
			src2.setText("( ");
			src2.setTextSize(textSize+8);
			src2.setTextColor(Color.BLACK);
			mLinearItemList.addView(src2);
			
			for(int i = 0; i < mParamViewList.size(); i++) {
				mLinearItemList.addView(mParamViewList.get(i));
			}
			
			TextView src3 = new TextView(this);
			src3.setText(" )");
			src3.setTextSize(textSize+8);
			src3.setTextColor(Color.BLACK);
			mLinearItemList.addView(src3);	
		}
		else {
			// Any other command shows only its first token as plain text. No ParamView is added to
			// the row, so the token cannot be selected or edited.
			TextView src = new TextView(this);
			src.setText(mElement.paramList.get(0));
			src.setTextSize(textSize+8);
			src.setTextColor(Color.BLACK);
			mLinearItemList.addView(src);			
		}
	}
	
	/**
	 * Consumes every touch on a token view. It updates the highlight when the token changes, then
	 * passes the event to the gesture detector, which needs the full event sequence to recognise a
	 * double tap or long press.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			int selectedIdx = ((ParamView)v).getParamIdx();
			
			// Highlight the touched parameter and restore the previous one's background
			if(mSelectedIdx != selectedIdx) {
				if(mSelectedIdx != -1 && mOldBackColor != -1) {
					mParamViewList.get(mSelectedIdx).setBackgroundColor(mOldBackColor);
				}
				
				// Reads the view's current background from its rendered pixel at (0, 0) before the
				// highlight overwrites it, so the colour can be restored later.
				v.buildDrawingCache();
				mOldBackColor = v.getDrawingCache().getPixel(0, 0);
				v.destroyDrawingCache();
				v.setBackgroundColor(selectedColor);
				
				mSelectedIdx = selectedIdx;
			}

			mGestures.onTouchEvent(event);
			
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		// OK returns the edited line, serialised by Element.toString(), together with the same
		// line number so the caller knows which line to replace.
		if(mBtnOk == v) {
			Intent intent = new Intent();
			intent.putExtra(LINE_TEXT, mElement.toString());
			intent.putExtra(LINE_NUMBER, mLineNumber);
			
			setResult(Activity.RESULT_OK, intent);
			
			finish();
		}
		else if(mBtnCancel == v) {
			// Cancel returns RESULT_CANCELED with no intent data.
			setResult(Activity.RESULT_CANCELED);
			
			finish();
		}
	}
	
	/**
	 * Shows and hides the loading dialog through messages on the main thread. The dialog is
	 * cancelable, so the user can also close it by hand.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler mLoadingHandler = new Handler() {				
		@Override
		public void handleMessage(Message msg) {		
			switch (msg.what) {
			case LOADING_SHOW:
				mLoadingDialog = ProgressDialog.show(LineEditActivity.this, "", getString(R.string.loading));
				mLoadingDialog.setCancelable(true);
				
				break;
			case LOADING_DISMISS:
				if(mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
				break;
			}
			
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		mLoadingHandler.sendEmptyMessage(LOADING_DISMISS);
		
		if (resultCode == Activity.RESULT_OK) {
			String resultStr = data.getStringExtra(ParamSelect.PARAM_TOKEN);
			
			switch(requestCode) {
			case ParamSelect.REQ_UI_LIST_BOX :
				// Ending the condition drops the following terms; continuing it appends a new term
				if(resultStr.endsWith("then")) {
					// Removes everything after the selected token. For example, choosing rop:then
					// at index 3 of an eight-token condition leaves tokens 0 to 3.
					while(mElement.paramList.size() > mSelectedIdx + 1) {
						mElement.paramList.remove(mSelectedIdx + 1);					
					}
				}
				else if(resultStr.startsWith("rop") && !resultStr.endsWith("then")) {
					// Turning a final then into another rop value appends a default term. For
					// example, four tokens become eight, and index 3 is then set to the picked
					// value below.
					if(mElement.paramList.get(mSelectedIdx).endsWith("then")) {
						mElement.paramList.add("param_src:?");
						mElement.paramList.add("lop:==");
						mElement.paramList.add("param_src:?");
						mElement.paramList.add("rop:then");
					}
				}
				break;
			}
			
			mParamViewList.get(mSelectedIdx).setString(resultStr);
			
			// The token list is what addItems reads, so it must be updated before the rebuild.
			mElement.paramList.set(mSelectedIdx, resultStr);
			
			// The row is cleared first because addItems only appends.
			mLinearItemList.removeAllViews();
			
			addItems();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
