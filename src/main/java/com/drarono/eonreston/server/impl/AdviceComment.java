/*
 * Turns a JSON response holding sleep advice and comment texts into an AdviceComment. parseJson
 * reads the version and then only one language block, chosen by whether the screen manager reports
 * simplified Chinese. In that block, parseAdvice maps each key to a SleepAdviceVo, and
 * parseComment1 fills a SleepCommentVo for each of the four Comment_ keys; both use jsonArray2List
 * for string arrays. Parse errors are printed and skipped, so callers get partial data rather than
 * exceptions.
 */
package com.drarono.eonreston.server.impl;

import android.text.TextUtils;

import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceComment {

	/**
	 * Read from data.version; stays 0 when parseJson gets empty input or fails before reading it.
	 */
	private int Verson;
	/**
	 * Keyed by the JSON key of each entry in the language block; a parse fills only one language's
	 * pair of maps, and the other pair stays null.
	 */
	private Map<String, SleepAdviceVo> zhAdvices;
	private Map<String, SleepAdviceVo> enAdvices;
	private Map<String, SleepCommentVo> zhComments;
	private Map<String, SleepCommentVo> enComments;

	public Map<String, SleepAdviceVo> getZhAdvices() {
		return zhAdvices;
	}

	public void setZhAdvices(Map<String, SleepAdviceVo> zhAdvices) {
		this.zhAdvices = zhAdvices;
	}

	public Map<String, SleepAdviceVo> getEnAdvices() {
		return enAdvices;
	}

	public void setEnAdvices(Map<String, SleepAdviceVo> enAdvices) {
		this.enAdvices = enAdvices;
	}

	public Map<String, SleepCommentVo> getZhComments() {
		return zhComments;
	}

	public void setZhComments(Map<String, SleepCommentVo> zhComments) {
		this.zhComments = zhComments;
	}

	public Map<String, SleepCommentVo> getEnComments() {
		return enComments;
	}

	public void setEnComments(Map<String, SleepCommentVo> enComments) {
		this.enComments = enComments;
	}

	public int getVerson() {
		return Verson;
	}

	public void setVerson(int verson) {
		Verson = verson;
	}

	/**
	 * Builds one SleepCommentVo per key; an entry missing name or any of the five arrays throws
	 * inside the loop, so only that key is left out of the map.
	 */
	public Map<String, SleepCommentVo> parseComment(JSONObject json) {
		Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
		@SuppressWarnings("unchecked")
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject advicJson = json.getJSONObject(key);
				SleepCommentVo comm = new SleepCommentVo();
				comm.setName(advicJson.getString("name"));
				comm.setGood(jsonArray2List(advicJson.getJSONArray("good")));
				comm.setNormal(jsonArray2List(advicJson.getJSONArray("normal")));
				comm.setPoor(jsonArray2List(advicJson.getJSONArray("poor")));
				comm.setWonderful(jsonArray2List(advicJson.getJSONArray("wonderful")));
				comm.setRisks(jsonArray2List(advicJson.getJSONArray("risks")));
				maps.put(key, comm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return maps;
	}
	
	/**
	 * Unlike parseComment, this always returns an object: on a missing field it keeps whatever was
	 * set before the failing getter, e.g. with normal absent, name and good are set and the later
	 * lists stay unset.
	 */
	public SleepCommentVo parseComment1(JSONObject advicJson) {
		SleepCommentVo comm = new SleepCommentVo();
		try {
			comm.setName(advicJson.getString("name"));
			comm.setGood(jsonArray2List(advicJson.getJSONArray("good")));
			comm.setNormal(jsonArray2List(advicJson.getJSONArray("normal")));
			comm.setPoor(jsonArray2List(advicJson.getJSONArray("poor")));
			comm.setWonderful(jsonArray2List(advicJson.getJSONArray("wonderful")));
			comm.setRisks(jsonArray2List(advicJson.getJSONArray("risks")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comm;
	}

	public Map<String, SleepAdviceVo> parseAdvice(JSONObject json) {
		Map<String, SleepAdviceVo> maps = new HashMap<String, SleepAdviceVo>();
		@SuppressWarnings("unchecked")
		Iterator<String> it = json.keys();
		// Declared outside the loop so the catch can log it; if an entry fails on its own name
		// field, the log shows the previous entry's name, or an empty string for the first.
		String name = "";
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject jsonObj = json.getJSONObject(key);
				SleepAdviceVo sleepAdvice = new SleepAdviceVo();
				name = jsonObj.getString("name");
				sleepAdvice.setName(name);
				sleepAdvice.setAdvices(jsonArray2List(jsonObj.getJSONArray("advices")));
				sleepAdvice.setAdvicesTitle(jsonObj.getString("advicesTitle"));
				sleepAdvice.setFactor(jsonObj.getString("factor"));
				sleepAdvice.setFactorTitle(jsonObj.getString("factorTitle"));
				sleepAdvice.setRisks(jsonArray2List(jsonObj.getJSONArray("risks")));
				sleepAdvice.setRisksTitle(jsonObj.getString("risksTitle"));
				sleepAdvice.setTitle(jsonObj.getString("title"));
				sleepAdvice.setWhat(jsonObj.getString("what"));
				sleepAdvice.setWhatTitle(jsonObj.getString("whatTitle"));
				sleepAdvice.setIconUrl(jsonObj.getString("iconUrl"));
				// Reached only when all eleven fields parse; any failure skips this key entirely.
				maps.put(key, sleepAdvice);
			} catch (JSONException e) {
				SleepLog.e(getClass(), "解析：" + name);
				e.printStackTrace();
			}
		}
		return maps;
	}

	/**
	 * An element that getString rejects is skipped, so the returned list can be shorter than the
	 * array.
	 */
	public List<String> jsonArray2List(JSONArray json) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < json.length(); i++) {
			try {
				list.add(json.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Fills and returns a fresh AdviceComment rather than this object; null or empty input yields
	 * one with version 0 and all four maps null.
	 */
	public AdviceComment parseJson(String result) {
		AdviceComment comm = new AdviceComment();
		if (!TextUtils.isEmpty(result)) {
			JSONObject data;
			try {
				data = new JSONObject(result).getJSONObject("data");
				// Set before the language blocks, so a later parse failure still leaves the
				// version in the result.
				comm.setVerson(data.getInt("version"));
				if (SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())) {
					JSONObject zhAdvice = data.getJSONObject("zhAdvices");
					comm.setZhAdvices(parseAdvice(zhAdvice));
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					// Each Comment_ key must exist in the block: a missing one throws out of the
					// whole branch, so setZhComments is not reached, though the advices already
					// set remain.
					maps.put("Comment_day", this.parseComment1(zhAdvice.getJSONObject("Comment_day")));
					maps.put("Comment_night", this.parseComment1(zhAdvice.getJSONObject("Comment_night")));
					maps.put("Comment_month", this.parseComment1(zhAdvice.getJSONObject("Comment_month")));
					maps.put("Comment_week", this.parseComment1(zhAdvice.getJSONObject("Comment_week")));

					comm.setZhComments(maps);
				} else {
					JSONObject enAdvices = data.getJSONObject("enAdvices");
					comm.setEnAdvices(parseAdvice(enAdvices));
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day", this.parseComment1(enAdvices.getJSONObject("Comment_day")));
					maps.put("Comment_night", this.parseComment1(enAdvices.getJSONObject("Comment_night")));
					maps.put("Comment_month", this.parseComment1(enAdvices.getJSONObject("Comment_month")));
					maps.put("Comment_week", this.parseComment1(enAdvices.getJSONObject("Comment_week")));
					comm.setEnComments(maps);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return comm;
	}

}
