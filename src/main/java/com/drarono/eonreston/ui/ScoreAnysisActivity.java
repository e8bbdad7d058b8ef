/*
 * Activity subclass whose initUI, findView and initListener hooks only defer to BaseActivity.
 */
package com.drarono.eonreston.ui;

public class ScoreAnysisActivity extends BaseActivity{

	@Override
	protected void initUI() {
		super.initUI();
	}

	@Override
	protected void findView() {
		super.findView();
	}

	@Override
	protected void initListener() {
		super.initListener();
	}
}
