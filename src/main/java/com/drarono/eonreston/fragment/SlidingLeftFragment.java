/*
 * Builds the left side menu of MainActivity: the user's avatar and nickname, a horizontal strip of
 * family members and followed friends, navigation rows that switch MainActivity's tabs or start
 * other screens, and badges for a new report, firmware update, app version and friend requests.
 * Most data comes from static GlobalInfo state. It is copied into a fresh list for the adapter
 * when the fragment is created, on every resume, and when a screen started with request code 1
 * returns OK. The host must be a MainActivity, which is cast on creation and used for tabs, image
 * loading and closing the menu. The report badge is decided on a worker thread and posted back
 * through the handler.
 */
package com.drarono.eonreston.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.dao.ReportNewUtils;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.impl.LightAndRODeviceServer;
import com.drarono.eonreston.ui.FriendReportActivity;
import com.drarono.eonreston.ui.LightSelectModelActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.NewFriendsActivity;
import com.drarono.eonreston.ui.RegistMemberActivity;
import com.drarono.eonreston.ui.SearchFriendActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.UserInfoActivity;
import com.drarono.eonreston.ui.WebViewUI;
import com.drarono.eonreston.utils.DialogCreatUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.view.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/***
 * 侧边栏
 *
 */
public class SlidingLeftFragment extends Fragment
{

	/**
	 * Request code for UserInfoActivity; its result refreshes the nickname and, on success, the
	 * avatar.
	 */
	private static final int REQCODE_EDIT_USER = 0;

	/**
	 * Shared request code: the friend ranking page, friend search, member registration and friend
	 * report screens all start with 1, so an OK result from any of them rebuilds the strip in
	 * onActivityResult.
	 */
	public static final int REQCODE_MEMBER = 1;

	private static final String TAG = SlidingLeftFragment.class.getSimpleName();

	private ImageView ivAvatar, reportNew, firmwareNew, appNew;

	private HorizontalListView listView;

	private AttentionFriendAdapter adapter;
	
	private TextView tvName, rankFriends, lightSet;
	private View vSleepRealtime, vSleepReport, vSleepHelper, vMyDevice,spaceLightSet;
	private View vSetting;

	private Button btn_notice;


	/**
	 * Host activity, captured in onCreateView; the click handlers and adapter rely on it for tab
	 * switching and for its image loader.
	 */
	private MainActivity mainActivity;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LogCustom.w(TAG, "--onCreateView--");
		View root = inflater.inflate(R.layout.fragment_left, container, false);
		// The cast assumes the fragment lives inside MainActivity; any other host throws
		// ClassCastException here.
		mainActivity = (MainActivity) getActivity();
		ivAvatar = (ImageView) root.findViewById(R.id.iv_userPic_sldingFragment);
		tvName = (TextView) root.findViewById(R.id.tv_name);
		listView = (HorizontalListView) root.findViewById(R.id.rv_attentionFriend);
		vSleepRealtime = root.findViewById(R.id.sleep_realtime);
		vSleepReport = root.findViewById(R.id.sleep_report);
		vSleepHelper = root.findViewById(R.id.sleep_helper);
		vMyDevice = root.findViewById(R.id.mydevice);
		lightSet = (TextView) root.findViewById(R.id.tv_light_set);
		spaceLightSet = root.findViewById(R.id.space_light_set);
		vSetting = root.findViewById(R.id.setting);
		btn_notice = (Button) root.findViewById(R.id.btn_notice);
		reportNew = (ImageView) root.findViewById(R.id.iv_report_new);
		firmwareNew = (ImageView) root.findViewById(R.id.iv_firmware_new);
		appNew = (ImageView) root.findViewById(R.id.iv_app_new);
		rankFriends = (TextView) root.findViewById(R.id.tv_rank_friends);
		
		rankFriends.setOnClickListener(clickListener);
		ivAvatar.setOnClickListener(clickListener);
		vSleepRealtime.setOnClickListener(clickListener);
		vSleepReport.setOnClickListener(clickListener);
		vSleepHelper.setOnClickListener(clickListener);
		vMyDevice.setOnClickListener(clickListener);
		vSetting.setOnClickListener(clickListener);
		lightSet.setOnClickListener(clickListener);
		btn_notice.setOnClickListener(clickListener);
		// Members come first, then friends, so the adapter shows family before followed friends,
		// after the leading add entry.
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		list.addAll(GlobalInfo.members);
		list.addAll(GlobalInfo.friends);
		adapter = new AttentionFriendAdapter(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		tvName.setText(GlobalInfo.userInfo.nickname);
		
    //是否有新版本的app
    if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode)
    {
    	// Badge shows only when the latest version code is higher than the installed one, e.g. 12
    	// over 11 shows it, while equal codes hide it.
    	appNew.setVisibility(View.VISIBLE);
    }
    else
    {
    	appNew.setVisibility(View.GONE);
    }
		
