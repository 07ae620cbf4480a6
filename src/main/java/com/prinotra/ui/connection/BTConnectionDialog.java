package com.prinotra.ui.connection;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The "connecting" dialog: a spinning indicator beside a message.
 */
public class BTConnectionDialog extends Dialog {
	private ProgressBar mSpinner;
	private TextView mMessage;

	public BTConnectionDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSpinner = new ProgressBar(context);
		mMessage = new TextView(context);
		mMessage.setPadding(24, 0, 24, 0);

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		layout.addView(mSpinner);
		layout.addView(mMessage);
		setContentView(layout);
	}

	public void setMessage(CharSequence message) {
		mMessage.setText(message);
	}

	/**
	 * Stops and hides the spinner; the message stays.
	 */
	public void stopSpin() {
		mSpinner.setVisibility(View.GONE);
	}
}
