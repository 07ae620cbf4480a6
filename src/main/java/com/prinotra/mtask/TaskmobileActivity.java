/*
 * Offers three task buttons that each open SourceActivity with the task value in the "task_name"
 * extra, plus three buttons built in code that open the instruction type picker, the parameter
 * screen and the explorer for a result. The built buttons have no ids, so onClick tells them apart
 * by their text.
 */
package com.prinotra.mtask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TaskmobileActivity extends Activity implements View.OnClickListener {

	/** Task Name */
	public static final String TASK_BUG = "bug";
	public static final String TASK_BUMPCAR = "bumpcar";
	public static final String TASK_SOCCERASM = "soccerasm";
	/**
	 * Extra key under which the chosen task value is passed to SourceActivity.
	 */
	public static final String TASK_NAME = "task_name";
	
	/** Variable for instruction */
	private final String TYPE_SELECT = "Select instruction type";
	private final int REQ_TYPE = 1001;
	private final String PARAM_SELECT = "Set Device or Number";
	private final int REQ_PARAM = 1002;
	private final String EXPLORER = "explorer";
	private final int REQ_EXPLORER = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task);

		Button btnBug = (Button)findViewById(R.id.btnBug);
		Button btnBumpcar = (Button)findViewById(R.id.btnBumpcar);
		Button btnSoccerasm = (Button)findViewById(R.id.btnSoccerasm);
		
		btnBug.setOnClickListener(this);
		btnBumpcar.setOnClickListener(this);
		btnSoccerasm.setOnClickListener(this);
		
		/* Add code area */
		Button typeBtn = new Button(this);
		typeBtn.setText(TYPE_SELECT);
		typeBtn.setOnClickListener(this);
		((LinearLayout)btnBug.getParent()).addView(typeBtn, 0);
		Button paramBtn = new Button(this);
 		paramBtn.setText(PARAM_SELECT);
 		paramBtn.setOnClickListener(this);
 		((LinearLayout)btnBug.getParent()).addView(paramBtn, 0);
		
 		Button explorBtn = new Button(this);
 		explorBtn.setText(EXPLORER);
 		explorBtn.setOnClickListener(this);
 		((LinearLayout)btnBug.getParent()).addView(explorBtn, 0);
	}

	@Override
	public void onClick(View v) {

		// The intent is built on every click but only started for the three task buttons.
		Intent i = new Intent(getApplicationContext(), SourceActivity.class);

		switch (v.getId()) {
		case R.id.btnBug:
			i.putExtra(TASK_NAME, TASK_BUG);
			this.startActivity(i);
			break;
		case R.id.btnBumpcar:
			i.putExtra(TASK_NAME, TASK_BUMPCAR);
			this.startActivity(i);
			break;
		case R.id.btnSoccerasm:
			i.putExtra(TASK_NAME, TASK_SOCCERASM);
			this.startActivity(i);
			break;
 		}
 		
 		// Every view given this listener is a Button, so the cast holds; a task button's text
 		// matches none of these labels and falls through.
 		if(TYPE_SELECT.equals(((Button)v).getText())) {
 			// Request codes 1001 to 1003 tell which of the three screens a returned result came
 			// from.
 			startActivityForResult(new Intent(this, TypeSelectActivity.class), REQ_TYPE);
 		} else if(PARAM_SELECT.equals(((Button)v).getText())) {
 			startActivityForResult(new Intent(this, UISetParamActivity.class), REQ_PARAM);
 		} else if(EXPLORER.equals(((Button)v).getText())) {
 			startActivityForResult(new Intent(this, ExplorerActivity.class), REQ_EXPLORER);
 		} 
	}
}
