/*
 * Builds the rows of a list of chart summaries: one row per GraphBean, plus a final row holding an
 * editor button. Each data row inflates a layout chosen by the bean's icon drawable and fills in
 * the icon, label, unit and range text. For sleep duration it also fills a second label and range
 * from the paired secondeBean. Only the row at the selected index gets a LineGraphView from
 * createLineGraph. That graph's x-axis depends on whether the adapter shows a week or a month, and
 * its y-axis range and labels depend on the metric, with getVerLabels producing evenly spaced y
 * labels.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.fragment.MonthCommFragment;
import com.drarono.eonreston.fragment.WeekCommFragment;
import com.drarono.eonreston.ui.EditorGraphViews;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphsListAdapter extends BaseAdapter {
	private List<GraphBean> datas;
	private Context context;
	private byte selelctIndex = 0;
	private boolean isWeek;
	private Fragment frag;

	public GraphsListAdapter(List<GraphBean> datas, Context context,
			Fragment frag, boolean isWeek) {
		super();
		this.datas = datas;
		this.context = context;
		this.frag = frag;
		this.isWeek = isWeek;
	}
	
	/**
	 * Ignores datas.size(), the position of the editor row, so choosing that row keeps the
	 * previous selection.
	 */
	public void setSelectIndex(byte selectIndex) {
		if(selectIndex!=datas.size()){			
			this.selelctIndex = selectIndex;
		}
	}

	public byte getSelectIndex() {
		return selelctIndex;
	}

	@Override
	public int getCount() {
		// One more than the bean count, to make room for the trailing editor row.
		return datas.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row of either kind is inflated anew; convertView is not reused.
		if (position == getCount() - 1) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_graph_editor, null);
			Button editor = (Button) convertView
					.findViewById(R.id.item_graph_editor);
			editor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context, EditorGraphViews.class);
					// The request code tells the fragment where the editor was opened: 18 from the
					// week fragment, 33 from the month fragment. Any other fragment type launches
					// nothing.
					in.putExtra("FromLabel", (byte) 18);
					if (frag instanceof WeekCommFragment) {
						frag.startActivityForResult(in, 18);
					} else if (frag instanceof MonthCommFragment) {
						frag.startActivityForResult(in, 33);
					}
				}
			});
		} else {
			GraphBean bean = datas.get(position);
			
			TextView rang1_2 = null,nameLabel2=null,unit2=null,range2=null,range2_2=null;
			ImageView compareImg2=null;
			
			// Sleep duration uses a layout with a second set of fields for its paired bean; every
			// other metric uses the single-value layout.
			switch (bean.iconRes) {
			//睡眠时长
			case R.drawable.icon_chart_sleeptime:
				LayoutInflater infter = LayoutInflater.from(context);
				convertView = infter.inflate(
						R.layout.item_graph_style4, null);
				
				break;
			default:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_graphview1, null);
				break;
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.item_graph_img);
			TextView nameLabel = (TextView) convertView
					.findViewById(R.id.item_graph_label);
			
			TextView unit = (TextView) convertView
					.findViewById(R.id.item_graph_unit);
			TextView range = (TextView) convertView
					.findViewById(R.id.item_graph_range1_1);
			LinearLayout LlView = (LinearLayout) convertView
					.findViewById(R.id.item_draw);
			ImageView compareImg = (ImageView) convertView
					.findViewById(R.id.item_graph_img1);
			
			// The second set of views is looked up only when a paired bean exists, so the
			// sleep-duration branch below requires secondeBean to be set.
			if(bean.secondeBean!=null){
				nameLabel2 = (TextView) convertView
						.findViewById(R.id.item_graph_label2);
				unit2 = (TextView) convertView
						.findViewById(R.id.item_graph_unit2);
				range2 = (TextView) convertView
						.findViewById(R.id.item_graph_range2_1);
				rang1_2 = (TextView) convertView
						.findViewById(R.id.item_graph_range1_2);
				range2_2 = (TextView) convertView
						.findViewById(R.id.item_graph_range2_2);
				compareImg2 = (ImageView) convertView
						.findViewById(R.id.item_graph_img2);
			}
			
			icon.setImageResource(bean.iconRes);
			nameLabel.setText(context.getResources().getString(bean.nameLabelRes));
			// A zero resource id means no comparison image, and the view is hidden; the unit below
			// follows the same rule.
			if(bean.compareIconRes == 0){
				compareImg.setVisibility(ViewGroup.GONE);
			}else{
				compareImg.setImageResource(bean.compareIconRes);
				compareImg.setVisibility(ViewGroup.VISIBLE);
			}
			if(bean.unitNameRes == 0){
				unit.setVisibility(ViewGroup.GONE);
			}else{
				unit.setText(context.getResources().getString((bean.unitNameRes)));
				unit.setVisibility(ViewGroup.VISIBLE);
			}
			
			range.setText(bean.rangeStr);
			
			switch (bean.iconRes) {
			//睡眠时长
			case R.drawable.icon_chart_sleeptime:
				
				//设置睡眠时长显示
				String[] rangs = bean.rangeStr.split(":");
				// Replaces the text set above. rangeStr must contain a colon: "7:30" splits into
				// "7" for the first field and "30" for the second, and the paired bean's string is
				// split the same way.
				range.setText(rangs[0]);
				rang1_2.setText(rangs[1]);
				
				rangs = bean.secondeBean.rangeStr.split(":");
				range2.setText(rangs[0]);
				range2_2.setText(rangs[1]);
				
				// This setText receives a string resource id, not text.
				nameLabel2.setText(bean.secondeBean.nameLabelRes);
				
				compareImg2.setImageResource(bean.secondeBean.compareIconRes);
				//设置单位隐藏
				unit2.setVisibility(ViewGroup.GONE);
				break;
			default:
				break;
			}
			// Only the selected row draws its chart, and its container is cleared before the new
			// graph is added.
			if(position == selelctIndex){
				LlView.setVisibility(ViewGroup.VISIBLE);
				LlView.removeAllViews();
				LineGraphView graph = createLineGraph(bean, false);
				LlView.addView(graph);
			}
		}
		return convertView;
	}

	private LineGraphView createLineGraph(GraphBean bean, boolean withRightLabel) {
		LineGraphView graph = new LineGraphView(context, "", withRightLabel);
		graph.HorizontalLableShowTop=true;
		GraphViewSeries.GraphViewSeriesStyle graphViewStyle = new GraphViewSeries.GraphViewSeriesStyle(
				Color.WHITE, 2);
		GraphViewSeries series = new GraphViewSeries("",
				graphViewStyle, bean.datas);
		graph.addSeries(series);
		// Month charts span x from 1 to 30, week charts from -1 to 8.
		if(!isWeek){
			graph.setViewPort(1, 30);
		}else {
			graph.setViewPort(-1, 8);
		}
		graph.setDrawDataPoints(true);
		graph.setDataPointsRadius(DensityUtil.dip2px(context, 3));
		GraphViewStyle sleepTime_gvs = graph.getGraphViewStyle();
		sleepTime_gvs.setLegendBorder(DensityUtil.dip2px(context, 12));
		ArrayList<String> horlabels = new ArrayList<String>();
		horlabels.clear();
		if(!isWeek){
			sleepTime_gvs.setNumHorizontalLabels(7);
		}else {
			sleepTime_gvs.setNumHorizontalLabels(9);
			// After addAll inserts the day names at index 1, the two blank strings sit at both
			// ends; seven names in arr_week give the nine labels set above.
			horlabels.add("");
			horlabels.add("");
			horlabels.addAll(1, Arrays.asList(context.getResources().getStringArray(R.array.arr_week)));
			String[] strs = new String[horlabels.size()];
			graph.setHorizontalLabels(horlabels.toArray(strs));
		}
		sleepTime_gvs.setHorizontalLabelsColor(Color.parseColor("#77afcf"));
		sleepTime_gvs.setVerticalLabelsColor(context.getResources().getColor(
				R.color.white_50));
		sleepTime_gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
		sleepTime_gvs.setVerticalLabelsWidth(DensityUtil.dip2px(context, 30));
		switch (bean.iconRes) {
		case R.drawable.icon_chart_heartbeat:
		case R.drawable.heart_w2x:
			// 心率
			sleepTime_gvs.setNumVerticalLabels(4);
			// Heart rate uses a fixed 0 to 150 axis with four labels, and setRect is given 50 to
			// 100 in the white_15 colour.
			graph.setMinMaxY(0, 150);
			graph.setRect(50, 100, context.getResources()
					.getColor(R.color.white_15));
			break;
		case R.drawable.icon_chart_breath:
		case R.drawable.huxi_whitebg:
			// 呼吸率
			sleepTime_gvs.setNumVerticalLabels(4);
			graph.setMinMaxY(0, 30);
			graph.setRect(10, 20, context.getResources()
					.getColor(R.color.white_15));
			break;
		case R.drawable.icon_chart_sleeptime:
			// 睡眠时长
			sleepTime_gvs.setNumVerticalLabels(6);
			// bean.max is divided by 60 with integer division and then 1 is added, so a max of 450
			// gives 8. That value goes with 0 and 5 to SleepUtil.getGraphMaxValue for the top of
			// the axis, and the paired bean's data is drawn as a second series.
			graph.setMinMaxY(0, SleepUtil.getGraphMaxValue(0, bean.max/60+1, 5));
			GraphViewSeries.GraphViewSeriesStyle graphViewStyle2 = new GraphViewSeries.GraphViewSeriesStyle(context.getResources().getColor(R.color.graph_right_label_color), 2);
			GraphViewSeries series2 = new GraphViewSeries("",
					graphViewStyle2, bean.secondeBean.datas);
			graph.addSeries(series2);
			break;
		case R.drawable.icon_chart_bedtime:
		case R.drawable.icon_chart_getup:
			// 睡觉时间 起床时间
			int count = 4, yMax = SleepUtil.getGraphMaxValue(bean.min, bean.max,
					count);
			// count rises to 5 for the label count and drops back to 4 for getVerLabels, because n
			// intervals need n + 1 labels. bean.min and the computed yMax bound the axis, and the
			// clock labels wrap at 24.
			sleepTime_gvs.setNumVerticalLabels(count += 1);
			graph.setMinMaxY(bean.min, yMax);
			graph.setVerticalLabels(getVerLabels(bean.min, yMax, --count, true));
			break;
		case R.drawable.icon_chart_fallsleep:
			// 入睡时长
			count = 3;
			yMax = SleepUtil.getGraphMaxValue(bean.min, bean.max, count);
			sleepTime_gvs.setNumVerticalLabels(count += 1);
			graph.setMinMaxY(bean.min, yMax);
			graph.setVerticalLabels(getVerLabels(bean.min, yMax, --count, false));
			break;
		default:
			count = 3;
			yMax = SleepUtil.getGraphMaxValue(bean.min, bean.max, count);
			sleepTime_gvs.setNumVerticalLabels(count += 1);
			graph.setMinMaxY(bean.min, yMax);
			graph.setVerticalLabels(getVerLabels(bean.min, yMax, --count, true));
			break;
		}
		return graph;
	}

	/**
	 * 将Y轴按照spaceNum等分
	 */
	public String[] getVerLabels(int min, int max, int spaceNum, boolean isTime) {
		String[] rightVerLabels = new String[spaceNum + 1];
		// When the range is smaller than spaceNum, min is lowered so the integer step is at least
		// 1: for min 5, max 6 and spaceNum 4, min becomes 2 and the step 1.
		if(max - min<spaceNum)
			min = max - spaceNum;
		// Integer step, so the top label equals max only when the range divides evenly.
		int j = (max - min) / spaceNum;

		// Labels are stored top-down, with the highest at index 0. For min 22, max 30, spaceNum 4
		// and isTime true, the step is 2, so the values 22, 24, 26, 28, 30 wrap to 22, 0, 2, 4, 6
		// and the array reads 06, 04, 02, 00, 22.
		for (int i = 0; i < rightVerLabels.length; i++) {
			int right = min + j * i;
			if (isTime)
				right = right % 24;
			if (right < 10) {
				rightVerLabels[spaceNum - i] = "0" + String.valueOf(right);
			} else
				rightVerLabels[spaceNum - i] = String.valueOf(right);
		}
		return rightVerLabels;
	}

	/**
	 * Data holder for one chart row; compareIconRes and unitNameRes use 0 to mean none, and for
	 * sleep duration rangeStr needs a colon and secondeBean must be set.
	 */
	public static class GraphBean {
		public int iconRes;
		public int nameLabelRes;
		// 对比左右
		public int compareIconRes;
		public int unitNameRes;
		public GraphView.GraphViewData[] datas;
		public String rangeStr;
		public int min, max;
		public String avgValue;
		public int avgLabelRes;
		public byte graphState;
		public GraphBean secondeBean;//睡眠时长所需实体
	}
}
