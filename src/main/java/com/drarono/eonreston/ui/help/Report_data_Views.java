/*
 * Binds one day's sleep Analysis and a list of environment readings to the report layout. It picks
 * a high, normal, low or empty state icon for each value and opens explanation dialogs on taps.
 * The constructor finds every view through initViews, so updateViewsValues and onClick depend on
 * those fields being set. Tapping the statistics header expands or collapses the data panel:
 * anim_ll_item_data resizes it, moves three items with anim_translate, spins the arrow and then
 * flips ll_item_data_is_opened, while chained anim_alpha fades show or hide the exception and
 * environment rows. View tags carry state from updateViewsValues to onClick, such as the -1 device
 * marker and the high or low labels.
 */
package com.drarono.eonreston.ui.help;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.DialogUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.view.ViewWrapper;

import java.util.List;

public class Report_data_Views implements View.OnClickListener {
    private static final String TAG = Report_data_Views.class.getSimpleName();

    /**
     * Expandable panel whose layout height anim_ll_item_data animates between itemHeight and the
     * expanded height computed in onClick.
     */
    private View ll_Item_data;
    /**
     * avgHeart and avgBreath also show sleep efficiency and body movement when the analysis comes
     * from the app. Their tags hold a high or low label that onClick reads.
     */
    private TextView avgHeart, avgBreath, aSleep, leaveTimes, wakeUpTimes;
    private ImageView icon_heart, icon_breath;
    private View ll_label_sleepStatistics;

    /**
     * The environment rows are set INVISIBLE after each update and are faded back in only while
     * needEnrion is true.
     */
    private View line_envrion;
    private View wetAndTemp;
    private View noiseAndLight;

    // 本体clic view
    private View ll_avgHeart, ll_avgBreath, ll_aSleepTime, ll_leaveBed, ll_WakeUp;
    /**
     * Container of the exception row. It is shown or set GONE at the end of the expand move,
     * depending on hasExceptionState.
     */
    private View ll_exception;

    private TextView exceptionHeart;
    private TextView exceptionBreath;
    private ImageView reportUpImg;
    private Activity activity;
    private TextView tv_label_sleep;

    /**
     * Height of one collapsed row in pixels: the item height resource plus the report margin. It
     * serves as the collapsed panel height and as the row step for moves.
     */
    private int itemHeight;
    /**
     * Visible when either pause count is nonzero. Its visibility decides whether the exception row
     * takes part in the expand and collapse sequences.
     */
    private ImageView hasExceptionState;

    /**
     * Set by updateViewsValues: false when the environment list is null or empty, so onClick
     * neither adds height for the environment rows nor fades them.
     */
    private boolean needEnrion = true;
    private View roomTemp;
    private View roomWet;
    private View noise;
    private View light;

    /**
     * True after an expand has started and false after a collapse has started. anim_ll_item_data
     * flips it only after calling anim_translate, which reads the old value.
     */
    private boolean ll_item_data_is_opened = false;
    /**
     * Current arrow angle. Each anim_rotate call adds 180, so the turns go 0 to 180, then 180 to
     * 360.
     */
    private float rotationBegin = 0;

    private TextView labelException;

    private View exceptionLine;

    /**
     * Left offset in pixels where expanded items start. anim_translate splits the rest of the
     * panel width into two columns.
     */
    private int tongjiLabelWidth;

    private TextView label_heart;
    private TextView label_breath;
    private TextView heartUnit;
    private TextView breathUnit;
    private ImageView img_avgBreath_state;
    private ImageView img_avgHeart_state;
    private ImageView img_aSleepTime_state;
    private ImageView img_leaveBed_state;
    private ImageView img_WakeUp_state;
    /**
     * Optional. When it is null, the height animation skips scrolling.
     */
    private ScrollView pullView;
    private View child;

    /**
     * @param activty
     * @param pullView
     * @param child
     */
    public Report_data_Views(Activity activty, ScrollView pullView, View child) {
        this.child = child;
        this.activity = activty;
        this.pullView = pullView;
        // Example: an item height of 180 px and a margin of 20 px give itemHeight 200.
        this.itemHeight = activity.getResources().getDimensionPixelOffset(
                R.dimen.height_report_item_data)
                + activity.getResources().getDimensionPixelOffset(
                        R.dimen.day_report_margin);
        this.tongjiLabelWidth = activity.getResources()
                .getDimensionPixelOffset(
                        R.dimen.width_report_tongJi_leftText_Length);
        // initViews must run here, because every other method reads the view fields it fills.
        initViews(child);
    }

