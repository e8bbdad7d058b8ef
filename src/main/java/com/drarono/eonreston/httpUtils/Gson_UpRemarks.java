/*
 * Holds the remark lists exchanged with the cloud. The outer object carries only the list given to
 * its setter. The nested Remarks describes one received page: the page number, the page count and
 * that page's remarks, which are only read through getters and never set in this code.
 */
package com.drarono.eonreston.httpUtils;

import com.drarono.eonreston.bean.RemarkBean;

import java.util.List;

/**
 * The remarks sent to the cloud; Remarks is the "data" of the cloud's answers that carry remarks
 * page by page (see Gson_downRemarks).
 */
public class Gson_UpRemarks {
	private List<RemarkBean> remarkList;

	public void setRemarkList(List<RemarkBean> remarkList) {
		this.remarkList = remarkList;
	}

	/**
	 * One page of remarks: the page asked for, the number of pages and the remarks on this page.
	 */
	public static class Remarks {
		private int targetPage;
		private int totalPages;
		private List<RemarkBean> recordList;

		public int getTargetPage() {
			return targetPage;
		}

		public int getTotalPages() {
			return totalPages;
		}

		public List<RemarkBean> getRecordList() {
			return recordList;
		}
	}
}
