/*
 * Lets the user edit the remark name of one friend, picked by the userId extra from GlobalInfo's
 * friend list, or stop following that friend. Leaving by the back icon or the Back key tries to
 * save the remark name first through SaveRemarkNameTask. A cancelled save offers a retry dialog,
 * and a failed one shows a tip and closes. Unfollowing asks for confirmation, then runs
 * CancelAttentionTask. On success both tasks update the shared friend data and rewrite the
 * "friends" entry of the "login" preferences, and the caller gets the BACK or CANCELAttention
 * result code. The int flag tells the shared yes/no listeners which dialog is showing.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFriendActivity extends BaseActivity {

	/**
	 * Result codes for the caller. BACK is set after the remark name is saved or the user declines
	 * to retry. CANCELAttention is set after a successful unfollow.
	 */
	public static final int BACK = 1001;
	public static final int CANCELAttention = 1002;

	private TextView tvNickname;
	private EditText etRemarkName;
	private Button btnCancelAttention;

	private int userId;

	private YesNoDialog warnDialog;
	private LoadingDialog loadingDialog;
	/**
	 * Records which action the open warn dialog belongs to: 1 for unfollow confirmation, 2 for the
	 * save-retry prompt. Both listeners switch on it, so it must be set before showWarnDialog.
	 */
	int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		igoneRom(true);
		setContentView(R.layout.activity_aboutfriend);

		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		etRemarkName = (EditText) findViewById(R.id.et_remarkname);
		btnCancelAttention = (Button) findViewById(R.id.btn_cancel_attention);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnCancelAttention.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		// Defaults to 0 when the extra is missing. The caller must pass the id of a friend held by
		// GlobalInfo, since the looked-up user is used directly below.
		userId = getIntent().getIntExtra("userId", 0);
		UserInfo user = GlobalInfo.getFriend(userId);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		String title = getString(R.string.abount_friend, user.getDisplayName());
		tvTitle.setText(title);
		tvNickname.setText(user.nickname);
		etRemarkName.setText(user.getDisplayName());
		// Puts the cursor at the end of the prefilled name.
		etRemarkName.setSelection(etRemarkName.length());
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			saveRemarkName();
		} else if (v == btnCancelAttention) {
			UserInfo user = GlobalInfo.getFriend(userId);
			// The confirmation text uses the nickname, not the remark name.
			String msg = getString(R.string.cancel_attention_tips, user.nickname);
			flag = 1;
			showWarnDialog(msg, R.string.ok, R.string.cancel);
		}
	}

	private void showWarnDialog(String msg, int yesId, int noId) {
		// A new dialog is built each time and replaces the field, so the listeners dismiss the
		// most recent one.
		warnDialog = new YesNoDialog(mContext);
		warnDialog.setInfo(0, msg);
		warnDialog.setBtnLabel(yesId, noId);
		warnDialog.setOnYesBtnClickListener(onBtnYesClick);
		warnDialog.setOnNoBtnClickListener(onBtnNoClick);
		warnDialog.show();
	}

	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			warnDialog.dismiss();
			switch (flag) {
			case 1:
				new CancelAttentionTask(mContext).execute();
				break;
			case 2:
				// A retry reads the field again, so any edits made meanwhile are what gets saved.
				saveRemarkName();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener onBtnNoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			warnDialog.dismiss();
			switch (flag) {
			case 2:
				// Declining the retry re-enables the back icon that saveRemarkName disabled, then
				// leaves without saving, still with BACK.
				ivLeft.setEnabled(true);
				setResult(BACK);
				exit();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogCustom.i(TAG, "----onKeyDown---event: " + event + "   keyCode: " + keyCode);
		boolean handled = false;
		// Only the key-down half of Back is consumed, so leaving goes through the save. Other keys
		// keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			saveRemarkName();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void saveRemarkName() {
		String remarkName = etRemarkName.getText().toString().trim();
		// The text is trimmed, so a name of only spaces counts as empty; the user stays on the
		// screen with focus on the field.
		if (TextUtils.isEmpty(remarkName)) {
			DialogUtil.showTips(mContext, R.string.tips_remark_name_empty);
			etRemarkName.requestFocus();
		} else {
			// Disabled so repeated taps start no further saves. onPostExecute, or the no button of
			// the retry dialog, turns it back on.
			ivLeft.setEnabled(false);
			new SaveRemarkNameTask(mContext, remarkName).execute();
		}
	}

	class SaveRemarkNameTask extends BaseTask<Void, Void, Boolean> {
		String errMsg;

		String remarkname;

		SaveRemarkNameTask(Context context, String remarkname) {
			super(context,1);
			this.remarkname = remarkname;
		}

		@Override
		public void onCancel() {
			super.onCancel();
			String msg = getString(R.string.save_friend_data_fail);
			// Flag 2 makes the dialog's yes button retry the save and its no button leave the
			// screen.
			flag = 2;
			showWarnDialog(msg, R.string.retry, R.string.cancel);
		}

		@Override
		protected void onPreExe() {
			// Uses the activity's loadingDialog field, which onPostExecute dismisses. Back and
			// outside touches cannot close it.
			showWaitDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String, String> args = new HashMap<String, String>();
				args.put("friendUserId", String.valueOf(userId));
				args.put("remarkName", remarkname);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_REMARKNAME, args);
				LogUtil.showMsg(TAG + " setRemarkName uid:" + userId + ",res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Status 0 is success. Any other status keeps the response's msg for the
					// failure tip. A null response, bad URL, I/O or JSON error falls through to
					// false with errMsg left empty.
					if (json.optInt("status") == 0) {
						UserInfo friend = GlobalInfo.getFriend(userId);
						friend.remarkname = remarkname;
						// kept in the "login" preferences too, as unfollowing does, for the offline log in
						getSharedPreferences("login", MODE_PRIVATE).edit()
								.putString("friends", SleepUtil.getUsersJsonArrayString(GlobalInfo.friends)).commit();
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
			ivLeft.setEnabled(true);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// On failure the tip shows for 1000 ms and the screen closes when it is dismissed,
			// without setting a result.
			if (result) {
				setResult(BACK);
				exit();
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.remark_name_save_fail);
				}
				DialogUtil.showTips(mContext, errMsg, 1000, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						exit();
					}
				});
			}
		}
	}

	class CancelAttentionTask extends BaseTask<Void, Void, Boolean> {
		/**
		 * This task keeps its own loading dialog, which shadows the activity field inside the
		 * task.
		 */
		LoadingDialog loadingDialog;
		String errMsg;

		CancelAttentionTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String, String> args = new HashMap<String, String>();
				args.put("friendUserId", String.valueOf(userId));
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CANCEL_ATTENTION, args);
				LogUtil.showMsg(TAG + " cancel attention uid:" + userId + ",res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						// The friend is removed from the in-memory list first, so the JSON written
						// next no longer contains them.
						SleepUtil.delFriend(userId);
						String jfriends = SleepUtil.getUsersJsonArrayString(GlobalInfo.friends);
						SharedPreferences loginPref = getSharedPreferences("login", MODE_PRIVATE);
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
			if (result) {
				// The result code is set only when the 1500 ms success tip is dismissed, just
				// before closing.
				DialogUtil.showTips(mContext, R.string.cancel_attention_success, 1500, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(CANCELAttention);
						exit();
					}
				});
			} else {
				// On failure the screen stays open, so the user can try again.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.cancel_attention_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	private void showWaitDialog() {
		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setMessage(R.string.waiting);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}
}
