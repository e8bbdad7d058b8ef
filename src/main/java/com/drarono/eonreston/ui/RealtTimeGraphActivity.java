/*
 * Shows a heart curve in the real-time graph layout, fed with random points rather than device
 * data. createGraph starts a background thread that adds a point every 100 ms until the activity
 * reports that it is destroyed. The back icon simply finishes the screen.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.view.RealTimeView;

public class RealtTimeGraphActivity extends Activity implements View.OnClickListener {
    private ImageView btn_back;
    private LinearLayout content_heart;
    private LinearLayout content_turnOver;
    private LinearLayout content_breath;
    private TextView title;
    private RealTimeView heart_graph;
    private int x;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_realtime_graph);
        init();
    }

    private void init() {
        btn_back = (ImageView) findViewById(R.id.iv_left);
        btn_back.setOnClickListener(this);
        title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.dynamicCurve);
        content_heart = (LinearLayout) findViewById(R.id.graph_heart);
        content_breath = (LinearLayout) findViewById(R.id.graph_breath);
        createGraph();
    }

    private void createGraph() {
        heart_graph = new RealTimeView(this);
        heart_graph.setGraphLineColor(getResources().getColor(R.color.white_50));
        // 用随机数据不断刷新曲线
        new Thread() {
            public void run() {
                // The loop checks isDestroyed() before each point, so the thread ends within one
                // 100 ms sleep after the activity is destroyed.
                while (!isDestroyed()) {
                    // Each point moves 40 units to the right; y is a random whole number from 0 to
                    // 299.
                    heart_graph.add(new PointF(x += 40, (int) (Math.random() * 300)));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();

        content_heart.addView(heart_graph);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

        }

    }
}
