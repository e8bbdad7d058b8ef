/*
 * Shows a full-screen day-report tutorial that the user dismisses by swiping left. Touch events
 * drag the content view horizontally. On release it either springs back or hands off to an
 * AsyncTask that animates it off-screen and then dismisses the dialog.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drarono.eonreston.R;

public class DayReportGuide extends Dialog {

	private String TAG = this.getClass().getSimpleName();

	private View parent;

	private int startX;

	private int width;

	private int height;

	/**
	 * Set to false once the exit animation starts, so later touches cannot move the view while it
	 * slides out.
	 */
	private boolean canTouch = true;

	private DayReportGuide(Context context, int theme) {
		super(context, theme);
	}

	public DayReportGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		width = context.getResources().getDisplayMetrics().widthPixels;
		height = context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_dayreport);
		setCancelable(false);

		parent = findViewById(R.id.parent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = super.onTouchEvent(event);

		if (!canTouch) { // 禁止响应其他touch
			return res;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int endX = (int) event.getX();
			int dx = endX - startX;

			// dx is measured from the previous event, not from ACTION_DOWN, because startX is
			// moved forward after each move. The left edge is clamped to [-width, 0], so the
			// content can only move left and never past one screen width.
			int x1 = (int) (parent.getX() + dx);
			if (x1 < -width) {
				x1 = -width;
			}
			if (x1 > 0) {
				x1 = 0;
			}
			parent.layout(x1, 0, x1 + width, height);
			startX = endX;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			int x2 = (int) parent.getX();
			// The user must drag past a quarter of the screen to dismiss. For example, on a 1080
			// px wide screen the left edge must be below -270; anything else snaps back to 0.
			if (x2 < (-width / 4)) {// 向左
				canTouch = false;
				new DissmissTask(x2).execute();
			} else {// 回弹
				parent.layout(0, 0, width, height);
			}
			break;
		}
		return res;
	}

	class DissmissTask extends AsyncTask<Void, Integer, Void> {

		int sleep = 10;
		int duration = 300;

		float speed;
		int x;

		DissmissTask(int x) {
			this.x = x;
			// Pixels moved per 10 ms step. For example, with width 1080 and a start of x = -400,
			// speed is 1480 / 300 × 10 ≈ 49.3, so the view reaches -1080 in about 14 steps.
			speed = ((float) (width - x)) / duration * sleep;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Stops once x passes -width. The last published value is therefore at or beyond
			// -width, and that value triggers the dismiss in onProgressUpdate.
			while (x >= -width) {
				x = (int) (x - speed);
				SystemClock.sleep(sleep);
				publishProgress(x);

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			parent.layout(x, 0, x + width, height);

			if (x <= -width) { // 完成左滑操作
				dismiss();
			}
		}

	}
}
