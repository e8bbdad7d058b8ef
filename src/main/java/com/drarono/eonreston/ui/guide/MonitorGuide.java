/*
 * Shows a full-screen monitor tutorial with two exits: its button, which clears "monitorGuide" in
 * the "guide" preferences, or a swipe to the right. Touch events drag the content view. On release
 * it springs back or starts an AsyncTask that slides the view off the right edge and then
 * dismisses. The swipe exit does not write the preference flag.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;

public class MonitorGuide extends Dialog {

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Stored from the constructor; no code here reads it.
	 */
	private boolean exceptionTipsShow;

	private Button btnIKnow;
	private View parent;

	private int startX;

	private int width;

	private int height;

	private boolean canTouch = true;

	private SharedPreferences mSetting;

	private MonitorGuide(Context context, int theme) {
		super(context, theme);
	}

	public MonitorGuide(Context context, boolean exceptionTipsShow) {
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		this.exceptionTipsShow = exceptionTipsShow;
		width = context.getResources().getDisplayMetrics().widthPixels;
		height = context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_monitor);
		setCancelable(false);

		parent = findViewById(R.id.parent);
		btnIKnow = (Button) this.findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("monitorGuide", false).commit();
			}
		});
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

			int x1 = (int) (parent.getX() + dx);
			// The left edge is clamped to [0, width], so the view can only move right, and at most
			// one full screen.
			if (x1 < 0) { // 禁止左滑
				x1 = 0;
			}
			if (x1 > width) {
				x1 = width;
			}
			parent.layout(x1, 0, x1 + width, height);
			startX = endX;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			int x2 = (int) parent.getX();
			// The user must drag past a quarter of the width; for example, beyond 270 px on a 1080
			// px screen. Otherwise the view snaps back to 0.
			if (x2 > (width / 4)) {// 向右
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
			// For example, with width 1080 and x = 400, speed is 680 / 300 × 10 ≈ 22.7 px per
			// step. Near the edge, say x = 1075, the raw value is about 0.17. The int cast in the
			// loop would then never advance x, so the minimum of 1 guarantees progress.
			speed = Math.max(1f, ((float) (width - x)) / duration * sleep);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A do-while publishes at least once even when x already equals width, which can
			// happen because the drag is clamped to width. The dismiss in onProgressUpdate
			// therefore still fires.
			do {
				x = (int) (x + speed);
				SystemClock.sleep(sleep);
				publishProgress(x);

			} while (x < width);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			parent.layout(x, 0, x + width, height);

			if (x >= width) { // 完成右滑操作
				dismiss();
			}
		}

	}
}
