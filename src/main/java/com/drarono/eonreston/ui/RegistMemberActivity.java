/*
 * Lets the account owner turn a member user, passed in through the launch Intent, into a
 * registered account, or remove that member. A click on the create button is checked field by
 * field, then a RegistMemberTask posts the email, passwords and member id. The remove button opens
 * a confirmation dialog whose yes button starts a DelMemberTask. Both tasks share the activity's
 * user and loginPref, rewriting the "members" key on a zero status, and registration also writes
 * "friends". Either success shows a tip, then closes the activity with RESULT_OK once the tip is
 * dismissed.
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.drarono.eonreston.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 注册
 */
public class RegistMemberActivity extends BaseActivity { 

    private TextView tvTips;

    private EditText etNickname;

    private EditText etAccount;

    private EditText etPwd;

    private EditText etConfirmPwd;

    private Button btnRegist;

    private Button btnRemove;

    /**
     * Member being registered or removed, read from the "user" Intent extra in initUI. Its userId
     * is sent as memberId in both requests, and registration adds this same object to
     * GlobalInfo.friends.
     */
    private UserInfo user;

    private YesNoDialog exitTipsDialog; // 注销对话框

    /**
     * Private "login" preferences. Both tasks commit the "members" key and registration also
     * commits "friends".
     */
    private SharedPreferences loginPref;

