/*
 * Lets the user look up another account by e-mail address. The search icon is disabled until the
 * field holds text. A tap on it, or the keyboard's search action, calls search, which checks the
 * address on the device before it starts SearchTask. SearchTask shows a loading dialog, posts the
 * address to the search endpoint and turns the reply into a UserInfo carrying the relationship and
 * up to one Nox and one RestOn. On success FriendDetailActivity opens for a result; when it
 * returns RESULT_OK, this screen sets RESULT_OK for its own caller and closes.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.bean.Nox;
import com.drarono.eonreston.bean.RestOn;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendActivity extends BaseActivity {
	
	private EditText etAccount;
	private ImageView ivSearch;
	
	/**
	 * Request code for FriendDetailActivity, matched again in onActivityResult so that only that
	 * screen's result closes this one.
	 */
	private final int REQCODE_ATTENTION = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attentionfriend);

		findView();
		initListener();
		initUI();
	}
	
	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etAccount = (EditText) findViewById(R.id.et_account);
		ivSearch = (ImageView) findViewById(R.id.iv_search);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		etAccount.addTextChangedListener(textWatcher);
		etAccount.setOnEditorActionListener(editorActionListener);
		ivSearch.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		int leftDp = getResources().getDimensionPixelSize(R.dimen.dp8);
		ivLeft.setPadding(leftDp, 0, 0, 0);
		tvTitle.setText(R.string.search_friends_title);
		// Starts disabled because the field starts empty; afterTextChanged turns it on once at
		// least one character is present.
		ivSearch.setEnabled(false);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivSearch) {
			// Trimmed so that spaces around the address do not fail the e-mail check or the
			// comparison with the user's own address.
			String account = etAccount.getText().toString().trim();
			search(account);
		}
	}
	
	/**
	 * The checks run in order (empty, not an e-mail, the user's own address), and only input that
	 * passes all three reaches the network. For example, typing one's own e-mail shows
	 * search_friend_err and sends no request.
	 */
	private void search(String account) {
		if (TextUtils.isEmpty(account)) {
			DialogUtil.showTips(mContext, R.string.email_empty);
		} else if (!StringUtil.validateEmail(account)) {
			DialogUtil.showTips(mContext, R.string.email_address_error);
		} else if (account.equals(GlobalInfo.userInfo.email)) {
			DialogUtil.showTips(mContext, R.string.search_friend_err);
		} else {
			new SearchTask(mContext, account).execute();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions must hold, so a cancelled detail screen leaves the user here to search
		// again.
		if (resultCode == RESULT_OK && requestCode == REQCODE_ATTENTION) {
			setResult(RESULT_OK);
			exit();
		}
	}

	/**
	 * Runs one lookup: the loading dialog appears in onPreExe, the request runs in doInBackground,
	 * and onPostExecute dismisses the dialog and opens the result or shows an error.
	 */
	class SearchTask extends BaseTask<Void, Void, UserInfo> {
		
		LoadingDialog loadingDialog;
		String errMsg;
		String account;
		
		SearchTask(Context ctx, String account) {
			super(ctx);
			this.account = account;
		}
		
		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}
		
		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo user = null;
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("username", account);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_SEARCH_USER, args);
				LogUtil.showMsg(TAG + " search res:" + res);
				// A null response leaves user null, which onPostExecute reports with the generic
				// search_fail text.
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Status 0 means found; any other status keeps the server's msg for the error
					// tip.
					if (json.optInt("status") == 0) {
						json = json.optJSONObject("data");
						int relationShip = json.optInt("relationship");
						JSONObject ju = json.optJSONObject("userInfo");
						user = JsonParser.parseUserInfo(ju);
						// The email is taken from the typed account, not from the reply's
						// userInfo.
						user.email = account;
						user.relationShip = relationShip;
						
						// deviceType 2 is a Nox, 1 is a RestOn
						JSONArray jad = json.optJSONArray("devices");
						// A missing devices array counts as empty, so the user is returned with no
						// devices.
						int len = jad == null ? 0 : jad.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = jad.optJSONObject(i);
							int deviceType = obj.optInt("deviceType");
							// Entries of any other type are skipped, and a later entry of the same
							// type replaces an earlier one, so at most one device of each kind is
							// kept.
							if (deviceType == 2) {
								Nox luna = new Nox();
								luna.deviceId = obj.optString("deviceId");
								luna.versionCode = (float) obj.optDouble("deviceVersion");
								user.nox = luna;
							} else if (deviceType == 1) {
								BleDevice reston = new RestOn();
								reston.deviceId = obj.optString("deviceId");
								reston.versionCode = (float) obj.optDouble("deviceVersion");
								user.bleDevice = reston;
							}
						}
						return user;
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
			return user;
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if (result != null) {
				Intent intent = new Intent(mContext, FriendDetailActivity.class);
				intent.putExtra("user", result);
				// Started for a result so that onActivityResult can pass a successful outcome back
				// to this screen's caller.
				startActivity4Result(intent, REQCODE_ATTENTION);
			} else {
				// The server's message is shown when there is one; otherwise the local search_fail
				// text is used.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.search_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;   
            // Only the IME search action is consumed; returning false for other actions leaves
            // them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String account = etAccount.getText().toString().trim();
                search(account);
                handled = true;   
            }   
            return handled;
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			// Length is checked without trimming, so spaces alone enable the icon, and tapping it
			// then shows the email_empty tip.
			if (str.length() > 0) {
				ivSearch.setEnabled(true);
			} else {
				ivSearch.setEnabled(false);
			}
		}
	};
}
