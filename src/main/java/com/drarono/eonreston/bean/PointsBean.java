/*
 * Public holder for what a tapped score point shows: its icon resource, chart score, indicator
 * data as string key-value pairs, and the matching advice entry.
 */
package com.drarono.eonreston.bean;

import com.drarono.eonreston.server.impl.SleepAdviceVo;

import java.util.Map;

/**
 * 描述:存放点击提示时需要的数据：图标、数据、建议
 */
public class PointsBean {
	// 指标图标
	public int icon;
	// 图表中显示的分数
	public int point;
	// 指标的指标数据
	public Map<String,String> map;
	// 指标的建议
	public SleepAdviceVo advice;

	@Override
	public String toString() {
		return "PointsBean [icon=" + icon + ", point=" + point + ", map=" + map + ", advice=" + advice + "]";
	}
}
