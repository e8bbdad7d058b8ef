/*
 * Turns a JSON response string into an AdviceComment holding per-key advice and comment entries
 * for one language. parseJson picks the Chinese or English sections from the "data" object based
 * on SleepUtil.isSimpleChinese, then hands each section to parseAdvice or parseComment, which both
 * use jsonArray2List for their string arrays. The status, msg and data fields with their accessors
 * stand apart: parseJson fills a fresh AdviceComment and does not store it in data.
 */
package com.drarono.eonreston.bean;

import com.drarono.eonreston.server.impl.AdviceComment;
import com.drarono.eonreston.server.impl.SleepAdviceVo;
import com.drarono.eonreston.server.impl.SleepCommentVo;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.SleepUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description 下载建议与评语建议实体
 */
public class HttpDown_AdviceComment {
	private int status;
	private String msg;
	private AdviceComment data;
	public AdviceComment getData() {
		return data;
	}

	public void setData(AdviceComment data) {
		this.data = data;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	public Map<String, SleepCommentVo> parseComment(JSONObject json){
		Map<String , SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
		Iterator<String> it = json.keys();
		while(it.hasNext()){
			String key = it.next();
			try {
				// Any missing field or wrong type throws before maps.put, so that key is dropped
				// whole and the loop goes on with the next key.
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
	public Map<String, SleepAdviceVo> parseAdvice(JSONObject json){
		Map<String , SleepAdviceVo> maps = new HashMap<String, SleepAdviceVo>();
		Iterator<String> it = json.keys();
		while(it.hasNext()){
			String key = it.next();
			try {
				JSONObject jsonObj = json.getJSONObject(key);
				SleepAdviceVo sleepAdvice = new SleepAdviceVo();
				sleepAdvice.setName(jsonObj.getString("name"));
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
				
				// An entry is stored only when all eleven fields read; one failure skips this key
				// without stopping the others.
				maps.put(key, sleepAdvice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return maps;
	}
	public List<String> jsonArray2List(JSONArray json){
		List<String> list = new ArrayList<String>();
		// Elements that getString rejects are skipped, so the list can be shorter than the array;
		// the rest keep their order.
		for(int i=0;i<json.length();i++){
			try {
				list.add(json.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Always returns a non-null AdviceComment; on malformed input or a missing "data" object it
	 * comes back with no maps set.
	 */
	public AdviceComment parseJson(String result){
		AdviceComment comm = new AdviceComment();
		try {
			JSONObject jsonBase = new JSONObject(result);
			JSONObject data = jsonBase.getJSONObject("data");
			// Only one language pair is filled. Both section objects are fetched before either map
			// is set, and the parse helpers catch their own errors, so the pair is set together or
			// not at all.
			if(SleepUtil.isSimpleChinese(SleepApplication.getScreenManager())){
				JSONObject zhComm = data.getJSONObject("zhComments");
				JSONObject zhAdvice = data.getJSONObject("zhAdvices");
				comm.setZhAdvices(parseAdvice(zhAdvice));
				comm.setZhComments(parseComment(zhComm));
			}else{
				JSONObject enAdvices = data.getJSONObject("enAdvices");
				JSONObject enComm = data.getJSONObject("enComments");
				comm.setEnAdvices(parseAdvice(enAdvices));
				comm.setEnComments(parseComment(enComm));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comm;
	}
}
