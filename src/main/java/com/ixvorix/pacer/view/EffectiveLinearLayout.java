/*
 * A LinearLayout that claims each press and release it receives and redraws on both. It fires its
 * click only when the finger lifts within its own on-screen bounds, and hands every other touch
 * action to the default handling.
 */
package com.ixvorix.pacer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class EffectiveLinearLayout extends LinearLayout {
	boolean isDown = false;

	public EffectiveLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@SuppressLint("NewApi")
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for the press keeps the rest of the gesture coming to this view.
		boolean returnValue = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isDown = true;
			invalidate();

			break;
		case MotionEvent.ACTION_UP:
			isDown = false;
			invalidate();
			// A release after dragging off the view ends the press without a click.
			if (isInsideClick(event)) {
				performClick();
			}
			break;
		default:
			returnValue = super.onTouchEvent(event);
			break;
		}
		return returnValue;
	}

	private boolean isInsideClick(MotionEvent event) {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		// Compares screen coordinates against the view's own width and height from its screen
		// location.
		return event.getRawX() >= loc[0] && event.getRawX() <= loc[0] + getWidth() && event.getRawY() >= loc[1]
				&& event.getRawY() <= loc[1] + getHeight();
	}
}
