package com.drarono.eonreston.utils;

/**
 * FileName : FragCallBack
 * Description : Fragment回退Activity的方法
 */
public interface FragCallBack {

	/**
	 * Activity调用Fragment的回退方法
	 */
	public void goBack();
	
	/**
	 * 判断Fragment是否需要重新显示Activity主UI
	 */
	public boolean canGoBack();
	
	/**
	 * 改变主UI界面的标题、favorite、setting按钮状态
	 * @param isMainVisible 是否显示主UI
	 */
	public void changeMainHeader(boolean isMainVisible);
}
