/*
 * Declares what a sleep analysis service must provide: a night comment and factor key from one
 * SleepAnalysis plus its score points, parsing a comment JSON string of a given type into text and
 * advice points, downloading comment data by type, and week and month report advice built from a
 * current and a previous list of Analysis records. The four constants are comment type keys, each
 * equal to its own name.
 */
package com.drarono.eonreston.server;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.MySleepScortPoint;
import com.drarono.eonreston.bean.PointsBean;
import com.drarono.eonreston.bean.Report_Advice;
import com.drarono.eonreston.server.impl.AdviceComment;
import com.pelrerex.SleepAnalysis;

import java.util.List;
import java.util.Map;

public abstract class AnalysisServer {

	public abstract String getNightCommentAndFactorKey(SleepAnalysis day,
			AdviceComment adviceComments, float songAvg, MySleepScortPoint sleepScorePoint);

	public abstract CommentAdvice parseComment(String jsonString,
			String type);

	/**
	 * A plain holder with no defaults, so each getter returns null until its setter runs.
	 */
	public static class AdviceKey {
		private String name;
		private String deductMark;
		private Map<String,String> params;
		public String getDeductMark() {
			return deductMark;
		}

		public void setDeductMark(String deductMark) {
			this.deductMark = deductMark;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public void setParams(Map<String, String> params) {
			this.params = params;
		}
	}

	public static class CommentAdvice {
		/**
		 * Both public fields stay null until an implementation fills them in parseComment.
		 */
		public List<PointsBean>  adviceVos;
		public String commentStr;
	}


	public abstract void DownCommentDataFromServer(int type);


	public static final String Comment_month="Comment_month";
	public static final String Comment_week="Comment_week";
	public static final String Comment_day="Comment_day";
	public static final String Comment_night="Comment_night";
	public abstract Report_Advice getMonthComment(List<Analysis> currentMonth,
												  List<Analysis> previousMonth,
												  AdviceComment adviceComments);

	public abstract Report_Advice getWeekComment(List<Analysis> current,
										   List<Analysis> previous,
										   AdviceComment adviceComments);
}
