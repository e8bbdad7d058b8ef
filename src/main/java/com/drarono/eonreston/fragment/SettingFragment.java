/*
 * Builds the settings screen, a set of rows that open other activities plus a logout button and a
 * switch saved under "appMonitorForeground" in the "login" preferences. onCreateView runs
 * findView, initListener and initUI in that order, because each later step uses the views the
 * first one binds. Turning the switch on or off disables or re-enables the screen lock through one
 * static KeyguardLock that all instances share. initUI fills in the current version if it is not
 * yet known and shows the new-version marker when a newer version code is recorded. Logout asks
 * for confirmation, stops the device's sleep helper if it is still running, closes the device
 * server, then exit() clears session state and opens the login screen.
 */
package com.drarono.eonreston.fragment;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.AboutActivity;
import com.drarono.eonreston.ui.AccountManageActivity;
import com.drarono.eonreston.ui.FeedBackActivity;
import com.drarono.eonreston.ui.Login1Activity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.UpgradeActivity;
import com.drarono.eonreston.ui.UseSkillActivity;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.view.SlipButton;
import com.drarono.eonreston.view.SlipButton.OnCheckChangedListener;
import com.drarono.eonreston.view.YesNoDialog;

public class SettingFragment extends Fragment implements OnClickListener {

    private static final String TAG = SettingFragment.class.getSimpleName();

    private View vAccountMange, vFeedback, vUseSkill, vSoftwareVer, vAbout, btnLogout;
    private TextView tvAppVer;
    private View vNewTips, vNewVer;
    private View vAppForeground;
    private SlipButton sbAppMonitorForeground;
    /**
     * Static, so it outlives this fragment and its views; the lock that disableKeyguard acted on
     * is the one that exit() and the switch later re-enable.
     */
    private static KeyguardLock keyguardLock;
    private KeyguardManager keyguardMgr;
    /**
     * Holds the switch state, and exit() clears it in full, so logging out also turns the saved
     * switch off.
     */
    private SharedPreferences loginPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);
        // findView must run first: initListener and initUI dereference the fields it sets and
        // would throw a NullPointerException on null views.
        findView(view);
        initListener();
        initUI();
        return view;
    }

    protected void findView(View root) {
        vAccountMange = root.findViewById(R.id.account_manage);
        vAppForeground = root.findViewById(R.id.layout_app_foreground);
        sbAppMonitorForeground = (SlipButton) root.findViewById(R.id.sb_app_monitor_foreground);
        vFeedback = root.findViewById(R.id.feedback);
        vUseSkill = root.findViewById(R.id.useskill);
        vSoftwareVer = root.findViewById(R.id.software_ver);
        tvAppVer = (TextView) root.findViewById(R.id.tv_softwarever);
        vAbout = root.findViewById(R.id.about);
        vNewTips = root.findViewById(R.id.iv_new);
        vNewVer = root.findViewById(R.id.iv_app_new);
        btnLogout = root.findViewById(R.id.btn_logout);
    }

    protected void initListener() {
        vAccountMange.setOnClickListener(this);
        vFeedback.setOnClickListener(this);
        vUseSkill.setOnClickListener(this);
        vSoftwareVer.setOnClickListener(this);
        vAbout.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        // checkChangedListener is set by a field initializer when the fragment is constructed, so
        // it is already non-null when it is registered here.
        sbAppMonitorForeground.SetOnChangedListener(checkChangedListener);
    }

    protected void initUI() {
        BleDevice bleDevice = GlobalInfo.userInfo.bleDevice;
        // The row that holds the switch is always hidden here, but the switch is still loaded from
        // preferences below.
        vAppForeground.setVisibility(View.GONE);
        keyguardMgr = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // The KeyguardLock is made once and kept across fragments and view creations, so a reenable
        // call acts on the same lock that was disabled.
        if (keyguardLock == null)
            keyguardLock = keyguardMgr.newKeyguardLock("unLock");
        loginPref = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        boolean appMonitorForeground = loginPref.getBoolean("appMonitorForeground", false);
        sbAppMonitorForeground.setChecked(appMonitorForeground);
        String show = TAG + " initUI appV:" + GlobalInfo.appVerInfo + ",appMonitorForeground:" + appMonitorForeground;
        LogUtil.showMsg(show);
        LogUtil.logTemp(show);
        // A current version code of 0 means it has not been read yet, so the code and name are
        // loaded from the package once and kept in GlobalInfo.
        if (GlobalInfo.appVerInfo.curVerCode == 0) {
            GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(getActivity());
            GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(getActivity());
        }
        // Only a strictly higher code shows the marker, e.g. new 12 over current 10 shows it, and
        // 10 over 10 hides it; onClick reads this visibility.
        if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode)
            vNewVer.setVisibility(View.VISIBLE);
        else
            vNewVer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields that findView bound, so only those
        // rows react.
        if (v == vAccountMange) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else if (v == vFeedback) {
            Intent intent = new Intent(getActivity(), FeedBackActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else if (v == vUseSkill) {
            Intent intent = new Intent(getActivity(), UseSkillActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else if (v == vSoftwareVer) {
            // The upgrade screen opens only while the new-version marker is visible; otherwise the
            // tap does nothing.
            if (vNewVer.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        } else if (v == vAbout) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else if (v == btnLogout) {
            // Nothing happens until the user confirms; cancel only closes the dialog.
            final YesNoDialog dialog = new YesNoDialog(getActivity());
            dialog.setInfo(0, R.string.confirm_exit);
            dialog.setBtnLabel(R.string.ok, R.string.cancel);
            dialog.setOnYesBtnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	dialog.dismiss();
                	final DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
                    // If the sleep helper is still active, the device gets a sleep-helper command
                    // first, and teardown waits for its callback. The callback ignores code and
                    // object, so teardown runs whatever the result.
                    if(!SleepHelperService.isSleepHelperOver()){
                    	deviceServer.actionSleepHelper((byte) 2, (byte) 0, (byte) 0, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int code, Object object) {
								LogUtil.showMsg("logout-------------");
		        				// The device server is closed before exit() clears the session, on
		        				// both branches.
		        				deviceServer.closeServer();
		        				exit();
							}
						});
                    } else {
						deviceServer.closeServer();
						exit();
                    }
                }
            });
            dialog.show();
        }
    }
    
    

    private OnCheckChangedListener checkChangedListener = new OnCheckChangedListener() {

        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {
            // commit() writes synchronously, so the flag is stored before the screen lock is
            // changed.
            loginPref.edit().putBoolean("appMonitorForeground", checkState).commit();
            if (checkState) // 取消锁屏
                keyguardLock.disableKeyguard();
            else
                keyguardLock.reenableKeyguard();// 恢复锁屏
        }
    };
    
    /**
     * Re-enables the screen lock first, so a lock the switch disabled is restored even after the
     * preference holding the switch state is wiped below.
     */
    private void exit(){
        keyguardLock.reenableKeyguard();
        HttpUtil.clearCookie();
        loginPref.edit().clear().commit();
        GlobalInfo.clearCache();
        MainActivity.exceptDrawable.clear();
        Intent intent = new Intent(getActivity(), Login1Activity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing Login1Activity in the task is brought forward
        // and the activities above it are finished; the "from" extra marks the launch as coming
        // from settings.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", "setting");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
