/*
 * Shows a full-screen confirmation that cannot be cancelled, after a device is bound. Its text and
 * picture depend on the numeric deviceType and on which other device the global user info already
 * holds. The single button dismisses the dialog and then routes on: types 2 and 3 open an
 * instruction web page in WebViewUI, and any other type returns to MainActivity. The from string
 * given at construction is forwarded to the web page or used to pick the main tab.
 */
package com.drarono.eonreston.ui.help;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.WebViewUI;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.SleepUtil;

public class BindResultDialog extends Dialog {
    private String TAG = getClass().getSimpleName();
    private Context context;
    private TextView tvTitle;
    private TextView tvTips;
    private ImageView ivPic;
    private Button btnIKnown;

    /**
     * Origin tag from the caller; "myDevice" selects tab 2 when returning to MainActivity.
     */
    private String from;
    private short deviceType;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnIKnown) {
                // The dialog is dismissed before any navigation, on every branch.
                dismiss();
                if (deviceType == 2) {
                    Intent intent = new Intent(context, WebViewUI.class);
                    intent.putExtra("WebViewTitle", context.getString(R.string.title_nox_instruction));
                    // The page language is "zh" only for simplified Chinese and "en" otherwise,
                    // giving for example URL_NOX_INSTRUCTION + "?lang=zh".
                    String lang = "en";
                    if (SleepUtil.isSimpleChinese(context)) {
                        lang = "zh";
                    }
                    intent.putExtra("LoadURL", WebUrlConfig.URL_NOX_INSTRUCTION + "?lang=" + lang);
                    intent.putExtra("from", from);
                    context.startActivity(intent);
                } else if (deviceType == 3) {
                    Intent intent = new Intent(context, WebViewUI.class);
                    intent.putExtra("WebViewTitle", context.getString(R.string.title_pillow_instruction));
                    String lang = "en";
                    if (SleepUtil.isSimpleChinese(context)) {
                        lang = "zh";
                    }
                    intent.putExtra("LoadURL", WebUrlConfig.URL_PILLOW_INSTRUCTION + "?lang=" + lang);
                    intent.putExtra("from", from);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP finishes the activities above an existing MainActivity in the task
                    // instead of stacking a new one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if ("myDevice".equals(from)) {
                        // The extra is stored as a byte, so the receiver has to read it as a byte
                        // value.
                        intent.putExtra("tabIndex", (byte) 2);
                    }
                    context.startActivity(intent);
                }
            }
        }
    };

    /**
     * Private, so every instance goes through the public constructor, which stores the context,
     * device type and origin that the click handler and onCreate read.
     */
    private BindResultDialog(Context context, int theme) {
        super(context, theme);
    }

    public BindResultDialog(Context context, short deviceType, String from) {
        this(context, R.style.Dialog_FullScreen);
        this.context = context;
        this.deviceType = deviceType;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_bind_result);
        // Neither the back key nor a touch outside closes the dialog; the button is the only exit.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnIKnown = (Button) findViewById(R.id.btn_known);

        btnIKnown.setOnClickListener(clickListener);

        // Every device type gets the same success title; the branches below change only the tip
        // and picture, and types other than 1, 2 and 3 keep the layout's defaults.
        tvTitle.setText(R.string.bind_result_success);
        if (deviceType == 1) {
            // Types 1 and 3 remove the image's centring and pin it to the top centre with a dp20
            // top margin.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPic.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
            ivPic.setLayoutParams(params);

            // A non-null nox means another device is already bound, so the tip is formatted with
            // the reston name and the two-device picture is shown.
            boolean isBindNox = GlobalInfo.userInfo.nox != null;
            if (isBindNox) {
                tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, context.getString(R.string.reston)));
                ivPic.setImageResource(R.drawable.bind_success_have_other_device);
            } else {
                tvTips.setText(R.string.tips_bind_success_no_other_device);
                ivPic.setImageResource(R.drawable.bind_success);
            }
        } else if (deviceType == 3) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPic.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
            ivPic.setLayoutParams(params);

            boolean isBindNox = GlobalInfo.userInfo.nox != null;
            if (isBindNox) {
                // Same check as type 1, but the tip is formatted with the pillow name.
                tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, context.getString(R.string.pillow)));
                ivPic.setImageResource(R.drawable.bind_success_have_other_device);
            } else {
                tvTips.setText(R.string.tips_bind_success_no_other_device);
                ivPic.setImageResource(R.drawable.bind_success);
            }
        } else if (deviceType == 2) {
            // For type 2 the tip names whichever BLE device is already bound. A BLE device of any
            // type other than 1 or 3 leaves the layout's tip text but still shows the two-device
            // picture.
            boolean isBindReston = GlobalInfo.userInfo.bleDevice != null;
            if (isBindReston) {
                if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 1) {
                    tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, context.getString(R.string.reston)));
                } else if (GlobalInfo.userInfo.bleDevice.getDeviceType() == 3) {
                    tvTips.setText(context.getString(R.string.tips_bind_success_have_nox_, context.getString(R.string.pillow)));
                }
                ivPic.setImageResource(R.drawable.bind_success_have_other_device);
            } else {
                tvTips.setText(R.string.tips_bind_success_no_other_device);
                ivPic.setImageResource(R.drawable.bind_success);
            }
        }
    }
}
