/*
 * Shows another user's profile, passed in the launching Intent as the serializable "user" extra,
 * and lets the viewer follow or unfollow that user. onCreate runs findView, initListener and
 * initUI in that order, and initUI loads the user field that the click handler and both background
 * tasks later read. A relationShip other than 4 posts a follow request at once; 4 first asks for
 * confirmation in a yes/no dialog and then posts an unfollow request. Each task shows a blocking
 * loading dialog, posts to the server off the UI thread and, once its closing dialog ends, leaves
 * with RESULT_OK so the caller can refresh.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.TipsDialog;
import com.drarono.eonreston.view.YesNoDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户详情
 * 
 */
public class FriendDetailActivity extends BaseActivity {

	private ImageView ivPhoto;// 头像
	private TextView tvName;// 名字
	private TextView tvDevice;// 使用设备
	private Button btnAttention;// 关注/取消关注

	/**
	 * Set once in initUI from the Intent; the launching Intent must carry it, because initUI
	 * dereferences it without a null check.
	 */
	private UserInfo user;
	/**
	 * Kept as a field so onBtnYesClick can dismiss the same dialog that onSleepClick showed.
	 */
	private YesNoDialog warnDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_frienddetail);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvDevice = (TextView) findViewById(R.id.tv_device);
		btnAttention = (Button) findViewById(R.id.btn_attention);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnAttention.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		user = (UserInfo) getIntent().getSerializableExtra("user");// 所点击的用户
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);

		tvTitle.setText(R.string.friend_detail);// 标题

		if (!TextUtils.isEmpty(user.picUrl)) {
			ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getScreenManager().getImageOption());
		}
		tvName.setText(user.nickname);

		String deviceInfo = null;

		// Either device field being non-null is enough to show the company name; only when both
		// are null does the screen say there is no device.
		if (user.bleDevice != null || user.nox != null) {
			deviceInfo = getString(R.string.company_name);
		} else {
			deviceInfo = getString(R.string.no_device);
		}
		tvDevice.setText(deviceInfo);

		// The button label must agree with the same relationShip test in onSleepClick, which
		// decides whether a tap follows or unfollows.
		if (user.relationShip != 4) {// 4双方互粉
			btnAttention.setText(R.string.attention);
		} else {
			btnAttention.setText(R.string.cancel_attention);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnAttention) {
			if (user.relationShip != 4) {// 4双方互粉
				new AttentionTask(mContext).execute();
			} else {
				// The confirmation text is a format string that receives the nickname.
				String msg = getString(R.string.cancel_attention_tips, user.nickname);
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.tips, msg);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		}
	}

	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {// 确定
			// Dismissed before the task starts so the confirmation is not left open under the
			// task's loading dialog.
			warnDialog.dismiss();
			new CancelAttentionTask(mContext).execute();
		}

	};

	/***
	 * 关注用户
	 */
	class AttentionTask extends BaseTask<Void, Void, Boolean> {

		String errMsg;
		LoadingDialog loadingDialog;

		AttentionTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			// Neither back nor an outside touch can close it, so it stays up until onPostExecute
			// dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				// The follow request names its target by email under the "username" key, while the
				// unfollow request uses the numeric userId.
				args.put("username", user.email);

				String res = HttpUtil.sendPost(WebUrlConfig.URL_ATTENTION_USER, args);
				LogUtil.showMsg(TAG + " attention res:" + res);

				if (res != null) {
					JSONObject json = new JSONObject(res);

					// optInt returns 0 when "status" is absent or not numeric, so such a reply
					// also counts as success.
					if (json.optInt("status") == 0) {
						return true;
					} else {
						errMsg = json.optString("msg");
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached on a null response, a nonzero status or any caught exception.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();

			TipsDialog tips = new TipsDialog(mContext);
			// Back and the follow button stay disabled from here on, so the only way out is the
			// tip's OK button.
			ivLeft.setClickable(false);
			btnAttention.setEnabled(false);
			tips.setCancelable(false);

			if (result) {
				tips.setInfo(R.string.operate_success, R.string.attention_success_tips);
			} else {
				tips.setInfo(R.string.operate_fail, R.string.tip_down_err);
			}
			// This listener sets RESULT_OK and exits whether the request succeeded or failed.
			tips.setOKListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FriendDetailActivity.this.setResult(RESULT_OK);
					exit();
				}

			});
			tips.show();

		}

	}

	/***
	 * 取消关注用户
	 */
	class CancelAttentionTask extends BaseTask<Void, Void, Boolean> {

		String errMsg;
		LoadingDialog loadingDialog;

		CancelAttentionTask(Context context) {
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
		protected Boolean doInBackground(Void... params) {

			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("friendUserId", String.valueOf(user.userId));// 要取消关注的好友id

				String res = HttpUtil.sendPost(WebUrlConfig.URL_CANCEL_ATTENTION, args);
				LogUtil.showMsg(TAG + " cancel attention uid:" + user.userId + ",res:" + res);

				if (res != null) {
					JSONObject json = new JSONObject(res);

					if (json.optInt("status") == 0) {

						// On server success the friend is removed from the in-memory list, then
						// GlobalInfo.friends is saved to the "login" preferences under "friends";
						// commit writes synchronously, which is acceptable here because this runs
						// on the background thread.
						SleepUtil.delFriend(user.userId);// 删除该好友

						String jfriends = SleepUtil.getUsersJsonArrayString(GlobalInfo.friends);
						SharedPreferences loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
						loginPref.edit().putString("friends", jfriends).commit();

						return true;
					} else {
						errMsg = json.optString("msg");
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();

			// Back is disabled while the success tip shows; its dismiss listener then sets
			// RESULT_OK and leaves.
			if (result) {
				ivLeft.setClickable(false);
				DialogUtil.showTips(mContext, R.string.cancel_attention_success, 1000, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_OK);
						exit();
					}
				});
			} else {
				// Falls back to a generic failure text when there was no reply, an exception
				// occurred, or the server sent no "msg".
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.cancel_attention_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
