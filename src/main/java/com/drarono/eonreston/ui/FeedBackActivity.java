/*
 * Collects an email address and a message, checks them, and posts them as feedback. onCreate wires
 * the views in order: findView, then initListener, then initUI, because the later steps use the
 * views the first one finds. Pressing send runs three checks in turn and then starts FeedbackTask.
 * The task shows a loading dialog, posts the language, email and message, and on success shows a
 * tip that closes the screen when it is dismissed.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

	private View parent;
	private EditText etEmail, etMessage;
	private Button btnSend;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		parent = findViewById(R.id.parent);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		etEmail = (EditText) findViewById(R.id.email);
		etMessage = (EditText) findViewById(R.id.message);
		btnSend = (Button) findViewById(R.id.send);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		parent.setOnClickListener(this);
		etMessage.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.feedback);

		// When the account email is known, it is filled in and focus moves straight to the
		// message.
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.email)) {
			etEmail.setText(GlobalInfo.userInfo.email);
			etMessage.requestFocus();
		}

	}

	@Override
	public void onSleepClick(View v) {
		// Tapping the background hides the soft keyboard.
		if (v == parent) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} else if (v == etMessage) {

		} else if (v == ivLeft) {
			exit();
		} else if (v == btnSend) {
			String email = etEmail.getText().toString().trim();
			String msg = etMessage.getText().toString().trim();

			// The checks stop at the first failure, with one toast each. They run in this order:
			// empty email, badly formed email, empty message.
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(this, R.string.email_empty, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (!StringUtil.validateEmail(email)) {
				Toast.makeText(this, R.string.email_address_error,
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (TextUtils.isEmpty(msg)) {
				Toast.makeText(this, R.string.feedback_msg_empty,
						Toast.LENGTH_SHORT).show();
				return;
			}

			new FeedbackTask(mContext, email, msg).execute();
		}
	}

	class FeedbackTask extends BaseTask<Void, Void, Boolean> {

		String errMsg;
		LoadingDialog loadingDialog;
		String email;
		String feedbackMsg;

		public FeedbackTask(Context context, String email, String message) {
			super(context);
			this.email = email;
			this.feedbackMsg = message;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(FeedBackActivity.this.mContext);
			loadingDialog.setMessage(R.string.sending);
			loadingDialog.show();
		}

		/**
		 * Returns true only when the reply parses as JSON with a status of 0. A null reply, a
		 * non-zero status or any caught exception returns false. A non-zero status also saves the
		 * reply's "msg" as errMsg.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("lang", GlobalInfo.language);
			args.put("email", email);
			args.put("message", feedbackMsg);

			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_FEEDBACK, args);
				LogUtil.showMsg(FeedBackActivity.this.TAG + " feedback res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if (status == 0) {
						return true;
					}
					
					// optString gives "" when "msg" is absent, and onPostExecute then falls back
					// to the generic failure text.
					errMsg = json.optString("msg");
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
			// The dialog created in onPreExe is dismissed before either result is shown.
			loadingDialog.dismiss();

			if (result) {
				// On success, the screen exits only when the tip is dismissed, so the user sees
				// the confirmation first.
				DialogUtil.showTips(FeedBackActivity.this.mContext, R.string.feedback_success, 1500,
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								exit();
							}
						});
			} else {
				// Covers a null reply, an exception, or a reply with an empty or missing "msg".
				if(TextUtils.isEmpty(errMsg)){
					errMsg= getString(R.string.feedback_fail);
				}
				DialogUtil.showTips(FeedBackActivity.this.mContext, errMsg);
			}
		}

	}

}
