/*
 * Builds and shows the app's dialogs: timed tips, intro and error dialogs that lock an anchor view
 * while open, a sleep advice dialog filled from a SleepAdviceVo, a yes/no prompt that reports
 * through a Handler, and a blurred copy of the activity used as a dialog background. Each method
 * creates a new Dialog and shows it at once. showTips also creates its Handler on the calling
 * thread, so that thread needs a Looper.
 */
package com.drarono.eonreston.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.impl.SleepAdviceVo;
import com.drarono.eonreston.view.YesNoDialog;

import java.util.Map;

public class DialogUtil {
	public static final int DIALOG_SHOW_TIME = 1500;

	//模糊背景
	public static void blur(Dialog dialog,Activity activity){
		Rect mRect = new Rect();
		View contentView =dialog.findViewById(R.id.dialog_kuan) ;
		View mainBg =activity.findViewById(R.id.mainbg);
		mainBg.getGlobalVisibleRect(mRect);
		View decorView = activity.getWindow().getDecorView();
		// The downscale factor is 8*density/320; a getScreenDenisity value of 480 gives 12, so the
		// bitmap is 1/12 the size of mainbg's visible rectangle.
		float density = 8.0f * ActivityUtil.getScreenDenisity(activity)/320.0f;
		float[] scale = {5,3,2};
		Bitmap bitmap = Bitmap.createBitmap((int) (mRect.width() / density), (int) (mRect.height() / density), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Scaling and then translating by mainbg's top-left places that region at the bitmap
		// origin when the decor view draws.
		canvas.scale(1/density,1/density);
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.translate(-mRect.left, -mRect.top);
		decorView.draw(canvas);
		RenderScript rs = RenderScript.create(activity);
		Allocation overBlurAlloc = Allocation.createFromBitmap(rs, bitmap);
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, overBlurAlloc.getElement());
		blurScript.setInput(overBlurAlloc);
		// Three passes with radii 5, 3 and 2 run on the small bitmap; blurring at reduced size
		// gives a wider blur once the image is stretched back up.
		for (float element : scale) {
			blurScript.setRadius(element);
			blurScript.forEach(overBlurAlloc);
		}
		// The result must be copied back into the bitmap before the RenderScript context is
		// destroyed.
		overBlurAlloc.copyTo(bitmap);
		rs.destroy();
		// This copy of the blurred bitmap becomes the background of the dialog's dialog_kuan view.
		Bitmap bm = Bitmap.createBitmap(bitmap,0,0, (int) (mRect.width() / density), (int) (mRect.height() / density));
		contentView.setBackground(new BitmapDrawable(activity.getResources(),bm));

	}

	/**
	 * Each overload ends in the four-argument version, with a default display time of 1500 ms and
	 * no dismiss listener.
	 */
	public static void showTips(Context context, int contentRes) {
		String content = context.getString(contentRes);
		showTips(context, content, DIALOG_SHOW_TIME, null);
	}

	public static void showTips(Context context, String content) {
		showTips(context, content, DIALOG_SHOW_TIME, null);
	}

	public static void showTips(Context context, int contentRes, int time, DialogInterface.OnDismissListener listener) {
		String content = context.getString(contentRes);
		showTips(context, content, time, listener);
	}

	public static void showTips(Context context, String content, int time, DialogInterface.OnDismissListener listener) {
		// Nothing is shown for a finishing activity, and in that case the listener is never
		// called.
		if (context instanceof Activity) {
			if (((Activity) context).isFinishing())
				return;
		}
		final Dialog dialog = new Dialog(context, R.style.tipsDialog);
		dialog.setContentView(R.layout.toast);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Dims the window behind the tip to 30%.
		lp.dimAmount = 0.3f;
		dialog.getWindow().setAttributes(lp);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
		tvMessage.setText(content);
		// Not cancelable, so only the timed dismiss closes it, and that dismiss then triggers the
		// listener.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(listener);
		dialog.show();
		// Dismisses after time ms on the calling thread's Looper; any exception from dismiss is
		// ignored.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		}, time);
	}

	/**
	 * Resolves both resource ids through the activity, then uses the string version.
	 */
	public static void showExplinDialog(int content, int title, Activity activity, View click) {
		showExplinDialog(activity.getString(content), activity.getString(title), activity, click);

	}

