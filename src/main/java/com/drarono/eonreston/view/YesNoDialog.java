/*
 * A modal two-button confirmation dialog. The setters only store the title, message, button labels
 * and listeners, and onCreate applies them, so the setters must be called before the dialog is
 * first shown. The No button always dismisses the dialog and then calls its listener. The Yes
 * listener is attached as given, so it must dismiss the dialog itself.
 */
package com.drarono.eonreston.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.eonreston.R;

public class YesNoDialog extends Dialog {
    private String msg;
    /**
     * Resource ids in which 0 means "not set": a title of 0 is hidden, and a message of 0 falls
     * back to msg.
     */
    private int titleRes, msgRes;
    private int yesRes, noRes;
    private View.OnClickListener onYesBtnClickListener, onNoBtnClickListener;

    private TextView tvTitle, tvMsg;
    private Button btnYes, btnNo;

    public YesNoDialog(Context context) {
        super(context, R.style.myDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yesno);
        // Back presses and outside touches cannot close the dialog, so the buttons are the only
        // way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMsg = (TextView) findViewById(R.id.tv_msg);

        if (titleRes == 0)
            tvTitle.setVisibility(View.GONE);
        else
            tvTitle.setText(titleRes);

        String s;
        // If both setInfo variants were called, msgRes wins over the plain string.
        if (msgRes == 0) {
            s = msg;
        } else {
            s = getContext().getString(msgRes);
        }
        tvMsg.setText(s);

        btnYes = (Button) findViewById(R.id.btn_ok);
        btnNo = (Button) findViewById(R.id.btn_cancel);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so the listener may safely open another
                // dialog.
                dismiss();
                if (onNoBtnClickListener != null)
                    onNoBtnClickListener.onClick(v);
            }
        });

        // The labels are passed to setText as resource ids, so setBtnLabel must be given real
        // string ids before the dialog is shown.
        btnYes.setText(yesRes);
        btnNo.setText(noRes);

        btnYes.setOnClickListener(onYesBtnClickListener);
    }

    public void setInfo(int titleRes, int msgRes) {
        this.titleRes = titleRes;
        this.msgRes = msgRes;
    }

    public void setInfo(int titleRes, String msg) {
        this.titleRes = titleRes;
        this.msg = msg;
    }

    public void setBtnLabel(int yesRes, int noRes) {
        this.yesRes = yesRes;
        this.noRes = noRes;
    }

    public void setOnYesBtnClickListener(View.OnClickListener onYesBtnClickListener) {
        this.onYesBtnClickListener = onYesBtnClickListener;
    }

    public void setOnNoBtnClickListener(View.OnClickListener onNoBtnClickListener) {
        this.onNoBtnClickListener = onNoBtnClickListener;
    }

}