    /**
     * Sizes the three movable items to one third of the screen width minus 30 dp. The collapse
     * move in anim_translate relies on these equal widths when it places the items at 0, one width
     * and two widths.
     */
    public void initViewsHeight() {
        reSetItemReportWidth(ll_avgBreath);
        reSetItemReportWidth(ll_avgHeart);
        reSetItemReportWidth(ll_aSleepTime);
    }

    /**
     * 根据数值设置状态图标: 小于0显示空图标, 高于上限显示偏高图标, 不低于下限显示正常图标, 
     * 低于下限显示偏低图标
     *
     * @param target
     * @param realValue
     * @param range1
     *            下限
     * @param range2
     *            上限
     */
    private void setResultState(ImageView target, int realValue, int range1,
            int range2) {
        int resId = -1;
        // The checks run in this order, so the upper bound is tested before the sign. With the
        // range 50 to 100, a heart rate of 110 exceeds range2 and gets the high icon plus a
        // Label_Higher tag on avgHeart. A rate of 45 is not negative and is below 50, so it gets
        // the low icon and Label_Lower. A value of -1 gets the empty icon.
        if (realValue > range2) {// 数值大于范围
            resId = R.drawable.report_high;
            // Tags are written only for the heart, breath and fall-asleep targets. onClick uses
            // them to prefix its dialog text.
            if (target == img_avgHeart_state) {
                avgHeart.setTag(activity.getString(R.string.Label_Higher));
            } else if (target == img_avgBreath_state) {
                avgBreath.setTag(activity.getString(R.string.Label_Higher));
            } else if (target == img_aSleepTime_state) {
                aSleep.setTag(activity.getString(R.string.Label_Higher));
            }
        } else if (realValue < 0) {// 数值小于0,不显示
            resId = R.drawable.report_empty;
        } else if (realValue >= range1) {// 数值正常范围
            resId = R.drawable.report_good;
        } else {// 数值低于范围
            resId = R.drawable.report_low;
            // Only heart and breath get a low tag; fall-asleep time has no low text.
            if (target == img_avgHeart_state) {
                avgHeart.setTag(activity.getString(R.string.Label_Lower));
            } else if (target == img_avgBreath_state) {
                avgBreath.setTag(activity.getString(R.string.Label_Lower));
            }
        }
        target.setImageResource(resId);
    }

    /**
     * 数值小于0时显示"--"
     *
     * @param txt
     * @param value
     */
    private void setTextView(TextView txt, int value) {
        // Negative values mean no data and show as "--". Any other value, 255 included, is shown
        // as its number.
        if (value < 0) {
            txt.setText("--");
        } else {
            txt.setText(String.valueOf(value));
        }
    }

    private String getBodyMoveLevel(int level) {
        // Maps movement levels -2 through 2 to the five level strings. Any other level yields an
        // empty string.
        String result = "";
        switch (level) {
        case -2:
            result = activity.getString(R.string.BodyMoveLevel_0);
            break;
        case -1:
            result = activity.getString(R.string.BodyMoveLevel_1);
            break;
        case 0:
            result = activity.getString(R.string.BodyMoveLevel_2);
            break;
        case 1:
            result = activity.getString(R.string.BodyMoveLevel_3);
            break;
        case 2:
            result = activity.getString(R.string.BodyMoveLevel_4);
            break;

        default:
            break;
        }
        return result;
    }

