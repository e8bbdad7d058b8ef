/*
 * Holds one sleep advice entry as plain serializable properties: text fields, two string lists, a
 * heading for each section and an icon path. Each property has a getter and a setter and no
 * checks.
 */
package com.drarono.eonreston.server.impl;

import java.io.Serializable;
import java.util.List;

public class SleepAdviceVo implements Serializable {

	/**
	 * All fields start null until they are set.
	 */
	private String name;
	private String title;
	private String factor;
	private String what;
	/**
	 * Setters store the list passed in and getters return that same list, so changes a caller
	 * makes to it show up in the bean.
	 */
	private List<String> risks;
	private List<String> advices;
	
	//	title
	private String factorTitle;
	private String whatTitle;
	private String risksTitle;
	private String advicesTitle;
	
	//图标路径
	private String iconUrl;
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setFactor(String factor) {
		this.factor = factor;
	}
	public String getFactor() {
		return factor;
	}
	public void setWhat(String what) {
		this.what = what;
	}
	public String getWhat() {
		return what;
	}
	public void setFactorTitle(String factorTitle) {
		this.factorTitle = factorTitle;
	}
	public String getFactorTitle() {
		return factorTitle;
	}
	public void setWhatTitle(String whatTitle) {
		this.whatTitle = whatTitle;
	}
	public String getWhatTitle() {
		return whatTitle;
	}
	public void setRisksTitle(String risksTitle) {
		this.risksTitle = risksTitle;
	}
	public String getRisksTitle() {
		return risksTitle;
	}
	public void setAdvicesTitle(String advicesTitle) {
		this.advicesTitle = advicesTitle;
	}
	public String getAdvicesTitle() {
		return advicesTitle;
	}
	public List<String> getRisks() {
		return risks;
	}
	public void setRisks(List<String> risks) {
		this.risks = risks;
	}
	public List<String> getAdvices() {
		return advices;
	}
	public void setAdvices(List<String> advices) {
		this.advices = advices;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	/**
	 * Lists print through their own toString, and unset fields print as null.
	 */
	@Override
	public String toString() {
		return "SleepAdviceVo [name=" + name + ", title=" + title + ", factor="
				+ factor + ", what=" + what + ", risks=" + risks + ", advices="
				+ advices + ", factorTitle=" + factorTitle + ", whatTitle="
				+ whatTitle + ", risksTitle=" + risksTitle + ", advicesTitle="
				+ advicesTitle + ", iconUrl=" + iconUrl + "]";
	}
}
