/*
 * Lets the user choose one family member, from the list passed in the "members" intent extra, and
 * make that member the main account. Tapping a row or its check box toggles a single selection
 * kept in selectPos. The OK button runs SetMainAccountTask, which posts the stored login account
 * and the member's id. On success it saves the returned user, friends and members to the "login"
 * preferences and GlobalInfo, then connects and logs in through LoginHelper. The socket handler's
 * reply calls goWhere, which opens profile completion, history download or the main screen;
 * onActivityResult can start the same connect-and-login step.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置主账号
 */
public class SetMainAccountActivity extends BaseActivity {

    private ListView listView;
    private MemberAdapter adapter;
    private Button btnOK;
    /**
     * Index of the chosen row in the adapter, or -1 when nothing is chosen; it starts at 0, so the
     * first member is preselected when the list is not empty.
     */
    private int selectPos = 0;
    /**
     * Opened in initUI; the background task reads the account name from it and writes the returned
     * user, friends and members into it.
     */
    private SharedPreferences loginPref;
    /**
     * Kept only as the latest task; each OK tap that passes the range check creates and starts a
     * new one.
     */
    private SetMainAccountTask accountTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setmainaccount);

        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.list);
        btnOK = (Button) findViewById(R.id.btn_ok);
    }

    @Override
    public void initListener() {
        listView.setOnItemClickListener(itemClickListener);
        btnOK.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        loginPref = getSharedPreferences("login", MODE_PRIVATE);
        tvTitle.setText(R.string.setmainaccount);
        // The list arrives as a serializable extra; if it is absent the adapter counts 0 rows and
        // the OK button does nothing.
        ArrayList<UserInfo> members = (ArrayList<UserInfo>) getIntent().getSerializableExtra("members");
        adapter = new MemberAdapter(members);
        listView.setAdapter(adapter);
    }

    @Override
    public void onSleepClick(View v) {
        if (v == btnOK) {
            // nothing to submit without a selected member
            if (selectPos < 0 || selectPos >= adapter.getCount()) {
                return;
            }
            // The task reads selectPos itself on its worker thread, so the selection is not passed
            // in.
            accountTask = new SetMainAccountTask(mContext);
            accountTask.execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once login has completed, or directly when the request 2457 result neither is
     * RESULT_OK nor matches the SleepUtil.isSamsungNote3() cancel case. Any missing profile field
     * (empty nickname or birthday, or gender, height or weight of 0) sends the user to
     * UserInfoActivity first.
     */
    private void goWhere() {
        if (TextUtils.isEmpty(GlobalInfo.userInfo.nickname)
                || GlobalInfo.userInfo.gender == 0
                || TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
                || GlobalInfo.userInfo.height == 0
                || GlobalInfo.userInfo.weight == 0) {
            Intent intent = new Intent(mContext, UserInfoActivity.class);
            // The "from" extra tells UserInfoActivity which screen opened it.
            intent.putExtra("from", "setMainAccount");
            startActivity4I(intent);
            finish();
        } else {
            // With a network the history download screen opens; offline the user goes straight to
            // the main screen.
            if (NetWorkUtil.isNetworkConnected(this)) {
                startActivity(DownHistoryActivity.class);
            } else {
                startActivity(MainActivity.class);
            }
            // Removed through the application's screen manager here, where the profile branch
            // above calls finish().
            SleepApplication.getScreenManager().popActivity(this);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Single-select toggle: with selectPos 2, tapping row 2 clears it to -1 and tapping
            // row 4 moves it to 4; notifying the adapter redraws every check box to match.
            if (selectPos == position) {
                selectPos = -1;
            } else {
                selectPos = position;
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Receives the result of LoginHelper.connAndLogin; the true passed to the base handler is part
     * of LoginHelper's contract.
     */
    private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message codes 0 and 256 move on to routing; other codes are left to the base
            // handler's handling.
            switch (msg.what) {
                case 0:
                case 256:
                    goWhere();
                    break;
            }
        }

        @Override
        public Activity getActivity() {
            return SetMainAccountActivity.this;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2457 is handled here.
        if (requestCode == 2457) {
            // When SleepUtil.isSamsungNote3() is true, a RESULT_CANCELED is treated like RESULT_OK
            // and still leads to connect-and-login.
            if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) {
                LoginHelper.connAndLogin(socketHandler);//连上服务器并登录
            } else if (resultCode == RESULT_OK) {
                LoginHelper.connAndLogin(socketHandler);//连上服务器并登录
            } else {
                goWhere();
            }
        }
    }

    /**
     * Draws one row per member with a check box, nickname, photo and binding status; the checked
     * state comes only from selectPos, not from the views.
     */
    class MemberAdapter extends BaseAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private List<UserInfo> list;

        MemberAdapter(List<UserInfo> list) {
            this.list = list;
        }

        public void setData(List<UserInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the OK range check rejects any selection.
            return list == null ? 0 : list.size();
        }

        @Override
        public UserInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and recycled, with their child views cached in a ViewHolder
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_member_item, null);
                holder = new ViewHolder();
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UserInfo item = getItem(position);
            holder.tvName.setText(item.nickname);
            // The photo is loaded only when a URL is present.
            if (!TextUtils.isEmpty(item.picUrl)) {
                imageLoader.displayImage(item.picUrl, holder.ivPhoto, SleepApplication.getScreenManager().getImageOption());
            }
            String status = getString(R.string.not_bind_device);
            // A member with a bleDevice shows the bound status; all others show the not-bound
            // text.
            if (item.bleDevice != null) {
                status = getString(R.string.already_bind_reston);
            }
            holder.tvStatus.setText(status);
            // The listener is replaced before the checked state is set, so a recycled row never
            // runs a listener that still refers to its previous position.
            holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the selected row clears the selection, and checking another row
                    // moves it there; other changes leave selectPos as it is.
                    if (selectPos == position) {
                        if (!isChecked) {
                            selectPos = -1;
                        }
                    } else {
                        if (isChecked) {
                            selectPos = position;
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            if (selectPos == position) {
                holder.cb.setChecked(true);
            } else {
                holder.cb.setChecked(false);
            }

            return convertView;
        }

        class ViewHolder {
            CheckBox cb;
            TextView tvName;
            ImageView ivPhoto;
            TextView tvStatus;
        }
    }

    /**
     * Runs the set-main-account request behind a loading dialog that cannot be dismissed; it
     * returns true only when the server reports status 0 and the response is stored.
     */
    class SetMainAccountTask extends BaseTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String errMsg;

        SetMainAccountTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(SetMainAccountActivity.this.mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Reads the row chosen when OK was tapped; onSleepClick has already checked that
                // it is in range.
                UserInfo mem = adapter.getItem(selectPos);
                // The username sent is the account saved in the "login" preferences, or an empty
                // string if none was saved.
                String account = loginPref.getString("account", "");
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("username", account);
                args.put("memberId", String.valueOf(mem.userId));
                String res = HttpUtil.sendPost(WebUrlConfig.URL_SET_MAINACCOUNT, args);
                LogUtil.showMsg(SetMainAccountActivity.this.TAG + " setmainaccount res:" + res + ",mem.reston:" + mem.bleDevice);
                // A null response skips to false with errMsg unset, so the default failure text is
                // shown.
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    // Status 0 means success; the response's data object holds the user, friends
                    // and members.
                    if (json.optInt("status") == 0) {
                        json = json.optJSONObject("data");
                        JSONObject data = json.optJSONObject("user");
                        SharedPreferences.Editor editor = loginPref.edit();
                        // The raw user JSON is saved under "userInfo" before it is parsed.
                        editor.putString("userInfo", data.toString());
                        editor.commit();
                        //更新用户信息
                        UserInfo user = JsonParser.parseUserInfo(data);
                        // The parsed user takes the bleDevice of the selected member.
                        user.bleDevice = mem.bleDevice;//更新绑定的设备
                        GlobalInfo.setCurrentUserInfo(user);
                        //获取好友列表
                        JSONArray jfriends = json.optJSONArray("friends");
                        int fcount = jfriends == null ? 0 : jfriends.length();
                        for (int i = 0; i < fcount; i++) {
                            JSONObject jf = jfriends.getJSONObject(i);
                            UserInfo f = JsonParser.parseUserInfo(jf);
                            // Friends are tagged with group 1 and family members below with group
                            // 2, then appended to the GlobalInfo lists.
                            f.userGroup = 1;
                            GlobalInfo.friends.add(f);
                        }

                        // The friends and members arrays are saved only when they are not empty.
                        if (fcount > 0) {
                            editor.putString("friends", jfriends.toString()).commit();
                        }
                        //获取家庭成员列表
                        JSONArray jmembers = json.optJSONArray("members");
                        int mcount = jmembers == null ? 0 : jmembers.length();
                        for (int i = 0; i < mcount; i++) {
                            JSONObject jm = jmembers.getJSONObject(i);
                            UserInfo m = JsonParser.parseUserInfo(jm);
                            m.userGroup = 2;
                            GlobalInfo.members.add(m);
                        }
                        if (mcount > 0) {
                            editor.putString("members", jmembers.toString()).commit();
                        }

                        return true;
                    } else {
                        // Any non-zero status keeps the server's "msg" text for the error dialog.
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
            // Reached when the request fails, returns null, returns a non-zero status or throws
            // one of the caught exceptions.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // If the activity is finishing, nothing is done with the result.
            boolean isFinish = isFinishing();
            if (isFinish) {
                return;
            } else {
                loadingDialog.dismiss();
            }
            if (result) {
                // On success the device server is set up before connecting; the handler's reply
                // then calls goWhere.
                LoginHelper.initDeviceServer();
                LoginHelper.connAndLogin(socketHandler);//连上服务器并登录
            } else {
                // With no server message, the generic failure text is used.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.set_mainaccount_fail);
                }
                DialogUtil.showTips(SetMainAccountActivity.this.mContext, errMsg);
            }
        }

    }
}
