/*
 * Runs the sign-in screen: it restores the saved address and password from the "login" preferences
 * and either starts an automatic login at once or waits for the user to submit the form. LoginTask
 * posts the credentials, then fills GlobalInfo and the preferences with the profile, friends,
 * devices, music lists, alarms and sleep settings. A two-half 3D flip (applyRotation, Anima3DLis,
 * SwapViews) swaps the form for a loading view. The result is held back until that flip has had
 * time to finish, and then goWhere picks the next screen from go2Where. A separate forgot-password
 * flow walks forgetPwdStep through scale animations, and GetCheckCodeTask sends the reset request,
 * while mHandler carries every delayed step, the title tap counter and the history count.
 */
package com.drarono.eonreston.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.AnalysisServer;
import com.drarono.eonreston.server.HistoryDataServer;
import com.drarono.eonreston.server.impl.AnalysisServerImpi;
import com.drarono.eonreston.ui.help.AutoStartHelper;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.ui.help.LoginHelper;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.ui.help.SleepRemindHelper;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.BaseTask;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.MusicComparator;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TestModelUtils;
import com.drarono.eonreston.view.Rotate3dAnimation;
import com.drarono.eonreston.view.TipsDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onSleepClick matches the clicked view by identity against the fields assigned in findView, so
 * those fields must be set before any click can arrive.
 */
public class Login2Activity extends BaseActivity {
    private ImageLoader imageLoader;
    private View mContainer;
    private EditText etEmail, etPassword,etInput;
    private ImageView ivLoginBack, ivForgetPwdBack, loadingPhoto;
    private TextView tvForgetPwd, tvForgetPwdTitle, tv_tips;
    private Button btnLogin,btnOK;
    private View loginView, loadingView, forgetPwdView;
    private View loadSuccess, ivLoading;
    private TextView title_login;
    // 记住密码相关
    private SharedPreferences loginPref ;
    /**
     * LoginTask reads these two fields instead of taking parameters, so doLogin or initUI must
     * assign them before execute is called.
     */
    private String account, password;
    /**
     * Read with a default of true, so a device with no stored flag still logs in automatically
     * when an address and a password are saved.
     */
    private boolean autoLogin;
    /**
     * 0 while the login form is shown; 1 shows the email hint, 2 the check-code hint and 3 the
     * new-password hint. The value changes only in animation-end callbacks, so a tap made while an
     * animation is running still sees the old step.
     */
    private int forgetPwdStep=0;

    /**
     * Length in milliseconds of each flip half and of the forgot-password scale, and the unit of
     * the post-login delays; setLoginViewVisible uses its own literal 500, so changing this field
     * leaves that animation unchanged.
     */
    private int anim_duration = 500;
    /**
     * Counts taps on the login title; message 6001 resets it two seconds after the last tap.
     */
    private int clickNum = 0;
    /**
     * Stays at -1 until a 6002 message delivers a value; goWhere sends the user straight to
     * MainActivity only when it is 0.
     */
    private int count = -1;

    /**
     * Used to sort GlobalInfo.sleepMusics and GlobalInfo.clockMusics after either list is loaded
     * from the server or from local storage.
     */
    private MusicComparator musicComparator = new MusicComparator();
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so every
     * message and posted runnable runs on the UI thread and may touch views.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 6002:
                    // The history request started in updateData is given this what-code, and its
                    // value arrives in arg1.
                    count = msg.arg1;
                    break;

