/*
 * Tells the user that sleep helper mode can be set up and offers to do it now or later. "Set now"
 * opens SleepHelperModelActivity and keeps this screen. "Later" skips to the smart clock tip and
 * closes this screen. Both paths copy all of this screen's intent extras to the next one.
 */
package com.drarono.eonreston.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.eonreston.R;

/**
 * 睡眠助手模式设置提示
 */
public class SetSleepHelperModelActivity extends BaseActivity {

    private Button setNow;
    private TextView tvLaterOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sleephelper_model);

        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        setNow = (Button) findViewById(R.id.set_now);
        tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
    }

    @Override
    public void initListener() {
        setNow.setOnClickListener(this);
        tvLaterOn.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        tvTitle.setText(R.string.set_sleephelper_model_title);
        setNow.setText(R.string.set_now);
        tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvLaterOn.getPaint().setAntiAlias(true);
    }

    @Override
    public void onSleepClick(View v) {
        if (v == setNow) {
            //智能睡眠分析设置
            Intent intent = new Intent(mContext, SleepHelperModelActivity.class);
            // The extras from the screen that opened this one are forwarded unchanged.
            intent.putExtras(this.getIntent().getExtras());
            startActivity4I(intent);
        } else if (v == tvLaterOn) {

            Intent intent = new Intent(mContext, SetSmartClockActivity.class);
            intent.putExtras(this.getIntent().getExtras());
            startActivity4I(intent);
            // Only the "later" path closes this screen, so returning from the helper setup lands
            // back here.
            exit();
        }

    }
}