    // Starts a background check; the report badge is set later, when the handler receives the
    // result.
    judgeReportNew();
    
		// Picks the notice icon variant from the pending friend request count; zero or less shows
		// the plain one.
		if(GlobalInfo.friendReqCount > 0)
		{
			btn_notice.setBackgroundResource(R.drawable.selector_icon_notice);
		}else
		{
			btn_notice.setBackgroundResource(R.drawable.selector_icon_no_notice);
		}
		return root;
	}
	
	/**
	 * Public refresh for the avatar and the strip; it does nothing before onCreateView has run,
	 * since ivAvatar and the adapter are only set there.
	 */
	public void notifyMemberIcon(){
		SleepLog.e(getClass(), "notifyMemberIcon=" + (ivAvatar == null));
		if(ivAvatar != null){
			ImageLoader imageLoader = ImageLoader.getInstance();
	    imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivAvatar, SleepApplication.getScreenManager().getImageOption());
	    adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the strip on every resume so member or friend changes made in other screens
		// appear, because the adapter holds its own list.
		notifyFriendsChange();
		goneLightSet();
	}

	
	/**
	 * Shows the light-set row and its spacer only when the current device server is a
	 * LightAndRODeviceServer; no server or any other type hides both.
	 */
	private void goneLightSet(){
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		if(server != null && (server instanceof LightAndRODeviceServer)){
			lightSet.setVisibility(View.VISIBLE);
			spaceLightSet.setVisibility(View.VISIBLE);
		}else{
			lightSet.setVisibility(View.GONE);
			spaceLightSet.setVisibility(View.GONE);
		}
	}
	
	private void notifyFriendsChange()
	{
		// addAll copies the element references into a new list, so later edits to the GlobalInfo
		// lists stay out of the strip until the next rebuild.
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		list.addAll(GlobalInfo.members);
		list.addAll(GlobalInfo.friends);
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}
	
	//初始化固件升级图标的状态
	public void initFirmwareUpdateIconStatus()
	{
		DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
		// A null device server is treated the same as having no update.
		if(deviceServer != null && deviceServer.deviceHasUpdate())
		{
			firmwareNew.setVisibility(View.VISIBLE);
		}else
		{
			firmwareNew.setVisibility(View.GONE);
		}
	}

	
	public void setAvatarGray()
	{
	}

	
	public void setAvatarNormal()
	{
	}
	
	//显示报告自己是否已新
	public void showReportNew(boolean reportNewModel)
	{
		if(reportNewModel)
		{
			reportNew.setVisibility(View.VISIBLE);
		}else
		{
			reportNew.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Reached by every screen started with code 1, not only member selection; any result other
		// than RESULT_OK leaves the strip unchanged.
		if (requestCode == REQCODE_MEMBER) {  //请求选择家庭成员
			if (resultCode == FragmentActivity.RESULT_OK) { //选中了家庭成员
				ArrayList<UserInfo> list = new ArrayList<UserInfo>();
				list.addAll(GlobalInfo.members);
				list.addAll(GlobalInfo.friends);
				LogUtil.showMsg(TAG + " onActivityResult msize:"+ GlobalInfo.members.size() +",fsize:"+GlobalInfo.friends.size());
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == REQCODE_EDIT_USER) {  //修改用户信息
			// The nickname is refreshed whatever the result code; the avatar is reloaded only on
			// OK with a non-empty picture URL, into both this menu and MainActivity's left icon.
			tvName.setText(GlobalInfo.userInfo.nickname);
			if (resultCode == FragmentActivity.RESULT_OK && !TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
				DisplayImageOptions options = SleepApplication.getScreenManager().getImageOption();
				mainActivity.imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivAvatar, options);
				mainActivity.imageLoader.displayImage(GlobalInfo.userInfo.picUrl, mainActivity.ivLeft, options);
			}
		}
	}

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Tab indices passed to showTab: 4 realtime, 0 report, 1 helper, 2 device, 3 settings.
			if (v == vSleepRealtime) {
				mainActivity.showTab(4);
			} else if (v == ivAvatar) {  //修改头像
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
		     intent.putExtra("from", "userInfo");
				startActivityForResult(intent, REQCODE_EDIT_USER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			} else if (v == vSleepReport) {  //查看报告
				// Marks the current member's report through lookOver, then hides the badge right
				// away instead of waiting for a new check.
				ReportNewUtils report = new ReportNewUtils(mainActivity);
				report.lookOver(SleepApplication.getScreenManager().getCurrentUserMemberID());
				showReportNew(false);
				mainActivity.showTab(0);
			} else if (v == vSleepHelper) {  //自助入睡
				mainActivity.showTab(1);
			} else if (v == vMyDevice) {  //设备管理
				mainActivity.showTab(2);
			}else if(v == lightSet){   //光破模式
				
				DeviceServer svr = SleepApplication.getScreenManager().getDeviceServer();
				// While the collect state is 1, the light mode screen is not opened; a
				// single-button dialog shows the NoxIsCollecting message instead.
				if(svr != null && svr.getCollectState() == 1){
					DialogCreatUtil util = new DialogCreatUtil();
					
					util.showSingleBtnDialog(null, getString( R.string.NoxIsCollecting), mainActivity);
				}else{
					Intent lightSetIn = new Intent(mainActivity, LightSelectModelActivity.class);
					startActivity(lightSetIn);
				}
			} else if (v == vSetting) {  //设置
				mainActivity.showTab(3);
			} else if (v == rankFriends)
			{
					Intent in = new Intent(getActivity(),
							WebViewUI.class);
					startActivityForResult(in, 1);
			}else if(v==btn_notice)
			{
				// The icon switches to the no-notice variant once the list is opened;
				// friendReqCount itself is left unchanged here, so onCreateView shows the notice
				// icon again while the count stays above zero.
				if(GlobalInfo.friendReqCount > 0)
				{
					btn_notice.setBackgroundResource(R.drawable.selector_icon_no_notice);
				}
				Intent intent = new Intent(getActivity(),
				NewFriendsActivity.class);
		    startActivity(intent);
			}
		}

	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					// Position 0 is the add-friend entry drawn by the adapter; user entries start
					// at position 1.
					if(position == 0){
						// 搜索好友界面
						Intent intent = new Intent(getActivity(), SearchFriendActivity.class);
						startActivityForResult(intent, 1);//处理结果
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
					}else{
						MainActivity main = (MainActivity)getActivity();
						main.closeLeftMenu();
						// 进入详情界面
						currentUser = adapter.getItem(position);
						// Group 2 opens registration with the whole UserInfo; group 1 opens the
						// friend report with only userId; any other group just closes the menu.
						if(currentUser.userGroup == 2){  // 家人
							LogUtil.showMsg(TAG + " regist mem msize:"+ GlobalInfo.members.size() +",fsize:"+GlobalInfo.friends.size());
							Intent intent = new Intent(getActivity(), RegistMemberActivity.class);
							intent.putExtra("user", currentUser);
							startActivityForResult(intent, 1);//处理结果
							getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
						}else if(currentUser.userGroup==1){  // 关注的好友
							Intent intent = new Intent(getActivity(), FriendReportActivity.class);
							intent.putExtra("userId", currentUser.userId);
							startActivityForResult(intent, 1);//处理结果
							getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
						}
					}
				}

			};
			/** RecycleView的ItemDecoration */
			private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration()
			{

				/** 分割线画笔 */
				Paint paint = new Paint();
				// Paints a 50 px green strip just right of each child, spanning the parent's
				// padded height; the green drawable is created anew on each draw.
				@Override
				public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
				{
					Drawable mDivider = new ColorDrawable(Color.GREEN);

				  int top = parent.getPaddingTop();
				  int bottom = parent.getHeight() - parent.getPaddingBottom();

				  int childCount = parent.getChildCount();
				  for (int i = 0; i < childCount; i++) {
				    View child = parent.getChildAt(i);

				    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				    int left = child.getRight() + params.rightMargin;
				    int right = left + 50;

				    mDivider.setBounds(left, top, right, bottom);
				    mDivider.draw(c);
				  }
				}

				@Override
				public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
				{
					super.onDrawOver(c, parent, state);
				}

				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					// Reserves the same 50 px on each item's right edge, where onDraw paints the
					// strip.
					outRect.set(0, 0, 50, 0);
				}
			};

	/** 亲友的列表条目的Adapter */
	private class AttentionFriendAdapter extends BaseAdapter
	{

		private LayoutInflater inflater = LayoutInflater.from(getActivity());

		private ArrayList<UserInfo> list;

		AttentionFriendAdapter(ArrayList<UserInfo> list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			// One extra slot holds the add-friend entry at position 0; a null list still yields
			// that single slot.
			return list == null ? 1 : list.size() + 1;
		}

		@Override
		public UserInfo getItem(int position)
		{
			// Returns null when there are no users; otherwise callers pass a position of 1 or
			// more.
			return getCount() > 1 ? list.get(position - 1) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is offered, and its views
			// are cached in a ViewHolder stored as the row's tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_atten_friends,
						null);
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView
						.findViewById(R.id.iv_atten_friend_pic);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_atten_friend_name);
				holder.ivTag=(ImageView) convertView
						.findViewById(R.id.iv_atten_friend_tag);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			if(position == 0)
			{
				holder.ivPhoto.setImageResource(R.drawable.iv_add_friend);
				holder.tvName.setText(R.string.attention_friends);
				// INVISIBLE rather than GONE keeps the tag's space, so every entry has the same
				// layout.
				holder.ivTag.setVisibility(View.INVISIBLE);
			}else
			{
				final UserInfo user = getItem(position);
				if (!TextUtils.isEmpty(user.picUrl))
				{
					mainActivity.imageLoader.displayImage(user.picUrl,holder.ivPhoto, SleepApplication.getScreenManager().getImageOption());
				} else
				{
					holder.ivPhoto.setImageResource(R.drawable.default_icon);
				}
				// Family members (group 2) show the tag; everyone else hides it.
				if(user.userGroup==2)
				{
					holder.ivTag.setVisibility(View.VISIBLE);
				}else
				{
					holder.ivTag.setVisibility(View.INVISIBLE);
				}
				holder.tvName.setText(user.getDisplayName());
			}
			return convertView;
		}

		/**
		 * Replaces the list reference only; callers must call notifyDataSetChanged afterwards, as
		 * each caller in this fragment does.
		 */
		private void setData(ArrayList<UserInfo> list)
		{
			this.list = list;
		}

		class ViewHolder
		{
			/** 头像 */
			private ImageView ivPhoto;
			/** 家人标记 */
			private ImageView ivTag;

			/** 姓名 */
			private TextView tvName;
		}
	}

	/**
	 * 选中的用户
	 */
	public UserInfo currentUser;

  /**
   * Created during field initialization, so it is bound to the looper of the thread constructing
   * the fragment; what 0 carries the Boolean report flag from judgeReportNew.
   */
  private Handler handler = new Handler()
  {
  	public void handleMessage(Message msg)
  	{
  		super.handleMessage(msg);
  		
  		switch(msg.what)
			{
				case 0:  //判断报告是否为新的
					// Unboxing expects msg.obj to be a non-null Boolean, which judgeReportNew
					// sends.
					boolean b = (Boolean) msg.obj;
			  	showReportNew(b);
					break;
			}
  		
  	}
  };

  //判断报告是否为新的
  public void judgeReportNew()
  {
  	// judgeNew runs on a new worker thread; its result goes through the handler so the badge view
  	// is changed on the handler's thread.
  	new Thread()
  	{
  		public void run() 
  		{
  			super.run();
  			
  			// getActivity() is read when the thread runs, not when it was started from
  			// onCreateView.
  			ReportNewUtils reportUtils = new ReportNewUtils(getActivity());
  			boolean newReport = reportUtils.judgeNew(SleepApplication.getScreenManager().getCurrentUserMemberID());
  		  handler.obtainMessage(0, newReport).sendToTarget();	
  		};
  	}.start();;
  }

	class MyLayoutManager extends LinearLayoutManager
	{
		public MyLayoutManager(Context context)
		{
			super(context);
		}

		/**
		 * Measures the view at position 0, but the RecyclerView's size is taken directly from the
		 * sizes in the two specs, so that child's measurement does not change it.
		 */
		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
				int heightSpec)
		{
			// 取RecycleView的第一个View
			View view = recycler.getViewForPosition(0);

			// 测量这个View
			measureChild(view, widthSpec, heightSpec);

			// 取测量出来的宽度和高度
			int measuredWidth = View.MeasureSpec.getSize(widthSpec);
			int measuredHeight = View.MeasureSpec.getSize(heightSpec);

			// 把宽度高度设置给RecycleView
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}
}