    // 更新界面数据
    public void updateViewsValues(int deviceId, Analysis analysis,
            List<EnvironBean> environBean) {
        // 首先判断该anaysis是不是APP生成的显示特殊,非设备的deviceId是-1
        if (deviceId == -1) {
            // 判断是app来源之后将tag设置为deviceId
            ll_avgBreath.setTag(deviceId);
            ll_avgHeart.setTag(deviceId);
            // 特殊显示
            avgHeart.setText(String.valueOf(analysis.getSleepEfficient()) + "%");
            icon_heart.setImageResource(R.drawable.report_rate);
            label_heart.setText(R.string.Label_sleep_efficient);
            heartUnit.setVisibility(View.GONE);

            avgBreath.setText(getBodyMoveLevel(analysis.getBodyMoveLevel()));
            icon_breath.setImageResource(R.drawable.report_movement);
            label_breath.setText(R.string.Label_TurnOver);
            breathUnit.setVisibility(View.GONE);

            // Efficiency uses 80 as the lower bound and 120 as the upper: 85 shows good, and 70
            // shows low with a Label_Lower tag. The breath slot is forced to the empty icon by
            // passing -1.
            setResultState(img_avgHeart_state, analysis.getSleepEfficient(),
                    80, 120);
            setResultState(img_avgBreath_state, -1, 80, 120);
        } else {
            // Device data clears the -1 tag so that isAppSource returns false. It also restores
            // the heart and breath icons, labels and units that the app branch replaced.
            ll_avgBreath.setTag(null);
            ll_avgHeart.setTag(null);
            icon_heart.setImageResource(R.drawable.heart_w2x);
            label_heart.setText(R.string.avg_heart);
            heartUnit.setVisibility(View.VISIBLE);
            icon_breath.setImageResource(R.drawable.huxi_whitebg);
            label_breath.setText(R.string.avg_breath);
            breathUnit.setVisibility(View.VISIBLE);
            // setTextView blanks only negative values, so a reading of 255 still shows as text
            // while its state icon is empty.
            setTextView(avgBreath, analysis.getAvgBreathRate());
            setTextView(avgHeart, analysis.getAvgHeartRate());

            // 异常值255单独处理
            setResultState(img_avgBreath_state,
                    analysis.getAvgBreathRate() == 255 ? -1 : analysis
                            .getAvgBreathRate(), 12, 20);
            // Heart uses 50 to 100 and breath 12 to 20 as the normal range, matching the ranges
            // noted in onClick.
            setResultState(img_avgHeart_state,
                    analysis.getAvgHeartRate() == 255 ? -1 : analysis
                            .getAvgHeartRate(), 50, 100);
        }
        // Fall-asleep time, bed leaves and wake-ups pass -1 as range1. For example, 3 wake-ups
        // exceed 2 and show high, 0 to 2 show good, and a negative count shows empty.
        setTextView(aSleep, analysis.getAsleepTime());
        setTextView(leaveTimes, analysis.getOutOfBedCount());
        setTextView(wakeUpTimes, analysis.getWakeTimes());
        setResultState(img_aSleepTime_state, analysis.getAsleepTime(), -1, 30);
        setResultState(img_leaveBed_state, analysis.getOutOfBedCount(), -1, 2);
        setResultState(img_WakeUp_state, analysis.getWakeTimes(), -1, 2);
        // A count of 0 or less clears the text, the icon and the tag. A positive count is kept in
        // the tag for the dialog text on click.
        if (analysis.getHeartbeatPauseCount() <= 0) {
            exceptionHeart.setText("");
            exceptionHeart.setCompoundDrawables(null, null, null, null);
            exceptionHeart.setTag(null);
        } else {
            exceptionHeart.setTag(analysis.getHeartbeatPauseCount());
            exceptionHeart.setText(R.string.label_excep_heart);
        }

        if (analysis.getApneaCount() <= 0) {
            exceptionBreath.setText("");
            exceptionBreath.setCompoundDrawables(null, null, null, null);
            exceptionBreath.setTag(null);
        } else {
            exceptionBreath.setText(R.string.label_excep_breath);
            exceptionBreath.setTag(analysis.getApneaCount());
        }
        // The marker is hidden only when both counts are exactly 0. A negative count, whose text
        // is cleared above, still keeps the marker visible.
        if (analysis.getHeartbeatPauseCount() == 0
                && analysis.getApneaCount() == 0) {
            hasExceptionState.setVisibility(View.GONE);
        } else {
            hasExceptionState.setVisibility(View.VISIBLE);
        }

        // needEnrion is recomputed on each update and read later by the expand and collapse paths
        // in onClick.
        if (environBean == null || environBean.size() == 0) {
            needEnrion = false;
        } else {
            needEnrion = true;
            for (int i = 0; i < environBean.size(); i++) {
                View v = null;
                // The icon resource id selects which of the four item views shows the bean.
                // setEnvronBean calls findViewById on that view, so resId is expected to be one of
                // these four drawables.
                switch (environBean.get(i).resId) {
                case R.drawable.monitor_humidity:
                    v = roomWet;
                    break;
                case R.drawable.monitor_light:
                    v = light;
                    break;
                case R.drawable.monitor_noise:
                    v = noise;
                    break;
                case R.drawable.monitor_temperature:
                    v = roomTemp;
                    break;

                default:
                    break;
                }
                setEnvronBean(environBean.get(i), v);
            }
        }
        // 数据更新要默认隐藏下面的评估item
        wetAndTemp.setVisibility(View.INVISIBLE);
        // The rows come back only through the delayed fades at the end of the expand move in
        // anim_translate.
        noiseAndLight.setVisibility(View.INVISIBLE);
        line_envrion.setVisibility(View.INVISIBLE);
    }

    // 给一个item设置数据
    private void setEnvronBean(EnvironBean bean, View v) {
        // Fills the icon, label, range text and unit of one item layout. bean.range must be
        // non-null, because both log lines and truncateRange call methods on it.
        LogCustom.i(TAG, "---setEnvronBean--bean: " + bean + "   v: " + v);
        ImageView icon = (ImageView) v.findViewById(R.id.report_icon_item);
        TextView label = (TextView) v.findViewById(R.id.label_report_item);
        TextView rangTxt = (TextView) v.findViewById(R.id.value_avg_item);
        TextView unit = (TextView) v.findViewById(R.id.unit_item);
        icon.setImageResource(bean.resId);
        label.setText(bean.labelId);
        LogCustom.i(TAG, "---setEnvronBean--bean.range: " + bean.range+"   bean.range.length(): " + bean.range.length());
        rangTxt.setText(truncateRange(bean.range));
        unit.setText(bean.unitId);
    }

