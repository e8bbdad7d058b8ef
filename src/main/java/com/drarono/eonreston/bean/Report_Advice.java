/*
 * Groups one comment text with the advice entries collected for it; entries are appended in call
 * order through addSleepAdviceVo.
 */
package com.drarono.eonreston.bean;

import com.drarono.eonreston.server.impl.SleepAdviceVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:报告中主要建议的内容
 */
public class Report_Advice {
	private String comment;
	// 针对这一个数据的所有建议的集合
	private List<SleepAdviceVo> risks = new ArrayList<SleepAdviceVo>();
	
	public void addSleepAdviceVo(SleepAdviceVo advice){
		risks.add(advice);
	}

	/**
	 * Returns the live list, so changes made by the caller show up here.
	 */
	public List<SleepAdviceVo> getRisks() {
		return risks;
	}


	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
