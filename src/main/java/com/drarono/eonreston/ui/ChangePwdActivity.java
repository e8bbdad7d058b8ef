/*
 * Changes the user's password: onSleepClick checks the three trimmed fields one at a time, and the
 * first failing check shows a tip and stops. If all checks pass, ResetPwdTask posts the old and
 * new passwords. It treats status 0 as success, then saves the new password under "password" in
 * the "login" preferences and closes the screen once the success tip is dismissed.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {
    private View vBack;
    private View vOk;

    private EditText etOldPwd;
    private EditText etNewPwd1;
    private EditText etNewPwd2;

    /**
     * Filled in initUI and written in the task's dismiss callback once the reset succeeds.
     */
    private SharedPreferences loginPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changepwd);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        vBack = findViewById(R.id.iv_back);
        vOk = findViewById(R.id.btn_ok);

        etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
        etNewPwd1 = (EditText) findViewById(R.id.et_new_pwd1);
        etNewPwd2 = (EditText) findViewById(R.id.et_new_pwd2);
    }

    @Override
    public void initListener() {
        vBack.setOnClickListener(this);
        vOk.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        loginPref = getSharedPreferences("login", 0);
    }

    @Override
    public void onSleepClick(View v) {
        if (v == vBack) {
            exit();
        } else if (v == vOk) {
            // Values are trimmed, so spaces at either end are neither checked nor sent.
            String oldPwd = etOldPwd.getText().toString().trim();
            String newPwd1 = etNewPwd1.getText().toString().trim();
            String newPwd2 = etNewPwd2.getText().toString().trim();
            // Checks run in order; e.g. new "abc123" with confirmation "abc124" stops at
            // pwd_not_match, and the old-equals-new test is reached only when both new fields
            // match.
            if (TextUtils.isEmpty(oldPwd)) {
                DialogUtil.showTips(mContext, R.string.old_pwd_empty);
            } else if (TextUtils.isEmpty(newPwd1)) {
                DialogUtil.showTips(mContext, R.string.new_pwd_empty);
            } else if (!StringUtil.checkPwd(newPwd1)) {
                DialogUtil.showTips(mContext, R.string.new_pwd_err);
            } else if (TextUtils.isEmpty(newPwd2)) {
                DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
            } else if (!newPwd1.equals(newPwd2)) {
                DialogUtil.showTips(mContext, R.string.pwd_not_match);
            } else if (oldPwd.equals(newPwd1)) {
                DialogUtil.showTips(mContext, R.string.new_pwd_eq_old);
            } else {
                new ResetPwdTask(mContext, oldPwd, newPwd1, newPwd2).execute();
            }
        }
    }

    /**
     * Returns true only for IME_ACTION_DONE, which consumes that action; all other actions return
     * false.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                return true;
            }
            return false;
        }
    };

    class ResetPwdTask extends BaseTask<Void, Void, Boolean> {
        String errMsg;
        LoadingDialog loadingDialog;

        String oldPwd;
        String newPwd1;
        String newPwd2;

        public ResetPwdTask(Context context, String oldPwd, String newPwd1, String newPwd2) {
            super(context);
            this.oldPwd = oldPwd;
            this.newPwd1 = newPwd1;
            this.newPwd2 = newPwd2;
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> args = new HashMap<>();
            args.put("password", this.oldPwd);
            args.put("newPassword", this.newPwd1);
            args.put("newPassword2", this.newPwd2);
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_RESET_PWD, args);
                LogUtil.showMsg(TAG + " resetpwd res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    // optInt gives 0 when "status" is absent, which counts as success.
                    int error = json.optInt("status");
                    if (error == 0) {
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
                DialogUtil.showTips(mContext, R.string.pwd_reset_success, 1500, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Saved only after the tip closes and just before exit; newPwd2 equals
                        // newPwd1 here because the earlier checks required it.
                        loginPref.edit().putString("password", newPwd2).commit();

                        exit();
                    }
                });
            } else {
                // The generic failure text is used when the server gave no message.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.pwd_reset_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }
}
