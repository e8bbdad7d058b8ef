/*
 * Shows a clock detail screen titled add_smart_clock, with a back arrow and a fixed music label.
 * The right icon and delete button get listeners, but onSleepClick acts only on the back arrow,
 * which closes the screen.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;

public class ClockInfoActivity extends BaseActivity {
    private Button btnDelete;

    private String from;
    private TextView tvMusic;// 音乐

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        igoneRom(true);
        setContentView(R.layout.activity_clockinfo);
        findView();
        initListener();
        initUI();
    }

    @Override
    protected void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMusic = (TextView) findViewById(R.id.tv_music);
        btnDelete = (Button) findViewById(R.id.btn_delete);
    }

    @Override
    protected void initListener() {
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        // getStringExtra returns null when the intent has no "from" extra.
        from = getIntent().getStringExtra("from");

        tvTitle.setText(R.string.add_smart_clock);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);

        // A fixed literal is set here rather than a string resource.
        tvMusic.setText("晨曦");
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        }
    }

}