                case 6001:
                    // Fires only when two seconds pass with no new title tap, so ten taps count
                    // only when each gap is shorter than two seconds.
                    clickNum = 0;
                    break;
            }
        }
    };

    /**
     * Dispatches every registered click: the login back arrow leaves the screen, the
     * forgot-password back arrow steps the flow back one stage, and the login button validates the
     * form and logs in. The forgot link swaps the form for the reset view, and OK advances the
     * reset flow according to forgetPwdStep.
     */
    @Override
    public void onSleepClick(View v) {
        if (v == ivLoginBack) {
            exit();
        } else if (v == ivForgetPwdBack) {
            // From step 1 the reset view shrinks and is hidden, then the login form grows back.
            // The step drops to 0 only after the grow ends.
            if (forgetPwdStep==1) {
                setForgetPwdViewVisible(false, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The scale animation does not fill after, so a view that has shrunk to
                        // zero would snap back to full size; hiding it here keeps it from
                        // reappearing under the login form.
                        forgetPwdView.setVisibility(View.GONE);
                        setLoginViewVisible(true, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The form was GONE while the reset view was shown, so it is made
                                // visible as the grow starts so that the animation can be seen.
                                loginView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                forgetPwdStep--;
                            }
                        });
                    }
                });
            }else if (forgetPwdStep==2){
                // From step 2 the same reset view shrinks and grows back, relabelled for email
                // entry, and the step becomes 1 once the grow ends.
                setForgetPwdViewVisible(false, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setForgetPwdViewVisible(true, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                tvForgetPwdTitle.setText(R.string.forget_password);
                                // Clears whatever was typed for the previous stage, so that value
                                // does not carry into the new prompt.
                                etInput.setText(null);
                                etInput.setHint(R.string.email_address_hint);
                                forgetPwdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                forgetPwdStep--;
                            }
                        });
                    }
                });
            }else if (forgetPwdStep==3){
                // From step 3 the view shrinks and grows back with the check-code hint, and the
                // step becomes 2.
                setForgetPwdViewVisible(false, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setForgetPwdViewVisible(true, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                tvForgetPwdTitle.setText(R.string.forget_password);
                                etInput.setText(null);
                                etInput.setHint(R.string.checkcode_hint);
                                forgetPwdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                forgetPwdStep--;
                            }
                        });
                    }
                });
            }
        } else if (v == btnLogin) {
            doLogin();
        } else if (v == tvForgetPwd) {
            // Entering the reset flow: the login form shrinks and is hidden, then the reset view
            // grows with an empty input and the email hint, and forgetPwdStep becomes 1 when that
            // grow ends.
            setLoginViewVisible(false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loginView.setVisibility(View.GONE);
                    setForgetPwdViewVisible(true, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            tvForgetPwdTitle.setText(R.string.forget_password);
                            etInput.setText(null);
                            etInput.setHint(R.string.email_address_hint);
                            forgetPwdView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            forgetPwdStep=1;
                        }
                    });
                }
            });
        } else if (v == btnOK) {
            // Step 1 checks the address with the same empty and format rules as doLogin, then
            // GetCheckCodeTask runs with the trimmed address. This local account shadows the
            // field, so the address used for login is left unchanged.
            if (forgetPwdStep==1){
                String account=etInput.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    DialogUtil.showTips(mContext, R.string.email_empty);
                } else if (!StringUtil.validateEmail(account)) {
                    DialogUtil.showTips(mContext, R.string.email_address_error);
                } else {
                    new GetCheckCodeTask(mContext).execute(account);
                }
            }else if (forgetPwdStep==2){
                // Step 2 moves on to new-password entry with no network call; the reset view
                // shrinks, returns with the new-password hint, and the step becomes 3 after the
                // grow.
                setForgetPwdViewVisible(false, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setForgetPwdViewVisible(true, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                tvForgetPwdTitle.setText(R.string.forget_password);
                                etInput.setText(null);
                                etInput.setHint(R.string.newpwd_hint);
                                forgetPwdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                forgetPwdStep++;
                            }
                        });
                    }
                });
            }else if (forgetPwdStep==3){
                boolean res=new Random().nextBoolean();
                if(res) {
                    // On success a tip shows for 2000 ms. When it is dismissed the reset view
                    // shrinks, the step returns to 0, the reset view is hidden and the login form
                    // grows back.
                    DialogUtil.showTips(mContext, R.string.change_pwd_success, 2000, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setForgetPwdViewVisible(false, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    forgetPwdStep = 0;
                                    forgetPwdView.setVisibility(View.GONE);
                                    setLoginViewVisible(true, new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            loginView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }else{
                    // On failure only a tip is shown, and the flow stays at step 3 so the user can
                    // try again.
                    DialogUtil.showTips(mContext,R.string.change_pwd_fail);
                }
            }
        }
    }

    /**
     * findView must come first, because initListener and initUI dereference the view fields and
     * initUI may start LoginTask at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        LogCustom.e(TAG, "----onCreate----");
        findView();
        initListener();
        initUI();
    }

    /**
     * Looks up every view this activity switches between and wires the hidden tap gesture on the
     * title.
     */
    @Override
    public void findView() {
        imageLoader = ImageLoader.getInstance();
        mContainer = findViewById(R.id.parent);
        etEmail = (EditText) findViewById(R.id.et_login_email);
        etPassword = (EditText) findViewById(R.id.et_login_pwd);
        etInput= (EditText) findViewById(R.id.et_input);
        loginView = findViewById(R.id.layout_login);
        forgetPwdView=findViewById(R.id.layout_forgetpwd);
        loadingView = findViewById(R.id.layout_loading);
        loadingPhoto = (ImageView) findViewById(R.id.iv_avatar);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnOK=(Button)findViewById(R.id.btn_ok);
        ivLoginBack = (ImageView) findViewById(R.id.iv_login_back);
        ivForgetPwdBack = (ImageView) findViewById(R.id.iv_forgetpwd_back);
        tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        tvForgetPwdTitle=(TextView)findViewById(R.id.tv_forgetpwd_title);
        ivLoading = findViewById(R.id.iv_anim);
        loadSuccess = findViewById(R.id.iv_loadSuccess);

        title_login = (TextView) findViewById(R.id.tv_login_title);
        // Ten taps on the title with each gap under two seconds open the TestModelUtils dialog. An
        // eleventh tap makes the count 11, so the dialog opens again only after the counter has
        // reset to 0.
        title_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the reset queued by the previous tap; without this, that reset would fire
                // two seconds after the earlier tap and cut a steady tapping sequence short.
                mHandler.removeMessages(6001);
                clickNum++;
                if (clickNum == 10) {
                    TestModelUtils testUtils = new TestModelUtils(
                            Login2Activity.this);
                    testUtils.createDialog(Login2Activity.this);
                }
                mHandler.sendEmptyMessageDelayed(6001, 2000);
            }
        });
    }

    /**
     * The activity itself handles the clicks, and the Done key on the password field submits the
     * form through onEditorActionListener.
     */
    @Override
    public void initListener() {
        tvForgetPwd.setOnClickListener(this);
        ivLoginBack.setOnClickListener(this);
        ivForgetPwdBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        etPassword.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Loads the stored credentials into the form. When an address and a password are both stored
     * and auto-login is on, it jumps straight to the loading view and logs in; otherwise it
     * focuses the first field to fill in.
     */
    @Override
    public void initUI() {
        // 清除用户信息缓存
        GlobalInfo.userInfo.clear();
        // Keys read and written under this file include account, password, autoLogin, userInfo,
        // tempUnit, friends, members, platforms, deviceInfo and the per-language music entries.
        loginPref = getSharedPreferences("login", MODE_PRIVATE);
        tvForgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        autoLogin = loginPref.getBoolean("autoLogin", true);
        account = loginPref.getString("account", "");
        password = loginPref.getString("password", "");
        LogCustom.e(TAG, "----initUI----account: " + account);
        etEmail.setText(account);
        etPassword.setText(password);

        // The loading view is shown directly with no flip here, because a LoginTask built with
        // autoLogin true skips applyRotation in onPreExe.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
            loginView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            //密码自动登录
            // 光标以及软件盘焦点都放到密码框
            etPassword.requestFocus();
            etPassword.setSelection(etPassword.length());
            // 执行登录操作
            new LoginTask(mContext, true).execute();
        } else {
            // With no stored address the email field gets focus; with an address but no password,
            // or with auto-login off, the cursor goes to the end of the password field.
            if (TextUtils.isEmpty(account)) {
                etEmail.requestFocus();
                etEmail.setSelection(etEmail.length());
            } else {
                etPassword.requestFocus();
                etPassword.setSelection(etPassword.length());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads and trims both fields into account and password, then checks them in order: empty
     * address, address format, empty password. Only the first failure is shown, and LoginTask runs
     * only when all three pass.
     */
    private void doLogin() {
        account = etEmail.getText().toString().trim();
        // The password is trimmed as well, so " abc " is sent and stored as "abc".
        password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            DialogUtil.showTips(mContext, R.string.email_empty);
        } else if (!StringUtil.validateEmail(account)) {
            DialogUtil.showTips(mContext, R.string.email_address_error);
        } else if (TextUtils.isEmpty(password)) {
            DialogUtil.showTips(mContext, R.string.pwd_empty);
        } else {
            new LoginTask(mContext, false).execute();
        }
    }

    /**
     * Fallback when auto-login cannot reach the server or is cancelled. LoginHelper switches to
     * offline use and starts the device server, the cached avatar is shown if the current user has
     * one, and after a delay the offline notice is shown and updateData runs.
     */
    private void loginOffLine() {
        final long startTime = System.currentTimeMillis();
        LoginHelper.loginOffLine();
        LoginHelper.initDeviceServer();
        if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl))
            imageLoader.displayImage(GlobalInfo.userInfo.picUrl, loadingPhoto, SleepApplication.getScreenManager().getImageOption());

        final long endTime = System.currentTimeMillis();
        // The delay is three animation lengths minus the time spent in this method. For example,
        // 200 ms spent gives 1000 - 200 + 500 = 1300 ms, and any result below zero is clamped to
        // 0.
        long diffTime = (anim_duration * 2 - (endTime - startTime)) + anim_duration;
        if (diffTime < 0)
            diffTime = 0;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                tv_tips.setText(R.string.LoginErr_intro);
                updateData();
            }
        }, diffTime);
    }

    /**
     * Scales the login form about its centre, from 0 to full size or from full size to 0, linearly
     * over 500 ms. The scale does not fill after, so callers hide the view in onAnimationEnd after
     * a shrink.
     */
    private void setLoginViewVisible(boolean visible, Animation.AnimationListener listener) {
        ScaleAnimation scaleAnimation;
        if (visible) {
            scaleAnimation=new ScaleAnimation(0f, 1.0f, 0f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        } else {
            scaleAnimation=new ScaleAnimation(1.0f, 0f, 1.0f, 0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        }

        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setDuration(500);
        scaleAnimation.setAnimationListener(listener);
        loginView.startAnimation(scaleAnimation);
    }

    /**
     * Same scale as setLoginViewVisible but on the reset view and timed by anim_duration; every
     * step of the reset flow is built by chaining a shrink with a grow through the listener.
     */
    private void setForgetPwdViewVisible(boolean visible, Animation.AnimationListener listener) {
        ScaleAnimation scaleAnimation;
        if (visible) {
            scaleAnimation=new ScaleAnimation(0f, 1.0f, 0f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        } else {
            scaleAnimation=new ScaleAnimation(1.0f, 0f, 1.0f, 0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        }

        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setDuration(anim_duration);
        scaleAnimation.setAnimationListener(listener);
        forgetPwdView.startAnimation(scaleAnimation);
    }

    /**
     * Builds a two-button dialog from dialog_defaultlayout with its title hidden. Cancel only
     * dismisses it, and OK dismisses it and shows a not-connected toast when there is no network.
     */
    protected void sendAcdialog() {
        final Dialog dialog = new Dialog(this, R.style.myDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_defaultlayout, null);
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        title.setVisibility(View.GONE);
        TextView content = (TextView) v.findViewById(R.id.tv_content);
        content.setText(R.string.confirm_send_activation_code);
        TextView back = (TextView) v.findViewById(R.id.tv_close);
        back.setText(R.string.cancel);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView ok = (TextView) v.findViewById(R.id.tv_ok);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!NetWorkUtil.isNetworkConnected(Login2Activity.this)) {
                    Toast.makeText(Login2Activity.this,
                            R.string.not_connect_internet, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * When online, it asks HistoryDataServer for the history size (reported back to mHandler with
     * 6002) and uploads error history for the current user. goWhere runs right after, whether or
     * not the count has arrived.
     */
    private void updateData() {
        if (NetWorkUtil.isNetworkConnected(Login2Activity.this)) {
            HistoryDataServer dataServer = new HistoryDataServer();
            dataServer.getHistroySizeByThread(mHandler, 6002);
            dataServer.uploadErrHistory(GlobalInfo.userInfo.userId);
        }
        // If no 6002 message has landed by the time goWhere's runnable runs, count is still -1,
        // and while online that leads to DownHistoryActivity rather than MainActivity.
        goWhere();
    }

    /**
     * Swaps the spinner for the success icon, then after one animation length opens the screen
     * chosen by go2Where and hands this activity to the screen manager's popActivity.
     */
    private void goWhere() {
        ivLoading.setVisibility(View.INVISIBLE);
        loadSuccess.setVisibility(View.VISIBLE);
        // A user whose nickname, gender, birthday, height and weight are all unset is sent to
        // profile entry (3), unless the main-account chooser (4) was already chosen.
        if (go2Where != 4
                && TextUtils.isEmpty(GlobalInfo.userInfo.nickname)
                && GlobalInfo.userInfo.gender == 0
                && TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
                && GlobalInfo.userInfo.height == 0
                && GlobalInfo.userInfo.weight == 0) {
            go2Where = 3;
        }
        LogUtil.showMsg(TAG + " goWhere where:" + go2Where);
        // The choice is copied into a final local, so any change to go2Where during the delay does
        // not alter the screen that was picked.
        final int where = go2Where;
        mHandler.postDelayed(new Runnable() { // 延迟0.5s显示加载结果（成功or失败）
            public void run() {
                if (where == 1) {
                    // 看看是否要进入阅读历史页面
                    SleepLog.e(Login2Activity.class, "count:" + count);
                    // With no network, or a reported history count of 0, the app opens
                    // MainActivity; otherwise it opens DownHistoryActivity.
                    if (!NetWorkUtil.isNetworkConnected(Login2Activity.this) ||
                            count == 0) {
                        startActivity(MainActivity.class);
                    } else {
                        startActivity(DownHistoryActivity.class);
                    }
                    SleepApplication.getScreenManager().popActivity(Login2Activity.this);
                } else if (where == 2) {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    intent.putExtra("from", "login2");
                    // The type extra is put as a short, so the receiving screen must read it with
                    // the short getter to see the value 1.
                    intent.putExtra("type", (short) 1);
                    startActivity4I(intent);
                    SleepApplication.getScreenManager().popActivity(Login2Activity.this);
                } else if (where == 3) {
                    Intent intent = new Intent(mContext, UserInfoActivity.class);
                    intent.putExtra("from", "login");
                    startActivity4I(intent);
                    SleepApplication.getScreenManager().popActivity(Login2Activity.this);
                } else if (where == 4) {
                    Intent intent = new Intent(mContext, SetMainAccountActivity.class);
                    // An ArrayList goes through the Serializable putExtra overload, so every
                    // UserInfo in it must itself be serializable.
                    intent.putExtra("members", members);
                    startActivity4I(intent);
                    SleepApplication.getScreenManager().popActivity(Login2Activity.this);
                }
            }
        }, anim_duration);
    }

    /**
     * Second half of the flip, posted once the first half ends. It makes the target view visible
     * and turns the container from 90 degrees on to 180 when heading to the loading view, or back
     * to 0 when returning to the form.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int pos) {
            mPosition = pos;
        }

        public void run() {
            // The centre is read when the runnable runs, so it uses the container's laid-out size
            // at that moment.
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // Position 1 leads to the loading view; -1 leads back to the login form.
            if (mPosition > -1) {
                loginView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.requestFocus();
                // The container finishes the flip at 180 degrees, so the loading view is turned
                // 180 degrees itself to keep it from showing mirrored.
                loadingView.setRotationY(180);

                rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f,
                        false);
            } else {
                loadingView.setVisibility(View.GONE);
                loginView.setVisibility(View.VISIBLE);
                etPassword.requestFocus();

                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(anim_duration);
            // Keeps the container at its final angle; without this it would jump back to 0 when
            // the animation ends.
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }

    /**
     * @param position -2：动画执行完之后不再切换，  1：切换到加载页（登录时），    -1：切换回登录页（用于登陆失败）
     * @param from     起始角度
     * @param to       结束角度
     */
    private void applyRotation(int position, float from, float to) {
        // The keyboard is hidden only when flipping toward the loading view, which is the
        // manual-login path.
        if (position == 1) {
            ActivityUtil.hideSoftInput(this, etPassword);
        }
        // Compute the center of the view
        float centerX = mContainer.getWidth() / 2.0f;
        // The pivot is the container's centre, so the flip turns around its middle.
        float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        Rotate3dAnimation rotation = new Rotate3dAnimation(from, to,
                centerX, centerY, 310.0f, true);

        rotation.setDuration(anim_duration);
        rotation.setFillAfter(true);
        // The first half accelerates into the 90-degree edge-on point, and SwapViews then
        // decelerates out of it. For a login the flip runs 0 to 90 then 90 to 180; for a failure
        // it runs 180 to 90 then 90 to 0.
        rotation.setInterpolator(new AccelerateInterpolator());
        // The listener carries position so that, when this half ends, it can either stop or queue
        // the matching second half.
        rotation.setAnimationListener(new Anima3DLis(position));
        mContainer.startAnimation(rotation);
    }

    /**
     * Ends the first half of a flip: position -2 stops there, and any other value queues SwapViews
     * with that position.
     */
    private class Anima3DLis implements Animation.AnimationListener {
        int position = 0;

        Anima3DLis(int position) {
            this.position = position;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            switch (position) {
                case -2:
                    break;
                default:
                    // Posting defers the swap until after the end callback returns, so the new
                    // animation does not start from inside the old one's callback.
                    mContainer.post(new SwapViews(position));
                    break;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * 登录task
     */
    class LoginTask extends BaseTask<Void, Void, Boolean> {
        /**
         * True only for the start-up login from initUI. It skips the forward flip and allows the
         * offline fallback on failure or cancel.
         */
        boolean autoLogin;
        /**
         * Stays at -1 unless a response is parsed. onPostExecute uses it to rule out the offline
         * fallback when it equals 2003.
         */
        int status = -1;
        String errMsg;
        /**
         * Times the span from onPreExe to onPostExecute, used to decide how long to hold back the
         * result.
         */
        long startTime, endTime;

        public LoginTask(Context context, boolean autoLogin) {
            super(context);
            this.autoLogin = autoLogin;
        }

        /**
         * A cancelled auto-login falls back to offline use; a cancelled manual login does nothing
         * more here.
         */
        @Override
        public void onCancel() {
            super.onCancel();
            if (autoLogin)
                loginOffLine();
        }

        /**
         * A manual login starts the forward flip; an auto-login already shows the loading view, so
         * it only records the start time.
         */
        @Override
        protected void onPreExe() {
            if (!autoLogin)
                applyRotation(1, 0, 90);
            startTime = System.currentTimeMillis();
        }

        /**
         * Posts the credentials and returns true only when the status is 0 and every later parse
         * succeeds. On success it fills GlobalInfo and caches each part in loginPref; when
         * first-login data is present, only the member list is read. Any IO or JSON exception
         * returns false, even after partial data has been stored.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // This map is cleared and reused later for the sleep-helper request.
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("username", account);
            args.put("password", password);
            try {
                // Cookies are cleared before the login post; the later posts in this method send
                // no credentials of their own.
                HttpUtil.clearCookie();
                String jsonStr = HttpUtil.sendPost(WebUrlConfig.URL_LOGIN, args);
                LogCustom.e(TAG, "login    :    " + jsonStr);
                // An empty response skips all parsing and returns false with errMsg still null, so
                // the generic login_fail text is shown.
                if (!TextUtils.isEmpty(jsonStr)) {
                    JSONObject json = new JSONObject(jsonStr);
                    status = json.optInt("status");
                    if (status == 0) {
                        json = json.optJSONObject("data");
                        // 保存用户帐号信息
                        SharedPreferences.Editor editor = loginPref.edit();
                        editor.putString("account", account);
                        editor.putString("password", password);
                        editor.commit();
                        // On this path only the members are read. With more than one member the
                        // user picks a main account (go2Where 4); with one, that member becomes
                        // the current user and is cached as userInfo.
                        boolean fistLogin2 = json.optBoolean("fistLogin2");
                        LogCustom.e(TAG, "-------------fistLogin2:    " + fistLogin2);
                        if (fistLogin2)
                        {
                            //解析出members，同时多个人判断是否选择主帐号
                            JSONArray jsMem = json.optJSONArray("members");
                            int len = jsMem.length();
                            for (int i = 0; i < len; i++) {
                                UserInfo mem = JsonParser.parseUserInfo(jsMem.getJSONObject(i));
                                members.add(mem);
                            }
                            //如果有多个members，则去选择主帐号Activity
                            if (len > 1)
                                go2Where = 4;
                            else //只有一个人，则设置好 GlobalInfo.userInfo
                            {
                                UserInfo user = members.get(0);
                                GlobalInfo.setCurrentUserInfo(user);
                                editor.putString("userInfo", user.getJsonString());
                                editor.commit();
                            }
                        } else {
                            // 系统信息
                            JSONObject system = json.optJSONObject("system");
                            if (system != null) {
                                String version = system.getString("adviceCommentVersion");
                                if (!TextUtils.isEmpty(version)) {
                                    int adviceVersion = Integer.parseInt(version);
                                    AnalysisServer analysisServer = new AnalysisServerImpi();
                                    analysisServer.DownCommentDataFromServer(adviceVersion);
                                }
                            }

                            // 用户信息
                            JSONObject data = json.optJSONObject("user");
                            editor.putString("userInfo", data.toString());
                            editor.commit();
                            GlobalInfo.setCurrentUserInfo(JsonParser.parseUserInfo(data));

                            // 用户体温单位
                            JSONObject userExt = json.optJSONObject("userExt");
                            // Defaults to 1 when there is no userExt; it is stored only when
                            // userExt exists, and copied to the nox device after the device list
                            // is parsed.
                            byte tempUnit = 1;
                            if (userExt != null) {
                                tempUnit = (byte) userExt.optInt("temperatureType");
                                editor.putInt("tempUnit", tempUnit).commit();
                            }

                            // 用户好友信息
                            GlobalInfo.friends.clear();
                            JSONArray jfriends = json.optJSONArray("friends");
                            final int fcount = jfriends == null ? 0 : jfriends.length();
                            for (int i = 0; i < fcount; i++) {
                                UserInfo f = JsonParser.parseUserInfo(jfriends.getJSONObject(i));
                                f.userGroup = 1;
                                GlobalInfo.friends.add(f);
                            }
                            if (fcount > 0) {
                                editor.putString("friends", jfriends.toString()).commit();
                            }

                            GlobalInfo.members.clear();
                            JSONArray jmembers = json.optJSONArray("members");
                            int mcount = jmembers == null ? 0 : jmembers.length();
                            for (int i = 0; i < mcount; i++) {
                                UserInfo m = JsonParser.parseUserInfo(jmembers.getJSONObject(i));
                                m.userGroup = 2;
                                GlobalInfo.members.add(m);
                            }
                            if (mcount > 0) {
                                editor.putString("members", jmembers.toString()).commit();
                            }

                            // 第三方平台绑定
                            JSONArray jPlatforms = json.optJSONArray("thirdPlatform");
                            int pcount = jPlatforms == null ? 0 : jPlatforms.length();
                            for (int i = 0; i < pcount; i++) {
                                UserInfo.ThirdPlatform platform = JsonParser.parsePlatform(jPlatforms
                                        .getJSONObject(i));
                                GlobalInfo.userInfo.platforms.add(platform);
                            }
                            if (pcount > 0) {
                                editor.putString("platforms", jPlatforms.toString()).commit();
                            }

                            //获取设备信息
                            String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
                            if(deviceRes!=null)
                            {
                                json = new JSONObject(deviceRes);
                                if (json.optInt("status") == 0)
                                {
                                    JSONArray jsonArr = json.optJSONArray("data");
                                    String deviceInfo="";
                                    if (jsonArr != null)
                                        deviceInfo = jsonArr.toString();
                                    editor.putString("deviceInfo", deviceInfo).commit();

                                    //解析设备信息
                                    JsonParser.parseDeviceInfo(deviceInfo);
                                    if(GlobalInfo.userInfo.nox!=null)
                                        GlobalInfo.userInfo.nox.tempUnit=tempUnit;
                                }
                            }
                            LogCustom.w(TAG, "GlobalInfo.userInfo.nox:  " + GlobalInfo.userInfo.nox);
                            JsonParser.parseNoxInfo(userExt);
                            LogCustom.w(TAG, "GlobalInfo.userInfo.noxClockSleep:  " + GlobalInfo.userInfo.noxClockSleep);


                            //获取系统声音列表，闹钟及助眠配置等信息
                            String lan="zh";
                            if(SleepUtil.isSimpleChinese(mContext)) {
                                lan = "zh";
                            }

                            // The stored music version for this language, 0 when absent, is sent
                            // with the request, and the version in the reply is saved back under
                            // the same key.
                            long musicVersion=loginPref.getLong("musicVersion_"+lan,0);
                            args.clear();
                            args.put("musicVersion",String.valueOf(musicVersion));
                            String sleepHelperConfig=HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO,args);
                            if(!TextUtils.isEmpty(sleepHelperConfig)){
                                json=new JSONObject(sleepHelperConfig);
                                if(json.optInt("status")==0)
                                {
                                    json=json.optJSONObject("data");
                                    if(json!=null)
                                    {
                                        musicVersion=json.optLong("musicVersion");
                                        loginPref.edit().putLong("musicVersion_"+lan,musicVersion).commit();

                                        JSONArray jarr = json.optJSONArray("allMusicSleep");
                                        int musicCount = jarr == null ? 0 : jarr.length();
                                        // A non-empty server list replaces the global sleep-music
                                        // list and is cached; an empty or missing list loads the
                                        // local list instead. The list is sorted in both cases.
                                        if(musicCount>0)
                                        {
                                            GlobalInfo.sleepMusics.clear();
                                            loginPref.edit().putString("sleepMusic_"+lan, jarr.toString()).commit();
                                            JsonParser.parseSleepMusic(jarr);
                                        }
                                        else
                                        {
                                            SleepUtil.loadLocalSleepMusic();
                                        }
                                        Collections.sort(GlobalInfo.sleepMusics, musicComparator);

                                        // Clock music follows the same rule as sleep music: a
                                        // server list replaces the global one and is cached, and
                                        // otherwise the local list is loaded.
                                        jarr=json.optJSONArray("allMusicClock");
                                        musicCount = jarr == null ? 0 : jarr.length();
                                        if(musicCount>0)
                                        {
                                            GlobalInfo.clockMusics.clear();
                                            loginPref.edit().putString("clockMusic_"+lan, jarr.toString()).commit();
                                            JsonParser.parseClockMusic(jarr);
                                        }
                                        else
                                        {
                                            SleepUtil.loadLocalClockMusic();
                                        }
                                        Collections.sort(GlobalInfo.clockMusics, musicComparator);


                                        jarr=json.optJSONArray("alarmClock");
                                        int clockCount = jarr == null ? 0 : jarr.length();
                                        // The clock list is always cleared. When the server
                                        // returns clocks, pending alarms are cancelled, and each
                                        // clock is stored and saved locally. A system alarm is set
                                        // only for clocks valid at this moment, and only when the
                                        // user has no nox device. When the server returns no
                                        // clocks, existing alarms are left as they were.
                                        GlobalInfo.clocks.clear();
                                        if(clockCount>0)
                                        {
                                            ClockHelper.cancelAlarm(mContext);
                                            for(int i=0;i<clockCount;i++)
                                            {
                                                SmartClock clock=JsonParser.parseClock(jarr.optJSONObject(i));
                                                GlobalInfo.clocks.add(clock);
                                                ClockHelper.saveClock2Local(clock);
                                                if(ClockHelper.isValidClock(clock, System.currentTimeMillis())&&GlobalInfo.userInfo.nox==null)
                                                    ClockHelper.setAlarmClock(mContext, clock);
                                            }
                                        }

                                        JSONObject config=json.optJSONObject("sleepAiding");
                                        if(config!=null)
                                        {
                                            SleepHelperConfig sc=JsonParser.parseSleepHelperConfig(config);
                                            // Copies into the existing sleepConfig object rather
                                            // than replacing it, so other holders of that object
                                            // see the new values.
                                            GlobalInfo.sleepConfig.copy(sc);
                                            SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
                                        }
                                    }
                                }
                                else {
                                    // A non-zero status and, below, an empty response both fall
                                    // back to the local sleep and clock music lists.
                                    SleepUtil.loadLocalSleepMusic();
                                    SleepUtil.loadLocalClockMusic();
                                }
                            }else {
                                SleepUtil.loadLocalSleepMusic();
                                SleepUtil.loadLocalClockMusic();
                            }

                            //获取睡眠提醒及自动开始
                            String res=HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG,null);
                            if(!TextUtils.isEmpty(res))
                            {
                                json=new JSONObject(res);
                                if(json.optInt("status")==0)
                                {
                                    json=json.optJSONObject("data");
                                    JSONObject jsonRemind=json.optJSONObject("remind");
                                    if(jsonRemind!=null)
                                    {
                                        GlobalInfo.sleepConfig.sleepRemind=JsonParser.parseSleepRemind(jsonRemind);
                                        //判断是否带周重复，如果带周重复，则直接设置
                                        if(GlobalInfo.sleepConfig.sleepRemind.getWeekRepeat() > 0) {
                                            SleepRemindHelper.setRemind(mContext, GlobalInfo.sleepConfig.sleepRemind);
                                        } else {  //不带重复，则判断提醒时间是否过时，没过时则提醒
                                            // Builds today's date at the reminder's hour and
                                            // minute, keeping the current seconds. For example, at
                                            // 22:10 a 22:00 reminder is in the past and is not
                                            // set, while a 23:00 reminder is set. The reminder is
                                            // saved locally either way.
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.hour);
                                            calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.minute);

                                            if(calendar.getTimeInMillis() >= System.currentTimeMillis()) {
                                                SleepRemindHelper.setRemind(mContext, GlobalInfo.sleepConfig.sleepRemind);
                                            }
                                        }
                                        SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);
                                    }
                                    JSONObject jsonAutoStart=json.optJSONObject("timing");
                                    // The auto-start settings are applied only when the user has a
                                    // BLE device to hold them.
                                    if(GlobalInfo.userInfo.bleDevice!=null&&jsonAutoStart!=null)
                                    {
                                        GlobalInfo.userInfo.bleDevice.autoStart=JsonParser.parseAutoStart(jsonAutoStart);
                                        AutoStartHelper.saveConfig2Local(GlobalInfo.userInfo.bleDevice.autoStart);
                                    }
                                }
                            }

                            //获取好友申请数
                            GlobalInfo.friendReqCount=0;
                            String friendRequest=HttpUtil.sendPost(WebUrlConfig.URL_FRIEND_REQUEST,null);
                            if(!TextUtils.isEmpty(friendRequest))
                            {
                                json=new JSONObject(friendRequest);
                                if(json.optInt("status")==0)
                                {
                                    JSONArray requests = json.optJSONArray("data");
                                    GlobalInfo.friendReqCount=requests==null?0:requests.length();
                                }
                            }
                        }
                        // Reached for both the first-login path and the full path; any exception
                        // thrown before this line returns false instead.
                        return true;
                    } else {
                        // The server's message is kept for the error tip; an empty one is replaced
                        // with login_fail later.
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

        /**
         * Holds the outcome back so that it appears at least three animation lengths after
         * onPreExe. For example, a 400 ms request waits 1500 - 400 = 1100 ms, and a request of
         * 1500 ms or more shows its result at once. Success updates the tip, avatar and device
         * server, then goes to updateData; failure either logs in offline or shows the error and
         * flips back.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            LogUtil.showMsg(TAG + " login result:" + result + ",autoLogin:" + autoLogin);
            LogCustom.w(TAG, "----onPostExecute-----" + "   login result:" + result + ",autoLogin:" + autoLogin);
            endTime = System.currentTimeMillis();
            long diffTime = (anim_duration * 2 - (endTime - startTime)) + anim_duration;
            if (diffTime < 0)
                diffTime = 0;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The delayed runnable can run after the activity has started finishing, so it
                    // does nothing in that case rather than touching its views.
                    if (Login2Activity.this != null && !Login2Activity.this.isFinishing()) {
                        if (result) {
                            tv_tips.setText(R.string.login_loading_tips);

                            // A userId of 0 means no current user was set (for example on the
                            // multi-member path), so the password and avatar are applied only to a
                            // real user.
                            if (GlobalInfo.userInfo.userId != 0) {
                                GlobalInfo.userInfo.password = password;// 记录用户密码
                                if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl))
                                    imageLoader.displayImage(GlobalInfo.userInfo.picUrl, loadingPhoto, SleepApplication.getScreenManager().getImageOption());
                            }
                            //登录成功就初始化设备监听
                            LoginHelper.initDeviceServer();
                            updateData();

                        } else {//登陆不成功的话两者可能性
                            // The fallback reads the saved preferences rather than the fields. An
                            // auto-login with a stored address and password goes offline unless
                            // the status was 2003; every other failure shows the error for 1500 ms
                            // and then flips back to the form.
                            String Account = loginPref.getString("account", "");
                            String Pwd = loginPref.getString("password", "");
                            if (autoLogin && !TextUtils.isEmpty(Account) && !TextUtils.isEmpty(Pwd) && status != 2003) {
                                loginOffLine();
                            } else {
                                if (TextUtils.isEmpty(errMsg)) {
                                    errMsg = getString(R.string.login_fail);
                                }
                                DialogUtil.showTips(mContext, errMsg, 1500, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Turns from 180 back to 90 degrees, and SwapViews(-1)
                                        // then shows the login form and finishes at 0 degrees.
                                        applyRotation(-1, 180, 90);
                                    }
                                });
                            }
                        }
                    }
                }
            }, diffTime);
        }
    }

    /**
     * Destination code read by goWhere: 1 is the main or history screen, 2 is upgrade, 3 is
     * profile entry and 4 is the main-account chooser. LoginTask sets it to 4, and goWhere sets it
     * to 3.
     */
    private int go2Where = 1; // 1 去MainActivity
    /**
     * Filled only on the first-login path of LoginTask and passed to SetMainAccountActivity when
     * go2Where is 4.
     */
    private ArrayList<UserInfo> members = new ArrayList<UserInfo>();

    /**
     * Posts the address with type "1" to the forgot-password URL and treats only status 0 as
     * success. Any other outcome, including a network or parse error, shows the account_not_exists
     * tip.
     */
    class GetCheckCodeTask extends BaseTask<String, Integer, Boolean> {

        public GetCheckCodeTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            HashMap<String,String> args=new HashMap<String, String>();
            args.put("username",strings[0]);
            args.put("type","1");
            try {
                String res= HttpUtil.sendPost(WebUrlConfig.URL_FORGET_PWD,args);
                if(res!=null)
                {
                    JSONObject json=new JSONObject(res);
                    if(json.optInt("status")==0) {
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
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success a TipsDialog explains the reset. Its OK button shrinks and hides the
            // reset view, then brings back the login form with an empty password field and the
            // focus on the first empty field.
            if(result){
                TipsDialog tipsDialog=new TipsDialog(mContext);
                tipsDialog.setInfo(R.string.reset_pwd_title, R.string.reset_pwd_msg);
                tipsDialog.setOKListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setForgetPwdViewVisible(false, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                forgetPwdView.setVisibility(View.GONE);
                                setLoginViewVisible(true, new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        loginView.setVisibility(View.VISIBLE);
                                        // The step is reset and the password cleared as the form
                                        // starts to grow, so a tap made during the grow already
                                        // sees step 0.
                                        forgetPwdStep=0;
                                        etPassword.setText(null);
                                        if (etEmail.length() == 0) {
                                            etEmail.requestFocus();
                                        } else {
                                            etPassword.requestFocus();
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }
                                });
                            }
                        });
                    }
                });
                tipsDialog.show();
            }else {
                DialogUtil.showTips(mContext,R.string.account_not_exists);
            }
        }
    }

    /**
     * Only the IME Done action submits the form. Returning true marks the action as handled, so
     * the default Done handling, which closes the keyboard, does not run; manual login hides the
     * keyboard itself in applyRotation.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                handled = true;
            }
            return handled;
        }

    };
}