    private String truncateRange(String range) {
        String result = range;
        //35.0~40.0W  //35~400W
        //30~41.0c
        if(range.length() > 5 && range.endsWith("W")){
            // Splitting on ~ must give exactly two parts; with more or fewer parts the input is
            // returned unchanged.
            String[] strings = result.split("~");
            if(strings.length == 2){
                // Decimals are cut from each side. 35.0~40.0W becomes 35W~ and then 35W~40W, while
                // 35~400W keeps both parts and stays 35~400W. A W is added to the left side only
                // when that side had a decimal.
                if(strings[0].contains(".")){//35.0~
                    result = strings[0].split("\\.")[0]+"W~";
                }else{
                    result = strings[0]+"~";
                }
                if(strings[1].contains(".")){
                    result += strings[1].split("\\.")[0]+"W";
                }else{
                    result += strings[1];
                }
            }
        }

        return result;
    }

    // 初始化 布局文件
    private void initViews(View v) {
        // The environment rows and their items are looked up first. Every item registers this
        // object as its listener, so onClick dispatches on the view id.
        wetAndTemp = v.findViewById(R.id.ll_envrion_temp_wet);
        noiseAndLight = v.findViewById(R.id.ll_envrion_noise_light);
        line_envrion = v.findViewById(R.id.line_envrion);

        roomTemp = v.findViewById(R.id.item_temp);
        roomTemp.setOnClickListener(this);
        roomWet = v.findViewById(R.id.item_wet);
        roomWet.setOnClickListener(this);
        noise = v.findViewById(R.id.item_noise);
        noise.setOnClickListener(this);
        light = v.findViewById(R.id.item_light);
        light.setOnClickListener(this);

        ll_label_sleepStatistics = v
                .findViewById(R.id.ll_label_sleepStatistics);
        ll_label_sleepStatistics.setOnClickListener(this);
        ll_Item_data = v.findViewById(R.id.ll_item_report_day);
        tv_label_sleep = (TextView) v.findViewById(R.id.tv_label_sleep);
        ll_exception = v.findViewById(R.id.ll_report_except);

        exceptionHeart = (TextView) v.findViewById(R.id.tv_report_except_heart);
        exceptionHeart.setOnClickListener(this);
        exceptionBreath = (TextView) v
                .findViewById(R.id.tv_report_except_breath);
        exceptionBreath.setOnClickListener(this);
        labelException = (TextView) v.findViewById(R.id.tv_label_exception);
        exceptionLine = v.findViewById(R.id.line_exception);
        // 设置上面的本体点击监听
        ll_aSleepTime = v.findViewById(R.id.ll_report_fallASleep);
        ll_aSleepTime.setOnClickListener(this);
        ll_avgBreath = v.findViewById(R.id.ll_report_avgBreath);
        ll_avgBreath.setOnClickListener(this);
        ll_avgHeart = v.findViewById(R.id.ll_report_avgHeart);
        ll_avgHeart.setOnClickListener(this);
        ll_leaveBed = v.findViewById(R.id.ll_report_LeaveBed);
        ll_leaveBed.setOnClickListener(this);
        ll_WakeUp = v.findViewById(R.id.ll_report_WakeUp);
        ll_WakeUp.setOnClickListener(this);

        avgHeart = (TextView) v.findViewById(R.id.value_avg_heart);
        icon_heart = (ImageView) v.findViewById(R.id.report_icon_heart);
        label_heart = (TextView) v.findViewById(R.id.label_report_heart);
        heartUnit = (TextView) v.findViewById(R.id.tv_heartUnit);
        avgBreath = (TextView) v.findViewById(R.id.value_avg_breath);
        icon_breath = (ImageView) v.findViewById(R.id.report_icon_breath);
        label_breath = (TextView) v.findViewById(R.id.label_report_breath);
        breathUnit = (TextView) v.findViewById(R.id.tv_breahtUnit);
        aSleep = (TextView) v.findViewById(R.id.value_avg_fallASleep);
        leaveTimes = (TextView) v.findViewById(R.id.value_avg_LeaveBed);
        wakeUpTimes = (TextView) v.findViewById(R.id.value_avg_WakeUp);
        hasExceptionState = (ImageView) v
                .findViewById(R.id.img_report_has_exception);
        reportUpImg = (ImageView) v.findViewById(R.id.img_report_up);
        reportUpImg.setTag(0f);
        img_avgBreath_state = (ImageView) v
                .findViewById(R.id.report_icon_good_breath);
        img_avgHeart_state = (ImageView) v
                .findViewById(R.id.report_icon_good_heart);
        img_aSleepTime_state = (ImageView) v
                .findViewById(R.id.report_icon_good_fallAsleep);
        img_leaveBed_state = (ImageView) v
                .findViewById(R.id.report_icon_good_LeaveBed);
        img_WakeUp_state = (ImageView) v
                .findViewById(R.id.report_icon_good_WakeUp);
    }

