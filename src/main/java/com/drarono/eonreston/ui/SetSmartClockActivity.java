/*
 * Tells the user that a smart alarm clock can be set, reusing the sleep helper layout with its own
 * title, text and image. "Set now" opens EditClockActivity with the incoming extras plus an
 * "action" value. "Later" shows a BindResultDialog instead of opening another screen. The "from"
 * extra affects both paths.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.help.BindResultDialog;
import com.drarono.eonreston.utils.GlobalInfo;

/**
 * 设置智能闹钟提示
 */
public class SetSmartClockActivity extends BaseActivity {

    private TextView tvTips;
    private ImageView ivPic;
    private Button btnSetNow;
    private TextView tvLaterOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same layout as the sleep helper tip is used, so initUI must replace the title, tips
        // text, picture and button label.
        setContentView(R.layout.activity_set_sleephelper_model);

        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnSetNow = (Button) findViewById(R.id.set_now);
        tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
    }

    @Override
    public void initListener() {
        btnSetNow.setOnClickListener(this);
        tvLaterOn.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        tvTitle.setText(R.string.set_smart_clock);
        tvTips.setText(R.string.set_smart_clock_tips);
        ivPic.setImageResource(R.drawable.set_alarm);
        btnSetNow.setText(R.string.set_now);
        tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvLaterOn.getPaint().setAntiAlias(true);
    }

    @Override
    public void onSleepClick(View v) {
        String from = getIntent().getStringExtra("from");
        if (v == btnSetNow) {
            String action = "add";
            // The clock is edited only when the user came from "myDevice" and GlobalInfo already
            // has a clock; in every other case a new clock is added.
            if ("myDevice".equals(from) && GlobalInfo.clocks.size() > 0) {
                action = "edit";
            }
            Intent intent = new Intent(mContext, EditClockActivity.class);
            Bundle bundle = getIntent().getExtras();
            bundle.putString("action", action);
            intent.putExtras(bundle);
            startActivity4I(intent);
        } else if (v == tvLaterOn) {
            // The dialog gets the same "from" value along with the short 2.
            BindResultDialog dialog = new BindResultDialog(mContext, (short) 2, from);
            dialog.show();
        }

    }
}
