/*
 * Holds the comment texts for one named sleep item, sorted by grade into four lists plus a risks
 * list, and picks one text for a grade by index.
 */
package com.drarono.eonreston.server.impl;

import java.io.Serializable;
import java.util.List;

public class SleepCommentVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	{name:'睡前', wonderful:[], good: [], normal:[], poor:[],risks:[]}
	 */
	
	//选项名称
	private String name;
	
	//不同项等级描述
	private List<String> wonderful;
	private List<String> good;
	private List<String> normal;
	private List<String> poor;
	private List<String> risks;
	
	
	/**
	 * Prints each list's size, or -1 for a null list, and not the texts themselves.
	 */
	@Override
	public String toString() {
		return "[name:"+name+",wonderful:"+(wonderful == null ? -1 : wonderful.size())+",good:"+(good==null?-1:good.size())+",normal:"+(normal == null ? -1 : normal.size())+",poor:"+(poor == null ? -1: poor.size())+",risks:"+(risks==null?-1:risks.size())+"]";
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<String> getWonderful() {
		return wonderful;
	}
	public void setWonderful(List<String> wonderful) {
		this.wonderful = wonderful;
	}
	public List<String> getGood() {
		return good;
	}
	public void setGood(List<String> good) {
		this.good = good;
	}
	public List<String> getNormal() {
		return normal;
	}
	public void setNormal(List<String> normal) {
		this.normal = normal;
	}
	public List<String> getPoor() {
		return poor;
	}
	public void setPoor(List<String> poor) {
		this.poor = poor;
	}
	public List<String> getRisks() {
		return risks;
	}
	public void setRisks(List<String> risks) {
		this.risks = risks;
	}
	/**
	 * Unknown keys, including "risks", return an empty string. An index at or past the list size
	 * falls back to 0, so with three normal texts index 5 yields the first. Negative indexes are
	 * not clamped. An empty or null list for the chosen key throws, and so does a null key.
	 */
	public String getSleepComment(String key, int index){
		String sleepItem = "";
		if(key.equals("poor")){
			index = index >= poor.size() ? 0 : index;
			sleepItem = poor.get(index);
		}else if(key.equals("normal")) {
			index = index >= normal.size() ? 0 : index;
			sleepItem = normal.get(index);
			}
		else if(key.equals("good")) {
			index = index >= good.size() ? 0 : index;
			sleepItem = good.get(index);
		}
		else if(key.equals("wonderful")) {
			index = index >= wonderful.size() ? 0 : index;
			sleepItem = wonderful.get(index);
		} 
		return sleepItem;
	}
	
}
