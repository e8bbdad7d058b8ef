/*
 * Shows a night's score breakdown. load reads the advice of the Analysis given through
 * setAnalysis, parses it on a worker thread and posts the result as message 1 to a main-looper
 * handler. The handler refills the points list, sets the comment and no-data texts, and sizes the
 * list to its rows. setAnalysis must be called before the view is created, because load runs from
 * onCreateView and reads the analysis only once. The points list is shared by the adapter, the
 * click listener and the handler, and it is changed only on the main thread.
 */
package com.drarono.eonreston.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.PointsBean;
import com.drarono.eonreston.server.AnalysisServer;
import com.drarono.eonreston.server.impl.AnalysisServerImpi;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Breakdown of a night's score: the night comment and the points deducted per factor, read from
 * the analysis' advice (AnalysisServerImpi.parseComment with Comment_night). A tap on a factor
 * explains it. Shown by DaySummaryFragment in place of the ring.
 */
public class DaySummaryScorePoint extends Fragment {
	private static final String TAG = DaySummaryScorePoint.class.getSimpleName();

	/** True while a breakdown is open: MainActivity's Back then closes it. */
	public static boolean ScorePointShowing = false;

	/**
	 * Must be set before onCreateView. When it is null, or its advice is empty, no parse runs: the
	 * comment is hidden and the no-data text is shown.
	 */
	private Analysis analysis;
	private TextView tvComment, tvNoPoints;
	private ListView listPoints;
	/**
	 * Rows of the list. Only the handler changes them, on the main thread, so the adapter and the
	 * click listener read them on the same thread.
	 */
	private List<PointsBean> points = new ArrayList<PointsBean>();
	private String comment;

	public void setAnalysis(Analysis analysis) {
		this.analysis = analysis;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_score_anysis, null);
		tvComment = (TextView) v.findViewById(R.id.tv_comm_comment);
		tvNoPoints = (TextView) v.findViewById(R.id.tv_nodata);
		listPoints = (ListView) v.findViewById(R.id.list_Points);
		// The adapter is attached before load, so the list shows the empty points list until the
		// handler fills it.
		listPoints.setAdapter(adapter);
		listPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes points directly, because no header or footer rows are added
				// to this list.
				PointsBean bean = points.get(position);
				// A row without advice has nothing to explain, so a tap on it does nothing.
				if (bean.advice != null) {
					DialogUtil.createCommDialog(getActivity(), bean.advice, bean.map);
				}
			}
		});
		load();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Drops a result still waiting in the queue. A thread that is still parsing can post after
		// this point, and the getView check in handleMessage then ignores its message.
		handler.removeMessages(1);
		super.onDestroyView();
	}

	/** Reads the comment and the deductions off the UI thread (the advice texts are in the DB). */
	private void load() {
		// The advice is read once on the main thread and captured as final, so the worker never
		// touches the field.
		final String advice = analysis == null ? null : analysis.getAdvice();
		new Thread() {
			public void run() {
				AnalysisServer.CommentAdvice result = null;
				if (advice != null && advice.length() > 0) {
					try {
						result = new AnalysisServerImpi().parseComment(advice, AnalysisServer.Comment_night);
					} catch (RuntimeException e) {
						// The advice texts of this language are missing: no comment to show.
						LogUtil.showMsg(TAG + " parseComment failed:" + e);
					}
				}
				// A null result is posted too, so a failed or skipped parse still clears the list
				// and shows the no-data text.
				handler.obtainMessage(1, result).sendToTarget();
			}
		}.start();
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ignores messages that arrive after the view is gone or the activity has closed.
			if (msg.what != 1 || getView() == null || !ActivityUtil.changeActivityIsAlive(getActivity())) {
				return;
			}
			AnalysisServer.CommentAdvice result = (AnalysisServer.CommentAdvice) msg.obj;
			points.clear();
			comment = null;
			if (result != null) {
				comment = result.commentStr;
				if (result.adviceVos != null) {
					points.addAll(result.adviceVos);
				}
			}
			tvComment.setText(comment == null ? "" : comment);
			// An empty comment hides the view, just as a missing one does.
			tvComment.setVisibility(comment == null || comment.length() == 0 ? View.GONE : View.VISIBLE);
			tvNoPoints.setVisibility(points.size() == 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
			// The breakdown sits in the summary's scroll view: the list is as tall as its rows.
			ViewGroup.LayoutParams lp = listPoints.getLayoutParams();
			// The height is the sum of the rows measured now, after notifyDataSetChanged, so it
			// must be recomputed whenever points changes.
			lp.height = ActivityUtil.getListViewHeightBasedOnChildren(listPoints);
			listPoints.setLayoutParams(lp);
		}
	};

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return points.size();
		}

		@Override
		public Object getItem(int position) {
			return points.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Views are recycled, so both branches below set the icon and the label, and a
				// reused row keeps nothing of its previous bean.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_points, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.img_item_point);
			TextView label = (TextView) convertView.findViewById(R.id.tv_item_point_label);
			TextView score = (TextView) convertView.findViewById(R.id.tv_item_point_score);
			View line = convertView.findViewById(R.id.item_line);
			PointsBean bean = points.get(position);
			if (bean.advice != null) {
				icon.setImageResource(AnalysisServerImpi.getAdviceResId(bean.advice.getName()));
				label.setText(bean.advice.getTitle());
			} else {
				icon.setImageResource(R.drawable.default_icon);
				label.setText("");
			}
			// Only positive deductions are shown, with a minus sign: point 5 gives "-5", and point
			// 0 leaves the cell blank.
			score.setText(bean.point > 0 ? "-" + bean.point : "");
			// The divider under the last row is made INVISIBLE rather than GONE, so it is hidden
			// but still takes its space.
			line.setVisibility(position == points.size() - 1 ? View.INVISIBLE : View.VISIBLE);
			return convertView;
		}
	};
}
