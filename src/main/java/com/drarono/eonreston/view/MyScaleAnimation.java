/*
 * Changes a view's layout height from from times its starting height to to times it, in 50 steps
 * spread over time milliseconds. startAnim records the height, then a worker thread sleeps between
 * steps and posts each scale to a Handler, which applies it on the thread that built this object.
 * Because the Handler takes no Looper, that thread must have one.
 */
package com.drarono.eonreston.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

public class MyScaleAnimation {
    int initTimes = 50;
    private int time;
    private float from;
    private float to;
    int sleepTime ;
    private View view;

    public MyScaleAnimation(float from, float to, int time) {
        super();
        this.from = from;
        this.to = to;
        this.time = time;
        // Integer division: time 500 gives 10 ms per step, and any time under 50 gives 0, so the
        // steps run with no pause.
        sleepTime = time / initTimes;
    }

    public void startAnim(View v) {
        this.view = v;
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        // Each step scales this stored height, not the current one, so it must be read before the
        // thread starts.
        this.height = layout.height;
        new Thread(run).start();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            float scale = (Float) msg.obj;
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            // For a stored height of 200 and a scale of 0.5, the view is set to 100 px.
            layout.height = (int) (height * scale) ;
            view.setLayoutParams(layout);
            view.postInvalidate();
            System.out.println(layout.height);
        }

    };



    private Runnable run = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < initTimes; i++) {
                // Each step moves 1/50 of the range, so the last step lands exactly on to.
                float scale = from - (i + 1) * (from - to) / initTimes;

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.obtainMessage(0, Float.valueOf(scale)).sendToTarget();
            }
        }

    };

    int height;

}