    /**
     * Handles the back icon, the remove button and the create button. For create, checks run in
     * this order and stop at the first failure: nickname, email present, email format, password
     * present, checkPwd, confirmation present, then equality. For example, pwd "abc123" with
     * confirmation "abc124" passes the first six checks and shows two_pwd_diff.
     */
    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) { 
            exit();
        }else if(v == btnRemove){
            exitTipsDialog.show();
        }else if(v == btnRegist){
            String username = etNickname.getText().toString().trim();
            String email = etAccount.getText().toString().trim();
            String pwd = etPwd.getText().toString().trim();
            String confirmPwd = etConfirmPwd.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                DialogUtil.showTips(RegistMemberActivity.this, R.string.name_hint);
            } else if (TextUtils.isEmpty(email)) {
                DialogUtil.showTips(mContext, R.string.email_empty);
            } else if (StringUtil.validateEmail(email)) { 
                if (TextUtils.isEmpty(pwd)) {
                    DialogUtil.showTips(mContext, R.string.pwd_empty);
                } else if (!StringUtil.checkPwd(pwd)) {
                    DialogUtil.showTips(mContext, R.string.pwd_err);
                } else if (TextUtils.isEmpty(confirmPwd)) {
                    DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
                } else if (!pwd.equals(confirmPwd)) {
                    DialogUtil.showTips(mContext, R.string.two_pwd_diff);
                } else {
                    // The typed nickname is not posted. The email goes out as username, type is
                    // fixed at 1, and both password fields are sent.
                    HashMap<String, String> args = new HashMap<String, String>();
                    args.put("username", email);
                    args.put("type", String.valueOf(1));
                    args.put("memberId", String.valueOf(user.userId));
                    args.put("password", pwd);
                    args.put("password2", confirmPwd);
                    new RegistMemberTask(mContext, args).execute();
                }
            }else{
                DialogUtil.showTips(mContext, R.string.email_address_error); 
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findView must run before initListener and initUI, since both dereference the views it
        // assigns. initUI must finish before any click, because onSleepClick uses user and
        // exitTipsDialog.
        setContentView(R.layout.activity_registmember);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tips);
        etNickname = (EditText) findViewById(R.id.et_nickname);
        etAccount = (EditText) findViewById(R.id.et_account);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_confirmpwd);
        btnRemove = (Button) findViewById(R.id.btn_remove); 
        btnRegist = (Button) findViewById(R.id.btn_create); 
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        btnRemove.setOnClickListener(this);
        btnRegist.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
        // The launching Intent must carry a UserInfo under "user". The nickname reads below
        // dereference it, so a missing extra fails here.
        user = (UserInfo) getIntent().getSerializableExtra("user");
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        ivLeft.setPadding(0, 0, 0, 0);
        String title = getString(R.string.regist_member_title, user.nickname);
        tvTitle.setText(title);
        String tips = getString(R.string.regist_member_tips, user.nickname, user.nickname); 
        tvTips.setText(tips); 
        String label = getString(R.string.btn_remove_member, user.nickname);
        btnRemove.setText(label);
        // The nickname field starts with the member's current name, while focus goes to the email
        // field.
        etNickname.setText(user.nickname); 
        etAccount.requestFocus();
        exitTipsDialog = new YesNoDialog(mContext);
        exitTipsDialog.setInfo(0, R.string.remove_tips);
        exitTipsDialog.setBtnLabel(R.string.ok, R.string.cancel);
        exitTipsDialog.setOnYesBtnClickListener(onBtnYesClick);
    }

    /**
     * Yes closes the confirmation first, then starts the removal; the dialog's no button is not
     * given a listener here.
     */
    private View.OnClickListener onBtnYesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) { 
            exitTipsDialog.dismiss();
            new DelMemberTask(mContext).execute();
        }
    };

    /**
     * Removes the member on the server and in local storage. It returns false for a null reply, a
     * non-zero status (keeping the server's "msg"), or any caught exception. onPostExecute then
     * shows that message or delete_member_fail.
     */
    class DelMemberTask extends BaseTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String errMsg;

        DelMemberTask(Context context) {
            super(context);
        }

        /**
         * onPostExecute dismisses loadingDialog without a null check, so this must have run first.
         */
        protected void onPreExe() { 
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> args = new HashMap<String, String>();
                // username here is the logged-in owner's email from GlobalInfo, not the member's.
                // memberId selects the member to drop.
                args.put("username", GlobalInfo.userInfo.email);
                args.put("memberId", String.valueOf(user.userId));
                String res = HttpUtil.sendPost(WebUrlConfig.URL_DELETE_MEMBER, args);
                LogUtil.showMsg(TAG + " del member res:" + res + ",un:" + GlobalInfo.userInfo.email + ",mid:" + user.userId);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    // optInt yields 0 when "status" is missing or not numeric, so such a reply
                    // takes the success branch.
                    int status = json.optInt("status");
                    if (status == 0) { // 0代表成功
                        SleepUtil.delMember(user.userId);
                        String members = SleepUtil.getUsersJsonArrayString(GlobalInfo.members);
                        // members is serialized again from GlobalInfo.members after delMember and
                        // committed synchronously, so the stored copy follows the in-memory list.
                        loginPref.edit().putString("members", members).commit();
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
            // On success the activity closes with RESULT_OK only when the tip is dismissed, after
            // the 1500 passed to showTips.
            if (result) { // 成功
                DialogUtil.showTips(mContext, R.string.delete_member_success, 1500, new android.content.DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_OK);
                        exit();
                    }
                });

            } else {
                // errMsg stays null after an exception or a null reply. It is empty when "msg" is
                // absent, since optString then returns an empty string. Both cases fall back to
                // the generic failure text.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.delete_member_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }

    /**
     * Posts the args built in onSleepClick to the create-member URL. On a zero status it takes the
     * user off the members list and appends it to friends, both in GlobalInfo and in loginPref.
     */
    class RegistMemberTask extends BaseTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private HashMap<String, String> args;
        private String errMsg;

        RegistMemberTask(Context context, HashMap<String, String> args) {
            super(context);
            this.args = args;
        }

        protected void onPreExe() { 
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_CREATE_MEMBER, args );
                LogUtil.showMsg(TAG + " regist res:" + res + ",user.userId:" + user.userId);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) { // 0代表成功
                        // The registered user is dropped from members before being added to
                        // friends below.
                        SleepUtil.delMember(user.userId);
                        String members = SleepUtil.getUsersJsonArrayString(GlobalInfo.members);
                        loginPref.edit().putString("members", members).commit();
                        // Name and email are read again from the fields when the reply arrives.
                        // userGroup is set to 1 before the user is appended to GlobalInfo.friends
                        // and saved under "friends".
                        String name = etNickname.getText().toString().trim();
                        String email = etAccount.getText().toString().trim();
                        user.nickname = name;
                        user.email = email;
                        user.userGroup = 1;
                        GlobalInfo.friends.add(user);
                        String friends = SleepUtil.getUsersJsonArrayString(GlobalInfo.friends);
                        loginPref.edit().putString("friends", friends).commit();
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
            // Dismissed before the result tip appears, relying on onPreExe having created the
            // dialog.
            loadingDialog.dismiss();
            if (result) { // 成功
                DialogUtil.showTips(mContext, R.string.create_account_success, 1500,  new android.content.DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_OK);
                        exit();
                    }
                });
            } else {
                // Same fallback as DelMemberTask: a null or empty errMsg becomes
                // create_account_fail.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.create_account_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }

}
