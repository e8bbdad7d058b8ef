/*
 * Runs a frame-by-frame connecting animation on the sleep button image and hides a message view
 * while it plays. The running drawable is kept in a field, so a second begin first stops the
 * earlier one. Stop acts only while an animation is running, and then puts back the static button
 * image.
 */
package com.drarono.eonreston.fragment.sleep;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.SleepLog;

public class SleepAnimUtill{
	private AnimationDrawable connectAnim;
	private TextView showMsg;
	public SleepAnimUtill(TextView showMsg){
		this.showMsg=showMsg;
	}
	public void beginAnim_conning(ImageView ivSleepLabel,Activity activity) {
		if(activity==null)
			return;
		SleepLog.e(getClass(), "beginAnim_conning");
		if (connectAnim != null && connectAnim.isRunning()) {
			connectAnim.stop();
		}
		ivSleepLabel.setImageDrawable(activity.getResources().getDrawable(R.drawable.begin_slepp_connecting));
		// The cast holds only if begin_slepp_connecting is an animation-list drawable; any other
		// resource type throws ClassCastException here.
		connectAnim = (AnimationDrawable) ivSleepLabel.getDrawable();

		connectAnim.start();
		showMsg.setVisibility(View.INVISIBLE);
	}
	
	public void stopAnim_conning(ImageView ivSleepLabel) {
		if (connectAnim != null && connectAnim.isRunning()) {
			connectAnim.stop();
			ivSleepLabel.clearAnimation();
			ivSleepLabel.setImageResource(R.drawable.btn_start2_text);
		}
	}
}