    /**
     * 判断是不是APP生成的analysis 如果analysis的deviceId为-1则为APP生成
     *
     * @param tag
     * @return
     */
    private boolean isAppSource(Object tag) {
        LogUtil.showMsg(TAG+" isAppSource obj:"+tag);
        // updateViewsValues stores the Integer -1, whose toString is "-1", so only app-sourced
        // items match. A null tag gives false.
        if(null!=tag&&tag.toString().equals(String.valueOf(-1))){
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_label_sleepStatistics:
            LogCustom.w(TAG, "---onClick----v: " + v
                    + "    ll_item_data_is_opened: " + ll_item_data_is_opened
                    + "    needEnrion: " + needEnrion);
            // The header is disabled against repeat taps. anim_rotate's end listener enables it
            // again once the resize has started and the 1300 ms turn has finished.
            v.setEnabled(false);
            ViewWrapper wrapper = new ViewWrapper(ll_Item_data);
            // When collapsing, the environment rows fade out from the bottom up: noise and light
            // after 100 ms, wet and temperature after 300 ms, and the divider after 500 ms, each
            // over 100 ms.
            if (ll_item_data_is_opened) {
                if (needEnrion) {
                    anim_alpha(line_envrion, false, 500);
                    anim_alpha(wetAndTemp, false, 300);
                    anim_alpha(noiseAndLight, false, 100);
                }
                // Without exceptions the panel shrinks at once. Otherwise the fade chain in
                // anim_alpha runs through exceptionBreath, exceptionHeart, labelException and
                // exceptionLine, and only then shrinks the panel.
                if (hasExceptionState.getVisibility() == View.GONE) {
                    anim_alpha(tv_label_sleep, false);
                    anim_ll_item_data(ll_Item_data, wrapper.getHeight(),
                            itemHeight);
                } else {
                    // anim_alpha()会在onAnimationEnd方法中继续收起最后的那一排
                    anim_alpha(exceptionBreath, false);
                }
            } else {
                // Expanded height is two rows, plus 80 dp for the exception row if it is shown,
                // plus two more rows and 40 dp for environment data. Example with itemHeight 200,
                // at a density where 80 dp is 240 px and 40 dp is 120 px: 400 + 240 + 400 + 120 =
                // 1160.
                int _target_height = itemHeight * 2;
                if (hasExceptionState.getVisibility() == View.VISIBLE) {
                    // 用来增加 呼吸暂停的item
                    _target_height += DensityUtil.dip2px(activity, 80);
                }
                if (needEnrion) {
                    _target_height += itemHeight * 2
                            + DensityUtil.dip2px(activity, 40);
                }
                anim_ll_item_data(ll_Item_data, wrapper.getHeight(),
                        _target_height);
            }
            break;
        case R.id.ll_report_avgHeart:
            // The -1 tag set by updateViewsValues turns the heart slot into sleep efficiency, so
            // the sleep efficiency explanation is shown instead.
            if (isAppSource(v.getTag())) {
                DialogUtil
                        .showExplinDialog(R.string.Intro_Sleep_Efficient,
                                R.string.Label_sleep_efficient, activity,
                                v);
            } else {
                if (avgHeart.getTag() == null) {// 正常数值区间范围50~100
                    DialogUtil.showExplinDialog(R.string.AvgHeart_Intro,
                            R.string.avg_heart, activity, v);
                } else {// 低于或高于这个区间
                    // The high or low tag from setResultState is formatted into the opening text,
                    // and the normal intro is appended after it.
                    DialogUtil.showExplinDialog(
                            activity.getString(
                                    R.string.AvgHeart_Intro_begin, avgHeart
                                            .getTag().toString())
                                    + activity
                                            .getString(R.string.AvgHeart_Intro),
                            activity.getString(R.string.avg_heart), activity,
                            v);
                }
            }
            break;
        case R.id.ll_report_avgBreath:
            if (isAppSource(v.getTag())) {
                DialogUtil.showExplinDialog(R.string.Intro_BodyMove,
                        R.string.Label_TurnOver, activity, v);
            } else {
                if (avgBreath.getTag() == null) {// 正常数值范围12~20
                    DialogUtil.showExplinDialog(R.string.AvgBreath_Intro,
                            R.string.avg_breath, activity, v);
                } else {// 低于或高于这个范围
                    DialogUtil.showExplinDialog(
                            activity.getString(
                                    R.string.AvgBreath_Intro_begin, avgBreath
                                            .getTag().toString())
                                    + activity
                                            .getString(R.string.AvgBreath_Intro),
                            activity.getString(R.string.avg_breath), activity,
                            v);
                }
            }
            break;
        case R.id.ll_report_fallASleep:
            if (aSleep.getTag() == null) {//入睡时长未超出30min
                DialogUtil.showExplinDialog(R.string.aSleeptimeIntro,
                        R.string.aSleepTime, activity, v);
            } else {//入睡时长超出范围了
                // Fall-asleep time only ever gets a high tag, for values above 30.
                DialogUtil.showExplinDialog(
                        activity.getString(R.string.aSleeptimeIntro_begin,
                                aSleep.getTag().toString())
                                + activity.getString(R.string.aSleeptimeIntro),
                        activity.getString(R.string.aSleepTime), activity, v);
            }
            break;
        case R.id.ll_report_WakeUp:
            DialogUtil.showExplinDialog(R.string.intro_wakeUpTimes,
                    R.string.label_wakeUpTimes, activity, v);
            break;
        case R.id.ll_report_LeaveBed:
            // The dialog depends on whether the sleep label is currently visible. The expand
            // sequence fades that label in, and the collapse sequence sets it GONE.
            if (tv_label_sleep.getVisibility() == View.VISIBLE) {
                DialogUtil.showExplinDialog(R.string.leavebed_intro,
                        R.string.leaveBedTimes, activity, v);
            } else {
                DialogUtil.showExplinDialog(R.string.heartRate_intro,
                        R.string.Heart_Rate, activity, v);
            }
            break;
        case R.id.tv_report_except_heart:
            // A null tag means the count was 0 or less, so the empty row ignores taps. Otherwise
            // the stored count is formatted into the text.
            if (v.getTag() == null) {
                break;
            }
            DialogUtil.showExplinDialog(
                    activity.getString(R.string.intro_heartbeatPause, v.getTag()
                            .toString()),
                    activity.getString(R.string.label_excep_heart), activity,
                    v);
            break;
        case R.id.tv_report_except_breath:
            if (v.getTag() == null) {
                break;
            }
            DialogUtil.showExplinDialog(
                    activity.getString(R.string.intro_breathPause, v.getTag()
                            .toString()),
                    activity.getString(R.string.label_excep_breath), activity,
                    v);
            break;
        case R.id.item_noise:
            // The item is disabled only for the duration of the showExplinDialog call and is
            // enabled again as soon as that call returns.
            v.setEnabled(false);
            DialogUtil.showExplinDialog(R.string.roomNoise_intro,
                    R.string.roomNoise, activity, v);
            v.setEnabled(true);
            break;
        case R.id.item_light:
            v.setEnabled(false);
            DialogUtil.showExplinDialog(R.string.roomLight_intro,
                    R.string.roomLight, activity, v);
            v.setEnabled(true);
            break;
        case R.id.item_temp:
            v.setEnabled(false);
            DialogUtil.showExplinDialog(R.string.roomTemp_Intro,
                    R.string.roomTemp, activity, v);
            v.setEnabled(true);
            break;
        case R.id.item_wet:
            v.setEnabled(false);
            DialogUtil.showExplinDialog(R.string.roomWet_Intro,
                    R.string.roomWet, activity, v);
            v.setEnabled(true);
            break;

        default:
            break;
        }
    }

