/*
 * Shows the dialog_loading layout in a Dialog with no title bar and a transparent window
 * background. The message view is looked up once in the constructor and made visible whenever
 * setMessage is called.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drarono.eonreston.R;

/**
 * Busy indicator: a spinner with a message, shown while a task runs.
 */
public class LoadingDialog extends Dialog {

	private TextView tvMessage;

	public LoadingDialog(Context context) {
		super(context);
		// Must come before setContentView; Android rejects requesting a window feature after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		tvMessage = (TextView) findViewById(R.id.tv_loading);
	}

	/** Text shown beside the spinner. */
	public void setMessage(int resId) {
		tvMessage.setText(resId);
		tvMessage.setVisibility(View.VISIBLE);
	}
}
