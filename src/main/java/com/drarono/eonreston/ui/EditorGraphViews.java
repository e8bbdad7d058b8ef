/*
 * Lets the user choose which day or week sleep charts are shown and in what order, and saves that
 * choice. The intent byte picks the order server and the id range. setListData splits the ids into
 * a shown list, in saved order, and a hidden list. The drag list reorders or removes shown
 * entries, and the add button on a hidden row moves it back. The two adapters redraw from the
 * shared lists after each change. onPause writes the shown ids back through the same order server.
 */
package com.drarono.eonreston.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.GraphOrderServer;
import com.drarono.eonreston.server.impl.DayGrphOrderServerImpi;
import com.drarono.eonreston.server.impl.WeekGraphOrderServerImpi;
import com.drarono.eonreston.ui.guide.EditorGuide;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.draglist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class EditorGraphViews extends BaseActivity {
    private ListView noListView;
    private DragSortListView dragListView;
	private ImageView btnLeft;
	public static final String FromLabel = "FromLabel";
	// 2 = day charts, 18 = week charts
	private byte fromFragment = 2;
	private GraphOrderServer orderServer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		igoneRom(true);
		// A missing extra falls back to 2, so the day set is used unless the caller passes 18.
		fromFragment = getIntent().getByteExtra(FromLabel, (byte) 2);
		switch (fromFragment) {
		case 2:
			orderServer = new DayGrphOrderServerImpi(this,true);
			break;
		case 18:
			orderServer = new WeekGraphOrderServerImpi(this);
			break;
		default:
			break;
		}
        // orderServer must be assigned before setListData runs, because setListData reads the
        // saved order from it.
        setContentView(R.layout.activity_editor_graphview);
        dragListView = (DragSortListView) findViewById(R.id.dragSortListview);
        // Both lists are created before setListData and before the adapters are attached, since
        // the adapters read them directly.
        showedBeans = new ArrayList<ShowBean>();
        noShowBeans = new ArrayList<ShowBean>();
        setListData();
        dragListView.setAdapter(showedAdapter);
        dragListView.setDropListener(onDropListener);
        dragListView.setRemoveListener(onRemoveListener);
        dragListView.setDragEnabled(true);
        noListView = (ListView) findViewById(R.id.noshowList);
        noListView.setAdapter(noShowedAdapter);
		btnLeft=(ImageView)findViewById(R.id.btn_back);
		btnLeft.setOnClickListener(this);
		// The guide shows on every launch until something stores false under "editorGuide".
		SharedPreferences preferences=getSharedPreferences("guide", MODE_PRIVATE);
	    boolean editorGuideShow=preferences.getBoolean("editorGuide", true);
	    if (editorGuideShow) {
	    	EditorGuide editorGuide=new EditorGuide(mContext);
	    	editorGuide.show();
		}
    }

	/**
	 * Moves the dragged bean from index from to index to. For example, [A,B,C] with drop(0,2)
	 * becomes [B,C] after the remove and then [B,C,A] after the add.
	 */
	private DragSortListView.DropListener onDropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            ShowBean bean = showedBeans.get(from);
            // ShowBean does not override equals, so this removes the same object that get
            // returned.
            showedBeans.remove(bean);// 先删除，后add
            showedBeans.add(to, bean);
            showedAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Removing a row by swipe or fling does not discard it: the bean is appended to the end of the
     * hidden list, so it can be added back later.
     */
    private DragSortListView.RemoveListener onRemoveListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {

            ShowBean bean = showedBeans.get(which);
            showedBeans.remove(which);
            noShowBeans.add(bean);
            // Both adapters are notified because the change touches both lists.
            showedAdapter.notifyDataSetChanged();
            noShowedAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Draws the hidden charts. Each row shows an add button and hides the drag handle, because
     * only the shown list can be reordered.
     */
    private BaseAdapter noShowedAdapter = new BaseAdapter() {
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row is built
            // fresh.
            View v = LayoutInflater.from(EditorGraphViews.this).inflate(
                    R.layout.item_show_graph, null);
            ImageView icon = (ImageView) v.findViewById(R.id.icon_item);
            TextView label = (TextView) v.findViewById(R.id.tv_label);
            ShowBean bean = noShowBeans.get(position);
            ImageView left = (ImageView) v.findViewById(R.id.iv_left);
            left.setImageResource(R.drawable.btn_add);
            icon.setImageResource(bean.ImgRes);
            StringBuffer sb =  new StringBuffer(getString(bean.nameRes));
            // A nameRes2 of 0 means the chart has no second label. Otherwise the two labels are
            // joined with a comma.
            if (bean.nameRes2 != 0){
            	sb.append(",");
            	sb.append(getString(bean.nameRes2));
            }
            label.setText(sb.toString());
            ImageView handle = (ImageView) v.findViewById(R.id.drag_handle);
            handle.setVisibility(View.GONE);
            // The click captures the position from the time the row was bound. Because
            // notifyDataSetChanged rebinds every row, the positions stay current after each move.
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowBean show = noShowBeans.get(position);
                    noShowBeans.remove(position);
                    // An added chart goes to the end of the shown list.
                    showedBeans.add(show);
                    noShowedAdapter.notifyDataSetChanged();
                    showedAdapter.notifyDataSetChanged();
                }
            });
            
            return v;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the bean.
            return position;
        }
        
        @Override
        public int getCount() {
            return noShowBeans.size();
        }
    };
    
    
    /**
     * Joins the shown ids in display order with commas and no trailing comma. For example, ids 3,
     * 1 and 5 become "3,1,5", and an empty list becomes "".
     */
    private void saveShowedGraph(){
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < showedBeans.size(); i ++){
    		sb.append(showedBeans.get(i).id);
    		if (i != showedBeans.size() - 1){
    			sb.append(",");
    		}
    	}
    	orderServer.saveOrder(sb.toString());
    }
    
	/**
	 * Draws the shown charts in their current order. The add button is hidden, and the label pair
	 * is joined with "、" instead of a comma.
	 */
	private BaseAdapter showedAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(EditorGraphViews.this).inflate(
					R.layout.item_show_graph, null);
			ImageView icon = (ImageView) v.findViewById(R.id.icon_item);
			ImageView left = (ImageView) v.findViewById(R.id.iv_left);
			left.setVisibility(View.GONE);

			TextView label = (TextView) v.findViewById(R.id.tv_label);
			ShowBean bean = showedBeans.get(position);
			icon.setImageResource(bean.ImgRes);
			StringBuffer sb = new StringBuffer(getString(bean.nameRes));
			if (bean.nameRes2 != 0){
				sb.append("、");
				sb.append(getString(bean.nameRes2));
			}
			label.setText(sb.toString());
			return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return showedBeans.size();
		}
	};

    private List<ShowBean> showedBeans;
    private List<ShowBean> noShowBeans;
    
    /**
     * id is the value that gets saved and reloaded. ImgRes and nameRes are resource ids, and a
     * nameRes2 of 0 means there is no second label.
     */
    public class ShowBean{
        public byte id;
        public int ImgRes;
        public int nameRes;
        public int nameRes2;
    }
    
    /**
     * The order is saved on every pause, so leaving the screen by any route keeps the edits.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	saveShowedGraph();
    }
    
    /**
     * Builds both lists from the saved order. The candidates are ids 1–7, or 1–8 for week charts.
     * Each saved id becomes a shown bean and is struck from the candidates, and whatever is left
     * becomes a hidden bean. For example, day charts with a saved order of [3,1] give shown [3,1]
     * and hidden [2,4,5,6,7]. When getOrderData returns null, nothing is shown and all the
     * candidates are hidden.
     */
    private void setListData(){
    	noShowBeans.clear();
    	byte defaultOrder[] = {1, 2, 3, 4, 5, 6, 7};
    	switch (fromFragment) {
		case 18:
			defaultOrder = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
			break;
		default:
			break;
		}
    	List<Byte> lis = new ArrayList<Byte>();
    	for (int i = 0; i < defaultOrder.length; i ++){
    		lis.add(defaultOrder[i]);
    	}
    	showedBeans.clear();
    	byte nowOrder[] = orderServer.getOrderData();
    	if (nowOrder != null){
    		for (int i = 0; i < nowOrder.length; i ++){
				// Byte.valueOf makes this call remove(Object), not remove(int), so the id's value
				// is removed and not the element at that index. An id that is not a candidate
				// leaves lis unchanged.
				lis.remove(Byte.valueOf(nowOrder[i]));
    			ShowBean bean = null;
    			switch (fromFragment) {
				case 2:
					bean = createDayShowBean(nowOrder[i]);
					showedBeans.add(bean);
					break;
				case 18:
					bean = createWeekShowBean(nowOrder[i]);
					showedBeans.add(bean);
					break;
				default:
					break;
				}
    		}
    	}
    	//后台未记录的
    	for (int i = 0; i < lis.size(); i ++){
    		ShowBean bean = null;
			switch (fromFragment) {
			case 2:
				bean = createDayShowBean(lis.get(i));
				noShowBeans.add(bean);
				break;
			case 18:
				bean = createWeekShowBean(lis.get(i));
				noShowBeans.add(bean);
				break;
			default:
				break;
			}
    	}
    }
    
    /**
     * Maps a week chart id to its icon and labels. Only id 1 has a second label. The label for id
     * 8 comes from SleepUtil, not a fixed string. Any other id leaves every resource field at 0.
     */
    private ShowBean createWeekShowBean(byte id){
		ShowBean bean = new ShowBean();
		bean.id = id;
		switch (id) {
		case 1:
			bean.ImgRes = R.drawable.icon_chart_sleeptime;
			bean.nameRes = R.string.Label_Avg_SleepTime;
			bean.nameRes2 = R.string.AvgDeepSleepTime;
			break;
		case 2:
			bean.ImgRes = R.drawable.icon_chart_bedtime;
			bean.nameRes = R.string.GoBedTime;
			break;
		case 3:
			bean.ImgRes = R.drawable.icon_chart_fallsleep;
			bean.nameRes = R.string.AvgASleepTime;
			break;
		case 4:
			bean.ImgRes = R.drawable.icon_chart_getup;
			bean.nameRes = R.string.label_wakeUpTime;
			break;
		case 5:
			bean.ImgRes = R.drawable.heart_w2x;
			bean.nameRes = R.string.avg_heart;
			break;
		case 6:
			bean.ImgRes = R.drawable.huxi_whitebg;
			bean.nameRes = R.string.avg_breath;
			break;
		case 7:
			bean.ImgRes = R.drawable.icon_chart_wake;
			bean.nameRes = R.string.AvgWakeUpTimes;
			break;
		case 8:
			bean.ImgRes = R.drawable.icon_chart_leave;
			bean.nameRes = SleepUtil.getLeaveDeviceCountLabelRes();
			break;
		default:
			break;
		}
		return bean;
    }
    
    /**
     * Maps a day chart id from 1 to 7 to its icon and single label. Any other id leaves the
     * resource fields at 0.
     */
    private ShowBean createDayShowBean(byte id){
		ShowBean bean = new ShowBean();
		bean.id = id;
		switch (id) {
		case 1:
			bean.ImgRes = R.drawable.heart_w2x;
			bean.nameRes = R.string.label_heart_rate;
			break;
		case 2:
			bean.ImgRes = R.drawable.huxi_whitebg;
			bean.nameRes = R.string.label_breath_rate;
			break;
		case 3:
			bean.ImgRes = R.drawable.icon_chart_turnover;
			bean.nameRes = R.string.label_turnOver;
			break;
		case 4:
			bean.ImgRes = R.drawable.icon_chart_temperature;
			bean.nameRes = R.string.tempi_label;
			break;
		case 5:
			bean.ImgRes = R.drawable.icon_chart_humidity;
			bean.nameRes = R.string.humidity_label;
			break;
		case 6:
			bean.ImgRes = R.drawable.icon_chart_noise;
			bean.nameRes = R.string.noise_label;
			break;
		case 7:
			bean.ImgRes = R.drawable.icon_chart_brightness;
			bean.nameRes = R.string.light_label;
			break;
		default:
			break;
		}
		return bean;
    }
    
	@Override
	protected void onSleepClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The back button and the back key both return RESULT_OK. The order itself is saved in
			// onPause, not here.
			setResult(RESULT_OK);
			exit();
			break;

		default:
			break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		setResult(RESULT_OK);
    		exit();
    		// Returning true consumes the back key, so only exit() handles it.
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