    /**
     * 子布局头部的箭头旋转动画
     *
     * @param target
     */
    private void anim_rotate(final View target) {
        // rotationBegin += 180 runs while the arguments are built. The turn therefore goes from
        // the old angle to the new one, and the field keeps the end angle for the next call.
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "rotation",
                rotationBegin, rotationBegin += 180);
        anim.setDuration(1300).start();

        // The listener is added after start. Only the end callback is used; it arrives 1300 ms
        // later and re-enables the header when the target is the arrow.
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (target == reportUpImg) {
                    ll_label_sleepStatistics.setEnabled(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    /**
     * 用来标签动画的
     *
     * @param v
     * @param go2Visible
     *            动画是向显示百分比还是隐藏百分比发展
     */
    private void anim_alpha(final View v, final boolean go2Visible) {
        // Zero-delay form used by the chained fades.
        anim_alpha(v, go2Visible, 0);
    }

    private void anim_alpha(final View v, final boolean go2Visible, int time) {
        ObjectAnimator anim = null;
        anim = go2Visible ? ObjectAnimator.ofFloat(v, "alpha", 0, 1)
                : ObjectAnimator.ofFloat(v, "alpha", 1, 0);
        // Each fade lasts 100 ms after the given start delay.
        anim.setStartDelay(time);
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                // 需要在现实的时候将 view设置为可见的
                if (go2Visible) {
                    // Views being shown are made VISIBLE as the fade starts, so their rise from
                    // alpha 0 can be seen.
                    v.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
                // 需要在消失的时候将view设置为不可见
                if (!go2Visible) {
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Expand chain: exceptionLine, then labelException, exceptionHeart and
                // exceptionBreath, each starting when the previous one ends.
                if (go2Visible) {
                    // 接下来的动画处理
                    if (v == labelException) {
                        anim_alpha(exceptionHeart, go2Visible);
                    } else if (v == exceptionHeart) {
                        anim_alpha(exceptionBreath, go2Visible);
                    } else if (v == exceptionLine) {
                        anim_alpha(labelException, go2Visible);
                    }
                } else {
                    // The collapse chain runs in reverse: exceptionBreath, exceptionHeart,
                    // labelException, exceptionLine. Its last step fades the sleep label and
                    // shrinks the panel to itemHeight, so the resize waits for about 400 ms of
                    // fades.
                    if (v == labelException) {
                        anim_alpha(exceptionLine, go2Visible);
                    } else if (v == exceptionHeart) {
                        anim_alpha(labelException, go2Visible);
                    } else if (v == exceptionLine) {
                        anim_alpha(tv_label_sleep, go2Visible);
                        // 将ll_item_data的高度调整为itemHeight
                        ViewWrapper wrapper = new ViewWrapper(ll_Item_data);
                        anim_ll_item_data(ll_Item_data, wrapper.getHeight(),
                                itemHeight);
                    } else if (v == exceptionBreath) {
                        anim_alpha(exceptionHeart, go2Visible);
                    } else if (v == tv_label_sleep) {
                        // Only the sleep label is set GONE at the end of a hide; the other faded
                        // views stay at alpha 0.
                        v.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        anim.setDuration(100).start();
    }

    /**
     * 用来位移的动画
     *
     * @param view
     */
    private void anim_translate(final View view) {
        final Point animBegin = new Point();
        final Point animEnd = new Point();
        float toalpha = 1f;
        // The flag is read before anim_ll_item_data flips it, so false here means the panel is
        // expanding.
        if (!ll_item_data_is_opened) {
            // 显示的点
            int withLine = ll_Item_data.getWidth() - tongjiLabelWidth;

            switch (view.getId()) {
            case R.id.ll_report_avgHeart:
                // Heart moves to the first column of the first row and breath to the second
                // column. Fall-asleep time moves to the first column, one row below its current
                // top.
                animBegin.y = ll_avgHeart.getTop();
                animBegin.x = ll_avgHeart.getLeft();
                animEnd.x = tongjiLabelWidth;
                animEnd.y = 0;
                break;
            case R.id.ll_report_avgBreath:
                animBegin.y = ll_avgBreath.getTop();
                animBegin.x = ll_avgBreath.getLeft();
                animEnd.x = tongjiLabelWidth + withLine / 2;
                animEnd.y = 0;
                break;
            case R.id.ll_report_fallASleep:
                animBegin.y = ll_aSleepTime.getTop();
                animBegin.x = ll_aSleepTime.getLeft();
                animEnd.x = tongjiLabelWidth;
                animEnd.y = itemHeight + animBegin.y;
                break;

            case R.id.ll_report_WakeUp:
                animEnd.x = tongjiLabelWidth + withLine / 2;
                animEnd.y = itemHeight + animBegin.y;
                toalpha = 0f;
                break;
            case R.id.ll_report_LeaveBed:
                animEnd.x = tongjiLabelWidth;
                animEnd.y = itemHeight * 2 + animBegin.y;
                toalpha = 0f;
                break;
            }

            // The translation is the target minus the layout position, because translationX and
            // translationY offset a view from where layout placed it. Example: breath at left 330
            // and top 0, moving to x 600, gets translationX 270 and translationY 0.
            final Point p = new Point(animEnd.x - animBegin.x, animEnd.y
                    - animBegin.y);

            // Single-value holders animate from the current translation to the target, so repeated
            // moves do not add up.
            final PropertyValuesHolder p1 = PropertyValuesHolder
                    .ofFloat("translationX", p.x);
            final PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("translationY", p.y);

            // For the three moved items toalpha stays 1, so their alpha does not change.
            final PropertyValuesHolder p3 = PropertyValuesHolder.ofFloat("alpha", toalpha, 1f);

            ObjectAnimator anim = ObjectAnimator
                    .ofPropertyValuesHolder(view, p1, p2, p3)
                    .setDuration(1000);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Each of the three moves ends here, so these steps start once per moved item.
                    // The exception row is shown and its fade chain started, or it is set GONE.
                    // The sleep label fades in, and the environment rows fade in after 200, 400
                    // and 500 ms.
                    if (hasExceptionState.getVisibility() == View.GONE) {
                        ll_exception.setVisibility(View.GONE);
                    } else {
                        ll_exception.setVisibility(View.VISIBLE);
                        anim_alpha(exceptionLine, true);
                    }
                    anim_alpha(tv_label_sleep, true);

                    if (needEnrion) {
                        anim_alpha(line_envrion, true, 200);
                        anim_alpha(wetAndTemp, true, 400);
                         anim_alpha(noiseAndLight, true, 500);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            anim.start();
        } else {
            // 隐藏点
            animBegin.x = view.getLeft();
            animBegin.y = view.getTop();
            if (view == ll_leaveBed || view == ll_WakeUp) {
                animEnd.x = 0;
                animEnd.y = 0;
                toalpha = 0f;
            } else if (view == ll_avgHeart) {
                animEnd.x = 0;
                animEnd.y = 0;
            } else if (view == ll_avgBreath) {
                animEnd.y = 0;
                animEnd.x = ll_avgBreath.getWidth();
            } else if (view == ll_aSleepTime) {
                animEnd.y = 0;
                animEnd.x = ll_avgBreath.getWidth() * 2;
            }

            final PropertyValuesHolder p3 = PropertyValuesHolder.ofFloat("alpha", 1f, toalpha);
            PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("translationX", animEnd.x - animBegin.x);
            PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("translationY", animEnd.y - animBegin.y);
            ObjectAnimator anim = ObjectAnimator
                    .ofPropertyValuesHolder(view, p1, p2, p3).setDuration(1000);
            anim.start();
        }
    }

    /**
     * 修改item_report的宽度
     *
     * @param v
     */
    private void reSetItemReportWidth(View v) {
        // Example: a 1080 px screen where 30 dp is 90 px gives (1080 - 90) / 3 = 330 px per item.
        int width = (ActivityUtil.getScreenWidth(activity) - DensityUtil
                .dip2px(activity, 30)) / 3;
        ViewGroup.LayoutParams pl = v.getLayoutParams();
        pl.width = width;
        v.setLayoutParams(pl);
    }

    /**
     * ll_item_data的展开、收起动画
     *
     * @param target
     * @param start
     * @param end
     */
    private void anim_ll_item_data(final View target, final int start,
            final int end) {
        LogCustom.e(TAG, "----anim_ll_item_data----target: " + target);
        // The animator counts from 1 to 100, and each value becomes a fraction, so the first frame
        // already moves 1 percent toward the end height.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    private IntEvaluator mEvaluator = new IntEvaluator();

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // 获得当前动画的进度值，整型，1-100之间
                        int currentValue = (Integer) animator
                                .getAnimatedValue();
                        // 计算当前进度占整个动画过程的比例，浮点型，0-1之间
                        float fraction = currentValue / 100f;
                        // IntEvaluator gives start + fraction × (end - start). With start 400, end
                        // 1160 and value 50, this is 400 + 0.5 × 760 = 780.
                        int currentPadding = mEvaluator.evaluate(fraction,
                                start, end);
                        target.getLayoutParams().height = currentPadding;
                        // 通知控件改变了
                        target.requestLayout();
                        if (pullView != null) {
                            // Scrolls on every frame so that the scroll view follows the panel as
                            // its height changes.
                            pullView.scrollTo(0, child.getHeight());
                        }
                    }
                });
        valueAnimator.setDuration(1000).start();
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        // The moves, the rotation and the flag flip start together with the resize. The flip comes
        // last because anim_translate decides the direction from the old value.
        anim_translate(ll_avgBreath);
        anim_translate(ll_avgHeart);
        anim_translate(ll_aSleepTime);
        anim_rotate(reportUpImg);
        ll_item_data_is_opened = !ll_item_data_is_opened;
    }

    /**
     * 环境数据条目
     */
    public static class EnvironBean {
        /**
         * Drawable id that both appears as the icon and picks the target item view in
         * updateViewsValues.
         */
        public int resId;
        /**
         * labelId and unitId are string resource ids for the label and unit text.
         */
        public int labelId;
        /**
         * 范围
         */
        public String range;
        public int unitId;

        @Override
        public String toString() {
            return "EnvironBean [resId=" + resId + ", labelId=" + labelId
                    + ", range=" + range + ", unitId=" + unitId + "]";
        }

    }

}
