/*
 * Controls the header area of MainActivity, which holds four included layouts: own day report, own
 * week/month report, shared day report and shared week/month report. The constructor finds all
 * four once. initHead then shows the one that matches a report type, hides the others, fills in
 * the friend name or period label, and rebinds the title and the left and right flip arrows from
 * the shown layout. The other public methods act on those bound views, so initHead must run before
 * them. weekClicked also needs the UserWeekReport branch to have bound the week and month tabs.
 */
package com.drarono.eonreston.ui.help;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.SleepLog;

/**
 * mainActivity头部信息
 * 根据index来决定头部样式
 */


public class MainActivityHead {
    /**
     * 用户自己的数据日报表
     */
    public final byte UserDayReport = 0x01;
    /**
     * 用户自己数据的周/月报表
     */
    public final byte UserWeekReport = 0x02;
    /**
     * 共享用户数据日报表
     */
    public final byte FriendDayReport = 0x03;
    /**
     * 用户自己的数据日报表
     */
    public final byte UserAloneDayReport = 0x11;
    /**
     * 共享用户数据周报表
     */
    public final byte FriendWeekReport = 0x04;
    /**
     * 共享用户数据月报表
     */
    public final byte FriendMonthReport = 0x05;
    /**
     * 单独共享用户数据日报表   AloneFriendDayReport
     */
    public final byte AloneFriendDayReport = 0x06;

    /**
     * The four header layouts. After initHead exactly one is VISIBLE and the rest are GONE.
     */
    private View dayReport, dayReport_friend, weekReport, weekReport_friend;

    /**
     * The index last passed to initHead. setTitileTxt uses it to apply a rule that holds only for
     * the own week/month header.
     */
    private byte typeIndex;

    private static final String TAG = MainActivityHead.class.getSimpleName();
    /**
     * week and month are set only in the UserWeekReport branch. friendName is refetched in each
     * friend branch.
     */
    private TextView title, week, month, friendName;
    private ImageView btnLeft, btnRight;
    private MainActivity activity;
    private View.OnClickListener onClick;

    public MainActivityHead(MainActivity activity, View.OnClickListener onClick) {
        this.activity = activity;
        this.onClick = onClick;
        initView();
    }

    /**
     * The ids must exist in the activity's current layout when this object is constructed.
     */
    private void initView() {


        dayReport = activity.findViewById(R.id.include_head_report_day);
        weekReport = activity.findViewById(R.id.include_head_report_week);
        dayReport_friend = activity.findViewById(R.id.include_head_report_day_friend);
        weekReport_friend = activity.findViewById(R.id.include_head_report_week_friend);
    }

    /**
     * For example, FriendMonthReport shows weekReport_friend, writes the friend's name and the
     * ReportMonthTitle label, and binds the arrows of that layout.
     */
    public void initHead(byte index) {
        LogCustom.w(TAG, "initHead   index: " + index);
        View v = null;
        typeIndex = index;

        switch (index) {
            //个人日报表
            case UserDayReport: {
                v = dayReport;
                weekReport.setVisibility(View.GONE);
                dayReport_friend.setVisibility(View.GONE);
                dayReport.setVisibility(View.VISIBLE);
                weekReport_friend.setVisibility(View.GONE);
                break;
            }
            //个人周月报表
            case UserWeekReport: {
                v = weekReport;
                weekReport.setVisibility(View.VISIBLE);
                dayReport_friend.setVisibility(View.GONE);
                weekReport_friend.setVisibility(View.GONE);
                dayReport.setVisibility(View.GONE);
                initWeekTitle(v);
                break;
            }
            //共享日报表
            case FriendDayReport: {
                v = dayReport_friend;
                weekReport.setVisibility(View.GONE);
                weekReport_friend.setVisibility(View.GONE);
                dayReport_friend.setVisibility(View.VISIBLE);
                dayReport.setVisibility(View.GONE);
                // Each friend header fills its name from getFriendName at the moment initHead
                // runs.
                friendName = (TextView) v.findViewById(R.id.tv_friend_name);
                String f = getFriendName();
                friendName.setText(f);
                break;
            }
            case FriendWeekReport:
           case FriendMonthReport: {
               String thisLabel;
               // Week and month reports for a shared user share one layout, and only this label
               // tells them apart.
               if (index == FriendWeekReport )
                   thisLabel = activity.getResources().getString(R.string.ReportWeekTitle);
               else
                   thisLabel = activity.getResources().getString(R.string.ReportMonthTitle);
                v = weekReport_friend;
                weekReport.setVisibility(View.GONE);
                weekReport_friend.setVisibility(View.VISIBLE);
                dayReport_friend.setVisibility(View.GONE);
                dayReport.setVisibility(View.GONE);
                friendName = (TextView) v.findViewById(R.id.tv_friend_name);
                String f = getFriendName();
                friendName.setText(f);
                TextView label_t = (TextView) v.findViewById(R.id.tv_label);
                label_t.setText(thisLabel);
                break;
            }
            //单独共享日报表
            case AloneFriendDayReport: {
                v = dayReport_friend;
                weekReport.setVisibility(View.GONE);
                weekReport_friend.setVisibility(View.GONE);
                dayReport_friend.setVisibility(View.VISIBLE);
                dayReport.setVisibility(View.GONE);
                friendName = (TextView) v.findViewById(R.id.tv_friend_name);
                String f = getFriendName();
                friendName.setText(f);
                break;
            }
            default: {
                break;
            }
        }
        // title and both arrows are looked up in whichever header is now shown, so later calls act
        // on that header, not on the one shown before.
        title = (TextView) v.findViewById(R.id.tv_title);
        btnLeft = (ImageView) v.findViewById(R.id.btn_header_left);
        btnRight = (ImageView) v.findViewById(R.id.btn_header_right);
        // Both arrows start hidden for these two types. Other types keep whatever arrow visibility
        // their layout had.
        if (index == AloneFriendDayReport || index == UserWeekReport) {
            changeFlipPager(false, false);
        }

    }

