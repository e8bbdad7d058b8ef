/*
 * Adapts a list of sleep advice for a ListView. Each row is a text line with the advice title and
 * a 24 dp icon to its left. Rows are reused through convertView, and the icon is chosen from the
 * advice name through AnalysisServerImpi.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.impl.AnalysisServerImpi;
import com.drarono.eonreston.server.impl.SleepAdviceVo;
import com.drarono.eonreston.utils.DensityUtil;

import java.util.List;

/**
 * The factors that lowered the week's sleep (week report): one row per advice, its icon and its
 * title. A tap on a row is handled by the list's OnItemClickListener.
 */
public class FactorsAdapter extends BaseAdapter {
	private final List<SleepAdviceVo> risks;
	private final LayoutInflater inflater;
	private final Context context;
	private final int iconSize;

	public FactorsAdapter(List<SleepAdviceVo> risks, Context context) {
		this.risks = risks;
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Converted from dp to pixels once, so icons have the same physical size on every screen.
		iconSize = DensityUtil.dip2px(context, 24);
	}

	@Override
	public int getCount() {
		// A null list shows as empty; the list asks getItem only for positions below this count.
		return risks == null ? 0 : risks.size();
	}

	@Override
	public SleepAdviceVo getItem(int position) {
		return risks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_comm_factor, parent, false);
		}
		TextView tvFactor = (TextView) convertView.findViewById(R.id.tv_item_comm_factor);
		SleepAdviceVo advice = getItem(position);
		tvFactor.setText(advice.getTitle());
		// Advice with no name gets default_icon; otherwise the resource looked up for its name.
		int icon = advice.getName() == null ? R.drawable.default_icon : AnalysisServerImpi.getAdviceResId(advice.getName());
		Drawable d = context.getResources().getDrawable(icon);
		// setCompoundDrawables uses the drawable's bounds as they are, so they must be set; every
		// icon is drawn in the same square whatever its own size.
		d.setBounds(0, 0, iconSize, iconSize);
		tvFactor.setCompoundDrawables(d, null, null, null);
		return convertView;
	}
}
