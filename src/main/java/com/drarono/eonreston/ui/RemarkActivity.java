/*
 * Lets the user record a remark for the sleep session whose start time arrives as an intent extra:
 * a free-text note, a feeling level from a seek bar, and any number of preset reason tags.
 * onCreate builds the tags from a locale-chosen JSON map and packs them into rows of up to three
 * that fit the screen width. It then starts DBThread to load the stored remark for that start
 * time. DBThread replaces lastBean and posts UPDATEREMARK, so the handler marks the stored tags
 * and fills the note and seek bar. Saving writes a new bean through the DAO, uploads it with
 * RemarkUtil, and the handler closes the activity after a successful result.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.RemarkBean;
import com.drarono.eonreston.dao.RemarkBeanDao;
import com.drarono.eonreston.dao.RemarkTimePreference;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.DialogCreatUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.RemarkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemarkActivity extends Activity implements View.OnClickListener{

	/**
	 * Message codes for the handler: a SAVERESULT message must carry a Boolean success flag in
	 * obj, and BACK closes the activity.
	 */
	public static final byte SAVERESULT=0;
	public static final byte BACK=3;
	
	/**
	 * Intent extra key for the session start time, read as an int that defaults to 0.
	 */
	public static final String  StartTime="StartTime";
	
	private TextView tv_feels;
	private EditText feelings;
	private SeekBar sb_feels;
	
	private ListView listview;
	
	private DialogCreatUtil createUtil;
	
	private RemakAdapter remarkAdapter;
	private RemarkBean lastBean;
	
	private RemarkUtil util;
	
	private TextView title;
	private Button btn_left;
	private Button btn_right;
	
	
	/**
	 * Posted by DBThread once lastBean is loaded; its value differs from SAVERESULT and BACK, so
	 * the handler can tell them apart.
	 */
	private final int UPDATEREMARK=3001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		createUtil=new DialogCreatUtil();
		
		setContentView(R.layout.fragment_remark);
		
		btn_left=(Button) findViewById(R.id.btn_back);
		btn_left.setOnClickListener(this);
		
		btn_right=(Button) findViewById(R.id.btn_share);
		btn_right.setBackgroundResource(R.drawable.bg_btn_save);
		btn_right.setOnClickListener(this);
		title=(TextView) findViewById(R.id.tv_title);
		title.setText(getString(R.string.SelfComm_Title));
		
		
		lastBean=new RemarkBean();
		// The same start time keys the database lookup, the saved bean and the stored "RemarkTime"
		// value.
		lastBean.setStartTime(getIntent().getIntExtra(StartTime, 0));
		
		String  json="";
		
		if(SleepUtil.isSimpleChinese(this))
			json="{\"tooMuchExericise\":\"睡前运动过量\",\"coffeeDrinking\":\"喝咖啡了\",\"tiredAllDay\":\"今天太累了\",\"drinking\":\"喝酒喝多了\",\"sleepTooLate\":\"睡得太晚了\",\"tooNoise\":\"太吵了\",\"tooHot\":\"天气太热\",\"tooCool\":\"天气太冷\",\"somethingInMinds\":\"有心事\",\"eatTooMuch\":\"吃得太饱\",\"drinkTea\":\"喝茶了\",\"sick\":\"身体不舒服\",\"AuntCame\":\"大姨妈来了\"}";

		else
	          json="{\"tooMuchExericise\":\"Too much exercise\",\"coffeeDrinking\":\"Drinking coffee\",\"tiredAllDay\":\"Had at tiring day\",\"drinking\":\"Drinking too much alcohol\",\"sleepTooLate\":\"Sleeping too late\",\"tooNoise\":\"Noise\",\"tooHot\":\"Heat\",\"tooCool\":\"Cold\",\"somethingInMinds\":\"Too much on your mind\",\"eatTooMuch\":\"Full stomach\",\"drinkTea\":\"Drinking tea\",\"sick\":\"Feeling sick\",\"AuntCame\":\"Menstrual cycle pains\"}";

		
		// remarks must be built before the adapter, since the adapter and onClick index into this
		// same list.
		remarks=getList(json);
		remarkAdapter=new RemakAdapter(remarks);
		
		listview=(ListView) findViewById(R.id.lv_remark);
		listview.setAdapter(remarkAdapter);
		
		// The list gets the summed height of its rows plus 30dp, so every row is laid out without
		// the list scrolling.
		int height=ActivityUtil.getListViewHeightBasedOnChildren(listview);
		ViewGroup.LayoutParams params= listview.getLayoutParams();
		params.height=height+DensityUtil.dip2px(this,30);
		listview.setLayoutParams(params);

		feelings=(EditText) findViewById(R.id.et_remark_feel);
		
		sb_feels=(SeekBar) findViewById(R.id.sb_feel);
		sb_feels.setOnSeekBarChangeListener(onSeekBarChangeLis);
		// A false tag means the seek bar has not yet been set from stored data; showDataView flips
		// it so that happens only once.
		sb_feels.setTag(false);
		
		tv_feels=(TextView) findViewById(R.id.tv_selectFeels);
		
		// The query runs off the main thread, and its result reaches the views only through the
		// handler.
		DBThread d=new DBThread(lastBean.getStartTime());
		d.start();
		
	}
	
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeLis=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			setTvFeels(progress);
			
		}
	};
	
	/**
	 * Maps progress to a label with exclusive bounds: 80 gives SUPERB, 75 gives GOOD, 30 gives
	 * GENERAL, 25 or below gives BAD.
	 */
	private void setTvFeels(int progress)
	{
		if(progress>75)
			tv_feels.setText(getResources().getString(R.string.SUPERB));
		else if(progress>50)
			tv_feels.setText(getResources().getString(R.string.GOOD));
		else if(progress>25)
			tv_feels.setText(getResources().getString(R.string.GENERAL));
		else
			tv_feels.setText(getResources().getString(R.string.BAD));
	}
	
	/**
	 * Turns each JSON key into a tag name and each value into its label. When the current user's
	 * sex is 1, the entry that ends up last is dropped. The remaining tags are then greedily
	 * packed into rows that fit the screen width.
	 */
	private List<RemarkRes> getList(String json)
	{
		List<RemarkResBean> list=new ArrayList<>();
		
		JSONObject j;
		try {
			j = new JSONObject(json);
			Iterator<String> i= j.keys();
			
			while(i.hasNext())
			{
				RemarkResBean bean=new RemarkResBean();
				bean.name=i.next();
				bean.res=j.getString(bean.name);
				list.add(bean);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(SleepApplication.getScreenManager().getCurrentUserSex()==1)
			list.remove(list.size()-1);
		
		RemarkRes bean;
		List<RemarkRes> listOfBeans=new ArrayList<>();
		// Example: width 900px, first label 300px, next 350px: 650<900, so the second is taken. A
		// third of 200px gives 850<900 and is taken too, while one of 300px would give 950 and
		// start the next row. The loop's own increment then moves past the last tag used.
		for(int index=0;index<=list.size()-1;index++)
		{
			RemarkResBean str=list.get(index);
			
			// Every label is measured at 18sp against the screen width minus 90dp.
			Paint painter=new Paint();
			painter.setTextSize(DensityUtil.sp2px(this, 18));
			float l=painter.measureText(str.res);
			
			bean=new RemarkRes();
			bean.str1=str;
			
			int width=ActivityUtil.getScreenWidth(this)-DensityUtil.dip2px(this, 90);
			
			// The current tag is the last one, so it forms a single-tag row.
			if(index+1>list.size()-1)
			{
				listOfBeans.add(bean);
				break;
			}
			
			float l2=painter.measureText(list.get(index+1).res);
			
			if(l+l2<width)
				bean.str2=list.get(++index);
			
			// No tag remains after the second slot, so the row ends here.
			if(index>=list.size()-1)
			{
				listOfBeans.add(bean);
				break;
			}
			
			// If the second tag was not taken, index+1 is that same tag, and the sum exceeds the
			// width again, so no third tag is added.
			float l3=painter.measureText(list.get(index+1).res);
			if(l+l2+l3<width)
				bean.str3=list.get(++index);
			
			listOfBeans.add(bean);
		}
		
		return listOfBeans;
	}
	
	private List<RemarkRes> remarks=null;
	
	/**
	 * name is the JSON key that is saved and matched against stored remarks; res is the label
	 * shown on screen.
	 */
	public class RemarkResBean
	{
		String res;
		String name;
	}
	
	/**
	 * One list row: str1 is always set, while str2 and str3 stay null when they did not fit. Each
	 * isWrited flag marks its slot as selected.
	 */
	class RemarkRes
	{
		public RemarkResBean str1;
		public RemarkResBean str2;
		public RemarkResBean str3;
		
		public boolean isWrited1;
		public boolean isWrited2;
		public boolean isWrited3;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_share:
			
			saveRemark(SleepApplication.getScreenManager().getCurrentUserMemberID());
			break;
			
		default:
			// Only the row TextViews reach this branch, and getView tags each of them with its row
			// position.
			int position=(Integer) v.getTag();
			switch (v.getId()) {
			case R.id.tv_item_remark_txt1:
				remarks.get(position).isWrited1=!remarks.get(position).isWrited1;
				break;
			case R.id.tv_item_remark_txt2:
				remarks.get(position).isWrited2=!remarks.get(position).isWrited2;
				break;
			case R.id.tv_item_remark_txt3:
				remarks.get(position).isWrited3=!remarks.get(position).isWrited3;
				break;

			default:
				break;
			}
			
			remarkAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * A null bean or null note clears the text and all tags. Otherwise the note is shown, and the
	 * seek bar is set only the first time through.
	 */
	private void showDataView(RemarkBean bean)
	{
		if(bean==null||bean.getRemark()==null)
		{
			feelings.setText("");
			clearRemarks(true);
		}
		else
		{
			feelings.setText(bean.getRemark());
			boolean initFeels=Boolean.valueOf(sb_feels.getTag().toString());
			if(!initFeels)
			{
				sb_feels.setTag(true);
				sb_feels.setProgress(bean.getLevel());
				
				// Called directly because the change listener is not notified when the progress
				// already equals the level.
				setTvFeels(bean.getLevel());
			}
		}
	}
	
	/**
	 * 清空备注条
	 * @param isFresh 是否刷新列表
	 */
	private void clearRemarks(boolean isFresh)
	{
		for(int i=0;i<remarks.size();i++)
		{
			RemarkRes re=remarks.get(i);
			re.isWrited1=false;
			re.isWrited2=false;
			re.isWrited3=false;
		}
		
		// Callers pass false when they refresh the list themselves afterwards.
		if(isFresh)
			remarkAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A null array clears the tags and refreshes. Otherwise every slot whose key equals a stored
	 * name is selected, and names with no matching slot are ignored. The refresh is left to the
	 * UPDATEREMARK case.
	 */
	private void analyRemarks(String[] systemRem)
	{
		if(systemRem!=null)
		{
			clearRemarks(false);
			
			for(String s:systemRem)
				for(int j=0;j<remarks.size();j++)
				{
					RemarkRes re=remarks.get(j);
					
					if(s.equals(re.str1.name))
						re.isWrited1=true;
					
					if(re.str2!=null)
					if(s.equals(re.str2.name))
						re.isWrited2=true;
					
					if(re.str3!=null)
					if(s.equals(re.str3.name))
						re.isWrited3=true;
				}
		}
		else
			clearRemarks(true);
		
	}
	
	private void saveRemark(int memId)
	{
		// The dialog is closed in the handler's SAVERESULT case.
		createUtil.showProgressDialog(R.string.ProgressDialog_msg, this, true);
		
		RemarkBean bean=new RemarkBean();
		
		bean.setStartTime(lastBean.getStartTime());
		bean.setLevel(sb_feels.getProgress());
		
		String remark=feelings.getText().toString();
		if(TextUtils.isEmpty(remark))
			remark="";
		
		bean.setRemark(remark);
		
		// Selected keys are collected row by row, first to third slot, so the saved order follows
		// the on-screen order.
		List<String> selects=new ArrayList<>();
		
		for(int i=0;i<remarks.size();i++)
		{
			RemarkRes res=remarks.get(i);
			if(res.isWrited1)
				selects.add(res.str1.name);
			
			if(res.isWrited2)
				selects.add(res.str2.name);
			
			if(res.isWrited3)
				selects.add(res.str3.name);
		}
		
		String[] sysTemRemarks=new String[selects.size()];
		StringBuffer sb=new StringBuffer("[");
		for(int i=0;i<sysTemRemarks.length;i++)
		{
			sysTemRemarks[i]=selects.get(i);
			
			if(i!=0)
			sb.append(",");
			
			sb.append(sysTemRemarks[i]);
		}
		sb.append("]");

		bean.setSysRemarks(sysTemRemarks);
		Gson gson=new Gson();
		// Gson writes the keys as a JSON string array, the form DBThread parses back with a
		// List<String> TypeToken.
		String s = gson.toJson(sysTemRemarks);
		
		bean.setSystemRemark(s);
		bean.setState(1);
		
		RemarkBeanDao dao=new RemarkBeanDao();
		dao.insert(bean, memId);
		
		
		util=new RemarkUtil();
		List<RemarkBean> list=new ArrayList<>();
		list.add(bean);
		
		util.up(list, memId,handler);
	}
	
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) 
			{
			
			case SAVERESULT:
				createUtil.cancelProgressDialog();
				
				boolean isSuc=(Boolean)msg.obj;
				if(isSuc)
				{
					// On success, this start time is stored under "RemarkTime" for the current
					// member. BACK then closes the activity after 500ms.
					new RemarkTimePreference(SleepApplication.getScreenManager())
					.setInt("RemarkTime", lastBean.getStartTime(), SleepApplication.getScreenManager().getCurrentUserMemberID());
					
					sendEmptyMessageDelayed(BACK, 500);
				}
				else
				{
					DialogUtil.showTips(RemarkActivity.this, R.string.SaveRemark_ERR);
				}
				break;

			case UPDATEREMARK:
				
				if(lastBean!=null)
				{
					analyRemarks(lastBean.getSysRemarks());
					
					remarkAdapter.notifyDataSetChanged();
					
					showDataView(lastBean);
				}
				
				break;
			case BACK:
				finish();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Loads the remark for beginTime, replaces lastBean, and decodes its JSON tag list into an
	 * array. A null parse result becomes an empty array.
	 */
	private class DBThread extends Thread
	{
		private int beginTime;
		public DBThread(int beginTime)
		{
			this.beginTime=beginTime;
		}
		
		@Override
		public void run() {
			
			RemarkBeanDao dao=new RemarkBeanDao();
			lastBean = dao.queryByStartTime(beginTime);
			
			Gson gson=new Gson();
			Type type = new TypeToken<List<String>>(){}.getType(); 
			List<String> lists = gson.fromJson(lastBean.getSystemRemark(), type); 
		
			String[] s;
			if(lists==null)
				s=new String[0];
			else
			{
				s=new String[lists.size()];
			s = lists.toArray(s);
			}
			
			lastBean.setSysRemarks(s);

			handler.sendEmptyMessage(UPDATEREMARK);
            
		}
	}

	/**
	 * getItem returns only the position. getView reuses views through ViewHolder, and every bind
	 * resets text, visibility and colour so a recycled row shows none of its previous row's state.
	 */
	class RemakAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<RemarkRes> beans;
		
		RemakAdapter(List<RemarkRes> beans)
		{
			this.beans=beans;
			inflater=LayoutInflater.from(RemarkActivity.this);
		}
		
		@Override
		public int getCount() {
			return beans.size();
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
			
			View v=convertView;
			ViewHolder holder;
			
			if(v==null)
			{
				v=inflater.inflate(R.layout.item_remark_btn, null);
				holder=new ViewHolder();
			
				holder.remarkTxt1=(TextView) v.findViewById(R.id.tv_item_remark_txt1);
				holder.remarkTxt2=(TextView) v.findViewById(R.id.tv_item_remark_txt2);
				holder.remarkTxt3=(TextView) v.findViewById(R.id.tv_item_remark_txt3);
				
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}
			
			RemarkRes bean=beans.get(position);
			holder.remarkTxt1.setText(bean.str1.res);
			
			// Selected tags use RealTime_Warn; unselected ones use white_30.
			if(bean.isWrited1)
				holder.remarkTxt1.setTextColor(getResources().getColor(R.color.RealTime_Warn));
			else
				holder.remarkTxt1.setTextColor(getResources().getColor(R.color.white_30));
			
			if(bean.str2==null)
				holder.remarkTxt2.setVisibility(View.GONE);
			else
			{
				holder.remarkTxt2.setVisibility(View.VISIBLE);
				holder.remarkTxt2.setText(bean.str2.res);
				
				if(bean.isWrited2)
					holder.remarkTxt2.setTextColor(getResources().getColor(R.color.RealTime_Warn));
				else
					holder.remarkTxt2.setTextColor(getResources().getColor(R.color.white_30));
			}
			if(bean.str3==null)
				holder.remarkTxt3.setVisibility(View.GONE);
			else
			{
				holder.remarkTxt3.setVisibility(View.VISIBLE);
				holder.remarkTxt3.setText(bean.str3.res);
				
				if(bean.isWrited3)
					holder.remarkTxt3.setTextColor(getResources().getColor(R.color.RealTime_Warn));
				else
					holder.remarkTxt3.setTextColor(getResources().getColor(R.color.white_30));
			}
			
			// The tag and listener are reset on each bind so a recycled view reports its current
			// row to onClick.
			holder.remarkTxt1.setTag(position);
			holder.remarkTxt2.setTag(position);
			holder.remarkTxt3.setTag(position);
			
			holder.remarkTxt1.setOnClickListener(RemarkActivity.this);
			holder.remarkTxt2.setOnClickListener(RemarkActivity.this);
			holder.remarkTxt3.setOnClickListener(RemarkActivity.this);
			
			return v;
		}
		
	}
	
	class ViewHolder
	{
		TextView remarkTxt1;
		TextView remarkTxt2;
		TextView remarkTxt3;
	}
}