	/**
	 * 显示自定义样式的dialog
	 * 
	 */
	public static void showExplinDialog(String content, String title, Activity activity, final View anchor) {
		// The anchor stays unclickable until the dialog is dismissed, whether by OK or Back, so it
		// cannot open a second copy.
		anchor.setClickable(false);
		final Dialog dialog = new Dialog(activity, R.style.FillDialog);
		dialog.setCanceledOnTouchOutside(false);
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_show_intro, null);
		WebView tv_content = (WebView) v.findViewById(R.id.tv_dialog_intro2);
		tv_content.setVisibility(View.VISIBLE);
		tv_content.setVerticalScrollBarEnabled(false);
		tv_content.setBackgroundColor(0);
		// Content is wrapped as HTML by SleepUtil and loaded with an empty base URL.
		String data = SleepUtil.getWebViewContent(content,18,-1,50);
		tv_content.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
		TextView tv_title = (TextView) v.findViewById(R.id.tv_dialog_title);
		View tv_ok = v.findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses the dialog and consumes the key; other keys fall through to
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				anchor.setClickable(true);

			}
		});
		tv_title.setText(title);
		dialog.setContentView(v);
		dialog.show();

	}

	/**
	 * 获取连接或系统出错时提示对话框
	 */
	public static void showException(Context context, int title, int content, final View anchor) {
		// The anchor is optional here; when it is null, nothing is locked or restored.
		if (anchor != null) {
			anchor.setClickable(false);
		}
		final Dialog dialog = new Dialog(context, R.style.FillDialog);
		dialog.setCanceledOnTouchOutside(false);
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_exception, null);
		TextView tv_content = (TextView) v.findViewById(R.id.tv_dialog_intro2);
		tv_content.setVisibility(View.VISIBLE);
		tv_content.setVerticalScrollBarEnabled(false);
		tv_content.setBackgroundColor(0);
		// Title and content are string resource ids passed to setText(int).
		tv_content.setText(content);
		TextView tv_title = (TextView) v.findViewById(R.id.tv_dialog_title);
		View tv_ok = v.findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (anchor != null) {
					anchor.setClickable(true);
				}

			}
		});
		tv_title.setText(title);
		dialog.setContentView(v);
		dialog.show();// 显示此前设置的dialog
	}

	/**
	 * Fills the advice dialog from SleepAdviceVo. A section with empty text is hidden, and each
	 * text goes through setReplaceStr with mParameters before SleepUtil renders it into a WebView.
	 */
	public static void createCommDialog(Context context, SleepAdviceVo data, Map<String, String> mParameters) {
		// 得到布局实例
		final Dialog dialog = new Dialog(context, R.style.FillDialog);
		View v = LayoutInflater.from(context).inflate(R.layout.activity_about_deep_sleep, null);

		TextView about_deep_title = (TextView) v.findViewById(R.id.tv_aboutDeep_title);
		about_deep_title.setText(data.getTitle());

		View ll_factor = (View) v.findViewById(R.id.ll_factor);
		RadioButton rb_aboutDeep_factors = (RadioButton) v.findViewById(R.id.rb_aboutDeep_factors);
		WebView tv_aboutDeep_factor = (WebView) v.findViewById(R.id.tv_aboutDeep_factor);
		if(TextUtils.isEmpty(data.getFactor())){
			ll_factor.setVisibility(View.GONE);
		}else{
			tv_aboutDeep_factor.setBackgroundColor(0);
			SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(data.getFactor(), mParameters), -1, 50, tv_aboutDeep_factor);
		}

		/*************************** 深睡眠是什么？ *******************************************/
		View ll_what = (View) v.findViewById(R.id.ll_what);
		RadioButton rb_aboutDeep_what = (RadioButton) v.findViewById(R.id.rb_aboutDeep_what);
		WebView tv_aboutDeep_what = (WebView) v.findViewById(R.id.tv_aboutDeep_what);
		if(TextUtils.isEmpty(data.getWhat())){
			ll_what.setVisibility(View.GONE);
		}else{
			tv_aboutDeep_what.setBackgroundColor(0);
			SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(data.getWhat(), mParameters), -1, 50, tv_aboutDeep_what);
		}

		/*************************** 深睡眠有何影响？ *******************************************/
		View ll_risk = (View) v.findViewById(R.id.ll_risks);
		ll_risk.setVisibility(View.GONE);
		if(data.getRisks() != null && data.getRisks().size() != 0){
			StringBuffer warnSB = new StringBuffer();
			for (int i=0;i<data.getRisks().size();i++) {
				if(i == data.getRisks().size()-1){
					warnSB.append(data.getRisks().get(i));
				}else{
					warnSB.append(data.getRisks().get(i)).append("\n\n");
				}
			}
			ll_what.setVisibility(View.VISIBLE);
			tv_aboutDeep_what.setBackgroundColor(0);
			SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(warnSB.toString(), mParameters), -1, 50, tv_aboutDeep_what);
		}else{
			ll_risk.setVisibility(View.GONE);
		}

		/*************************** 如何改善？ *******************************************/
		View ll_advice = (View) v.findViewById(R.id.ll_advice);
		WebView tv_aboutDeep_advice = (WebView) v.findViewById(R.id.tv_aboutDeep_advice);
		RadioButton rb_aboutDeep_advice = (RadioButton) v.findViewById(R.id.rb_aboutDeep_advice);
		// Advices are joined with a blank line between items and none after the last; an empty or
		// null list hides the advice section.
		if(data.getAdvices() != null && data.getAdvices().size() != 0){
			StringBuffer contentSB = new StringBuffer();
			for (int i=0;i<data.getAdvices().size();i++) {
				if(i == data.getAdvices().size()-1){
					contentSB.append(data.getAdvices().get(i));
				}else{
					contentSB.append(data.getAdvices().get(i)).append("\n\n");
				}
			}
			tv_aboutDeep_advice.setBackgroundColor(0);
			SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(contentSB.toString(), mParameters), -1, 50, tv_aboutDeep_advice);
		}else{
			ll_advice.setVisibility(View.GONE);
		}

		Button btn_iknow = (Button) v.findViewById(R.id.btn_i_know);
		btn_iknow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The I-know button only dismisses the dialog; no result is reported.
				dialog.dismiss();
			}
		});
		dialog.setContentView(v);
		dialog.show();// 显示此前设置的dialog

	}

	/**
	 * 显示确认对话框
	 */
	public static void showYesNoDialog(Context context, int labelTitle, int labelYes, int labelNo,
									   final Handler callbackHandler) {
		// Yes sends message 6001 and No sends 6002 to callbackHandler; with a null handler, no
		// message is sent.
		YesNoDialog yesnoDialog = new YesNoDialog(context);
		yesnoDialog.setInfo(0, labelTitle);
		yesnoDialog.setBtnLabel(labelYes, labelNo);
		yesnoDialog.setOnYesBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(6001);
				}

			}
		});
		yesnoDialog.setOnNoBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callbackHandler != null) {
					callbackHandler.sendEmptyMessage(6002);
				}

			}
		});
		yesnoDialog.show();
	}
}
