package com.prinotra.mtask.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round pad with a knob. The knob follows a touch that starts on the pad, stays within the pad and
 * goes back to the centre on release. Rc100emuleActivity hands it every touch of the window as
 * well, so positions are taken from raw screen coordinates.
 */
public class JoystickView extends View {

	private Paint mPadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mTracking = false;
	private int mKnobX = 0;		// offset of the knob from the centre
	private int mKnobY = 0;

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPadPaint.setColor(Color.LTGRAY);
		mKnobPaint.setColor(Color.DKGRAY);
	}

	/**
	 * Returns the knob's offset from the centre in screen axes, so up is negative y.
	 */
	public Point getXY() {
		return new Point(mKnobX, mKnobY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPadPaint);
		canvas.drawCircle(getWidth() / 2f + mKnobX, getHeight() / 2f + mKnobY, radius / 3, mKnobPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		float dx = event.getRawX() - location[0] - getWidth() / 2f;
		float dy = event.getRawY() - location[1] - getHeight() / 2f;
		float limit = Math.min(getWidth(), getHeight()) / 3f;	// pad radius less the knob's
		float distance = (float) Math.hypot(dx, dy);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = isShown() && distance <= Math.min(getWidth(), getHeight()) / 2f;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			break;
		}
		if (!mTracking) {
			dx = dy = 0;
		} else if (distance > limit) {
			dx = dx * limit / distance;
			dy = dy * limit / distance;
		}
		mKnobX = (int) dx;
		mKnobY = (int) dy;
		invalidate();
		return true;
	}
}
