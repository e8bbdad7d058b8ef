/*
 * Shows the signed-in user's pending friend requests in a swipe list and lets each one be accepted
 * or ignored. initUI sets up the list and an empty adapter, then starts GetFriendReqTask, which
 * posts to the server, stores the request count in GlobalInfo.friendReqCount and hands the parsed
 * users to the adapter. A row's accept button runs DoReqTask with accept true, and the swipe
 * menu's delete item runs it with accept false. On success that task lowers the shared request
 * count and, for an accept, rebuilds GlobalInfo.friends and caches it in the "login" preferences.
 * The row is then dropped from the adapter. loginPref and adapter are assigned in initUI before
 * any task starts, because both tasks use them when they finish.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendsActivity extends BaseActivity {
	private SwipeMenuListView listView;
	private View vEmpty;

	private SharedPreferences loginPref;
	private RequestAdapter adapter;

	/**
	 * The swipe menu built in initUI holds a single delete item, so index is not checked and any
	 * menu click ignores the request at that position.
	 */
	private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener=new SwipeMenuListView.OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(int position, SwipeMenu menu, int index) {
			LogUtil.showMsg(TAG+" onMenuItemClick pos:"+position+",index:"+index);
			UserInfo user=adapter.getItem(position);
			new DoReqTask(mContext, false, user.userId).execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		findView();
		initListener();
		initUI();
	}

	protected void findView() {
		super.findView();
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (SwipeMenuListView) findViewById(R.id.listView_SwipeMenuListView);
		vEmpty = findViewById(R.id.empty);
	};

	protected void initListener() {
		super.initListener();
		ivLeft.setOnClickListener(this);
		listView.setOnMenuItemClickListener(menuItemClickListener);
	};

	/**
	 * Fetching the "login" preferences here, before any task starts, matters because an accepting
	 * DoReqTask writes the friends cache through loginPref.
	 */
	protected void initUI() {
		super.initUI();
		loginPref = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.Label_NewFriends);

		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						mContext);
				// Each row gets one delete item with a fixed orange-red background, a width from a
				// dimension resource and a white title.
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xDF,
						0x83, 0x5E)));
				deleteItem.setWidth(getResources().getDimensionPixelSize(
						R.dimen.list_menu_width));
				deleteItem.setTitle(getString(R.string.delete));
				deleteItem.setTitleSize(20);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(creator);

		// With a null list the adapter reports a count of zero, so the list stays blank until
		// GetFriendReqTask delivers data.
		adapter = new RequestAdapter(null);
		listView.setAdapter(adapter);
		new GetFriendReqTask(this).execute();
	};

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		}
	}

	/**
	 * Backs the request rows; the list may be null, and getCount and removeItem both treat null as
	 * empty.
	 */
	private class RequestAdapter extends BaseAdapter {
		private List<UserInfo> list;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		RequestAdapter(List<UserInfo> list) {
			this.list = list;
			imageLoader = ImageLoader.getInstance();
			inflater = getLayoutInflater();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public UserInfo getItem(int position) {
			// Only called for positions below getCount, so a null list is never indexed.
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder;
			 // Rows are inflated once and their child views cached in a ViewHolder tag, so
			 // recycled rows skip findViewById.
			 if (convertView == null) {
				 convertView = inflater.inflate(R.layout.list_request_item,
						 null);
				 holder = new ViewHolder();
				 holder.ivPhoto=(ImageView)convertView.findViewById(R.id.iv_photo);
				 holder.tvName=(TextView)convertView.findViewById(R.id.tv_name);
				 holder.btnAccept=(Button)convertView.findViewById(R.id.btn_accept);
				 convertView.setTag(holder);
			 } else {
				 holder = (ViewHolder) convertView.getTag();
			 }
			 final UserInfo user=getItem(position);
			 // The default icon is set explicitly because a recycled row would otherwise keep the
			 // previous user's photo.
			 if(!TextUtils.isEmpty(user.picUrl)){
				 imageLoader.displayImage(user.picUrl, holder.ivPhoto,SleepApplication.getScreenManager().getImageOption());
			 }else{
				 holder.ivPhoto.setImageResource(R.drawable.default_icon);
			 }
			 holder.tvName.setText(user.nickname);

			 // The listener is rebound on every call because a recycled row now belongs to a
			 // different user, whose id the final local captures.
			 holder.btnAccept.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 new DoReqTask(mContext,true, user.userId).execute();
				 }
			 });
			 return convertView;
		 }

		 /**
		  * Replaces the backing list, possibly with null; callers must call notifyDataSetChanged
		  * themselves.
		  */
		 public void setData(ArrayList<UserInfo> list) {
			 this.list = list;
		 }
		 
		 /**
		  * Removes only the first user whose id matches; does nothing when the list is null, empty
		  * or holds no match.
		  */
		 public void removeItem(int userId){
			 if (getCount() > 0) {
					Iterator itor = list.iterator();
					while (itor.hasNext()) {
						UserInfo user = (UserInfo) itor.next();
						if (user.userId == userId) {
							itor.remove();
							break;
						}
					}
				}
		 }

		 class ViewHolder {
			 ImageView ivPhoto;
			 TextView tvName;
			 Button btnAccept;
		 }
	}

	/**
	 * Sends one accept or ignore decision for a single requesting user; accept picks the agree
	 * URL, otherwise the ignore URL.
	 */
	class DoReqTask extends BaseTask<Void, Void, Boolean> {
		LoadingDialog loadingDialog;
		boolean accept;
		int userId;

		public DoReqTask(Context context, boolean accept, int userId) {
			super(context);
			this.accept = accept;
			this.userId = userId;
		}

		@Override
		protected void onPreExe() {
			// The dialog cannot be cancelled, so the screen is blocked until onPostExecute
			// dismisses it.
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("friendUserId", String.valueOf(userId));
				String res;
				if (accept) {
					res = HttpUtil.sendPost(WebUrlConfig.URL_AGREE_REQUEST,
							args);
				} else {
					res = HttpUtil.sendPost(WebUrlConfig.URL_IGNORE_REQUEST,
							args);
				}
				// An empty response falls through to return false, leaving the row in place.
				if (!TextUtils.isEmpty(res)) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					// optInt gives 0 when "status" is absent, so a reply without that key also
					// counts as success.
					if (status == 0) {
						// The shared pending count drops by one for either decision, e.g. 3
						// pending becomes 2.
						GlobalInfo.friendReqCount--;
						if (accept) {
							// On accept the in-memory friend list is replaced wholesale by the
							// server's data.friends array, each entry marked with userGroup 1.
							GlobalInfo.friends.clear();
							JSONObject jdata = json.optJSONObject("data");
							JSONArray jfriends = jdata == null ? null : jdata.optJSONArray(
									"friends");
							int fcount = jfriends == null ? 0 : jfriends
									.length();
							JSONObject jf;
							UserInfo f;
							for (int i = 0; i < fcount; i++) {
								jf = jfriends.getJSONObject(i);
								f = JsonParser.parseUserInfo(jf);
								f.userGroup = 1;
								GlobalInfo.friends.add(f);
							}
							// The cache is written only when the array is non-empty, so an empty
							// reply clears GlobalInfo.friends but keeps the previously stored
							// "friends" string.
							if (fcount > 0) {
								SharedPreferences.Editor editor = loginPref.edit();
								editor.putString("friends",
										jfriends.toString()).commit();
							}
						}
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any IO or JSON failure, or a non-zero status, returns false, so onPostExecute leaves
			// the list untouched.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			// Only a successful request removes the row; the success tip is shown for accepts
			// only.
			if (result) {
				if (accept) {
					DialogUtil.showTips(mContext, R.string.add_success);
				}
				adapter.removeItem(userId);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads every pending friend request once when the screen opens.
	 */
	class GetFriendReqTask extends BaseTask<Void, Void, ArrayList<UserInfo>> {
		LoadingDialog loadingDialog;

		public GetFriendReqTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected ArrayList<UserInfo> doInBackground(Void... params) {
			try {
				String result = HttpUtil.sendPost(
						WebUrlConfig.URL_FRIEND_REQUEST, null);
				if (!TextUtils.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					if (status == 0) {
						JSONArray data = json.optJSONArray("data");
						JSONObject obj;
						UserInfo user;
						// The array length becomes both the global request count and the loop
						// bound, e.g. a data array of 3 entries gives friendReqCount 3 and three
						// parsed users.
						GlobalInfo.friendReqCount = data == null ? 0 : data
								.length();
						ArrayList<UserInfo> list = new ArrayList<UserInfo>();
						for (int i = 0; i < GlobalInfo.friendReqCount; i++) {
							obj = data.optJSONObject(i);
							user = JsonParser.parseUserInfo(obj);
							list.add(user);
						}
						return list;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On failure null is returned and friendReqCount keeps whatever value it had before,
			// which onPostExecute then tests.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UserInfo> result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			// The branch tests the global count, not the result; a count of 0 hides the list
			// entirely instead of showing an empty one.
			if (GlobalInfo.friendReqCount > 0) {
				adapter.setData(result);
				adapter.notifyDataSetChanged();
			} else {
				listView.setVisibility(View.GONE);
			}
		}
	}
}
