/*
 * Toggles a report-loading panel found by id inside the given view, which must contain all four
 * views. While loading, it hides the refresh button, shows the loading text and plays a frame
 * animation. Otherwise it shows the refresh button and the refresh text. anim_creatLoad also shows
 * or hides MainActivity's right button and is the only method here that shows or hides the whole
 * panel.
 */
package com.drarono.eonreston.ui.help;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.ActivityUtil;

public class CreateLoadView {

	private LinearLayout ll_loading;
	private ImageView img_loading;
	private TextView tv_loading;
	private Button refresh;
	private String loadTxt, refreshTxt;

	private AnimationDrawable anim_createReport;// 生成报表的加载动画
	
	public CreateLoadView(View mainView, View.OnClickListener refreshOnClick) {
		initViews(mainView);
		refresh.setOnClickListener(refreshOnClick);
		// These default texts come from string resources; a later setText changes them only from
		// the next view_creatLoad call onward.
		setText(SleepApplication.getScreenManager().getString(R.string.createReport),
				SleepApplication.getScreenManager().getString(R.string.label_refresh));
	}

	private void initViews(View mainView) {
		ll_loading = (LinearLayout)mainView.findViewById(R.id.ll_loadingReport);
		img_loading = (ImageView)mainView.findViewById(R.id.img_load_anim);
		tv_loading = (TextView)mainView.findViewById(R.id.tv_loading);
		refresh = (Button)mainView.findViewById(R.id.btn_refresh);
	}

	public void setText(String loading, String refresh) {
		this.loadTxt = loading;
		this.refreshTxt = refresh;
	}

	/**
	 * 切换加载中/刷新状态
	 */
	public void view_creatLoad(boolean isLoad) {
		if (isLoad) {
			refresh.setVisibility(View.GONE);
			tv_loading.setText(loadTxt);
			img_loading.setVisibility(View.VISIBLE);
		} else {
			refresh.setVisibility(View.VISIBLE);
			tv_loading.setText(refreshTxt);
			img_loading.setVisibility(View.GONE);
		}
	}

	public boolean creatLoadIsShow() {
		return ll_loading.getVisibility() == View.VISIBLE;
	}

	public void anim_creatLoad(boolean isReporting, Fragment fragment) {
		MainActivity act = null;
		if(fragment != null)
			act = (MainActivity)fragment.getActivity();
		if (isReporting) {
			if(ActivityUtil.changeActivityIsAlive(act))
				act.setRightBtnVisible(false);
			view_creatLoad(true);
			ll_loading.setVisibility(View.VISIBLE);
			// The animation resource is loaded as the image, and its drawable is cast to
			// AnimationDrawable and started.
			img_loading.setImageResource(R.anim.headview_loading);
			anim_createReport = (AnimationDrawable) img_loading.getDrawable();
			anim_createReport.start();
		} else {
			if(ActivityUtil.changeActivityIsAlive(act))
				act.setRightBtnVisible(true);
			// The panel is hidden only if this instance has started the animation before;
			// otherwise a stop request leaves the panel as it is.
			if (anim_createReport != null) {
				anim_createReport.stop();
				ll_loading.setVisibility(View.GONE);
			}
		}

	}

}
