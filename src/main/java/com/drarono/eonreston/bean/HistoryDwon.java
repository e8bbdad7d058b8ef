/*
 * Holds one page of the cloud's history download as Gson reads it. parse always hands back an
 * object, so callers only need to check getData, which is null when the answer could not be read
 * or carried no data.
 */
package com.drarono.eonreston.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * One page of the cloud's history download answer: {status, msg, data:{recordCount, totalPages,
 * recordList:[{summary, detail, analysis}]}}.
 */
public class HistoryDwon {
	private Data data;

	public Data getData() {
		return data;
	}

	/**
	 * Never null: an answer that cannot be read gives an object without data.
	 */
	public static HistoryDwon parse(String json) {
		HistoryDwon his = null;
		try {
			his = new Gson().fromJson(json, HistoryDwon.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gson returns null for a null or empty string. That case and a thrown parse error both
		// end here as an empty object.
		return his == null ? new HistoryDwon() : his;
	}

	public static class Data {
		private int recordCount;
		private int totalPages;
		private List<HistoryDwon_Data_bean> recordList;

		public int getRecordCount() {
			return recordCount;
		}

		public int getTotalPages() {
			return totalPages;
		}

		public List<HistoryDwon_Data_bean> getRecordList() {
			return recordList;
		}
	}
}
