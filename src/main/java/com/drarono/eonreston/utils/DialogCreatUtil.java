/*
 * Creates dialogs for one screen and keeps the last one of each kind in a field.
 * haveSomeDialogShow reads those fields, and the cancel methods dismiss a dialog and clear its
 * field. Each show method returns without a dialog when ActivityUtil reports the activity as not
 * alive. The two-button and progress methods first dismiss their previous dialog, so at most one
 * of each kind is on screen. The two message dialogs share one layout and the window setup in
 * createDialog, and differ only in which buttons stay visible and how clicks are handled.
 */
package com.drarono.eonreston.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.view.LoadingDialog;

/**
 * Builds and keeps the dialogs of one screen: a message with one button, a message with two
 * buttons (clicks reported with the ids R.id.tv_close and R.id.tv_ok) and a progress dialog.
 */
public class DialogCreatUtil {

	/**
	 * Last single-button dialog shown; it is only read by haveSomeDialogShow.
	 */
	private Dialog singleBtnDialog;
	/**
	 * Current two-button dialog. showDialogWith2Btn calls cancel2BtnDialog before replacing it, so
	 * a visible one is never lost from this field.
	 */
	private Dialog twoBtnDialog;
	/**
	 * Current progress dialog, replaced and cleared the same way through cancelProgressDialog.
	 */
	private LoadingDialog progressDialog;

	/**
	 * Shared window setup: no title bar, content 280 dp wide with its height fitting the content,
	 * and a transparent window background so that only the layout's own background shows.
	 */
	private static Dialog createDialog(Activity activity, View content) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content, new ViewGroup.LayoutParams(DensityUtil.dip2px(activity, 280),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	/** A message with an OK button that closes it; a null or empty title hides the title. */
	public void showSingleBtnDialog(String title, String content, Activity activity) {
		if (!ActivityUtil.changeActivityIsAlive(activity)) {
			return;
		}
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_defaultlayout, null);
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		((TextView) v.findViewById(R.id.tv_content)).setText(content);
		// The shared layout holds both buttons; this dialog keeps only tv_ok, which always just
		// dismisses.
		v.findViewById(R.id.tv_close).setVisibility(View.GONE);
		TextView ok = (TextView) v.findViewById(R.id.tv_ok);
		ok.setText(android.R.string.ok);
		// Final so that the click listener below can dismiss this exact dialog.
		final Dialog dialog = createDialog(activity, v);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		singleBtnDialog = dialog;
		dialog.show();
	}

	/**
	 * A message with two buttons: closeBtnRes labels R.id.tv_close, okBtnRes labels R.id.tv_ok.
	 * Both clicks go to listener (the buttons carry tag as their tag), which closes the dialog
	 * with cancel2BtnDialog; without a listener a click just closes it. titleRes 0 = no title.
	 */
	public void showDialogWith2Btn(int titleRes, int contentRes, int closeBtnRes, int okBtnRes, String tag,
			final View.OnClickListener listener, Activity activity) {
		if (!ActivityUtil.changeActivityIsAlive(activity)) {
			return;
		}
		// A two-button dialog still on screen is closed before its field is overwritten.
		cancel2BtnDialog();
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_defaultlayout, null);
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
		if (titleRes == 0) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(titleRes);
		}
		((TextView) v.findViewById(R.id.tv_content)).setText(contentRes);
		TextView close = (TextView) v.findViewById(R.id.tv_close);
		TextView ok = (TextView) v.findViewById(R.id.tv_ok);
		close.setText(closeBtnRes);
		ok.setText(okBtnRes);
		// Both buttons carry the same tag, so a shared listener can tell which request the click
		// belongs to, and view.getId() tells which button was pressed.
		close.setTag(tag);
		ok.setTag(tag);
		final Dialog dialog = createDialog(activity, v);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a listener the dialog stays open until the listener closes it, for example
				// through cancel2BtnDialog.
				if (listener != null) {
					listener.onClick(view);
				} else {
					dialog.dismiss();
				}
			}
		};
		close.setOnClickListener(click);
		ok.setOnClickListener(click);
		twoBtnDialog = dialog;
		dialog.show();
	}

	public void cancel2BtnDialog() {
		if (twoBtnDialog != null && twoBtnDialog.isShowing()) {
			twoBtnDialog.dismiss();
		}
		// Cleared even when the dialog was already dismissed, so haveSomeDialogShow no longer
		// counts it.
		twoBtnDialog = null;
	}

	/** True while one of the dialogs of this object is on screen. */
	public boolean haveSomeDialogShow() {
		return (singleBtnDialog != null && singleBtnDialog.isShowing())
				|| (twoBtnDialog != null && twoBtnDialog.isShowing())
				|| (progressDialog != null && progressDialog.isShowing());
	}

	public void showProgressDialog(int msgRes, Activity activity, boolean cancelable) {
		if (!ActivityUtil.changeActivityIsAlive(activity)) {
			return;
		}
		// Only one progress dialog at a time: the previous one is dismissed before the new one
		// replaces the field.
		cancelProgressDialog();
		progressDialog = new LoadingDialog(activity);
		progressDialog.setMessage(msgRes);
		progressDialog.setCancelable(cancelable);
		// Touches outside never close it; the back key can close it only when cancelable is true.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}
