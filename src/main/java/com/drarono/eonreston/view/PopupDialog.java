/*
 * Shows a caller-supplied layout as a full-width dialog pinned to the bottom of the window, with
 * its height taken from the measured R.id.body view. The constructor only stores the layout and
 * the button ids, and onCreate inflates the layout and binds each id to a listener that reports
 * that id's index. Clicks never dismiss the dialog, so the listener is handed the dialog to close
 * it itself.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.ActivityUtil;

public class PopupDialog extends Dialog {
    private OnItemClickListener onItemClickListener;
    private int layoutRes;
    /**
     * Button view ids in callback order, where the id at index i is reported as position i. A null
     * or empty array binds no clicks.
     */
    private int[] btnIds;

    public PopupDialog(Context context, int layoutRes, int[] btnIds) {
        super(context, R.style.PopuDialog);
        this.layoutRes = layoutRes;
        this.btnIds = btnIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        int len = btnIds == null ? 0 : btnIds.length;      //三目运算

        if (len > 0) {
            for (int i = 0; i < len; i++) {
                // Every id must exist in layoutRes, because the findViewById result is used
                // directly. For example, ids {a, b} report positions 0 and 1.
                findViewById(btnIds[i]).setOnClickListener(new MyClickListener(i));  //执行回调MyClickListener，实现按钮点击
            }
        }

        View view = findViewById(R.id.body);
        ActivityUtil.measureView(view);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window height is the natural height of R.id.body, so the layout must contain a view
        // with that id.
        lp.height = view.getMeasuredHeight();
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.popShare);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**************************************************************
     * 点击事件
     *************************************************************/
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // 点击事件接口，实现回调，OnItemClickListener，监听
    public interface OnItemClickListener {
        void onItemClick(PopupDialog dialog, int position);
    }
/*************************************************************
 * 回调函数的实现，监听到一个按钮点击，根据postion的值，执行回调函数
 *************************************************************/
    private class MyClickListener implements View.OnClickListener {
        private int position;

        MyClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The listener is read at click time, so it can be set after the dialog is shown. With
            // no listener set, clicks do nothing.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(PopupDialog.this, position);  //执行回调
            }
        }
    }
}