    /**
     * 初始化周月报表按钮
     */
    private void initWeekTitle(View v) {
        // Both tabs report clicks to the listener given to the constructor, which decides between
        // week and month.
        week = (TextView) v.findViewById(R.id.tv_reportWeek);
        week.setOnClickListener(onClick);
        month = (TextView) v.findViewById(R.id.tv_reportMonth);
        month.setOnClickListener(onClick);
    }

    /**
     * 获取当前用户好友名字
     */
    private String getFriendName() {
        // Finds the entry in GlobalInfo.friends whose userId equals the application's current
        // member id. It returns that friend's remark name, or the nickname when the remark is
        // empty. If no friend matches, it returns the user's own nickname when the id is the
        // user's own, and otherwise an empty string.
        UserInfo userInfo;
        String friendName;
        for (int i = 0; i < GlobalInfo.friends.size(); i++) {
            userInfo = GlobalInfo.friends.get(i);
            if (userInfo.userId != SleepApplication.getScreenManager().getCurrentUserMemberID()) {
                continue;
            }

            friendName = TextUtils.isEmpty(userInfo.remarkname) ? userInfo.nickname : userInfo.remarkname;
            return friendName;
        }

        if (GlobalInfo.userInfo.userId == SleepApplication.getScreenManager().getCurrentUserMemberID()) {
            return GlobalInfo.userInfo.nickname;
        }

        return "";
    }

    /**
     * INVISIBLE keeps each arrow's layout space while hiding it.
     */
    public void changeFlipPager(boolean leftVisiable, boolean rightVisiable) {
        SleepLog.e(getClass(), "changeFlipPager:" + leftVisiable + "," + rightVisiable);
        if (leftVisiable) {
            btnLeft.setVisibility(View.VISIBLE);
        } else {
            btnLeft.setVisibility(View.INVISIBLE);
        }
        if (rightVisiable) {
            btnRight.setVisibility(View.VISIBLE);
        } else {
            btnRight.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitleVisiable(boolean visiable) {
        if (visiable) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In the own week/month header, an empty title also hides both arrows. A non-empty title
     * leaves them as they are.
     */
    public void setTitileTxt(String str) {
        title.setText(str);
        if (typeIndex == UserWeekReport) {
            if (TextUtils.isEmpty(str)) {
                changeFlipPager(false, false);
            }
        }
    }

    /**
     * The selected tab is drawn in white and the other in white_50.
     */
    public void weekClicked(boolean isWeek) {
        if (isWeek) {
            week.setTextColor(activity.getResources().getColor(R.color.white));
            month.setTextColor(activity.getResources().getColor(R.color.white_50));
        } else {
            week.setTextColor(activity.getResources().getColor(R.color.white_50));
            month.setTextColor(activity.getResources().getColor(R.color.white));
        }
    }
}
