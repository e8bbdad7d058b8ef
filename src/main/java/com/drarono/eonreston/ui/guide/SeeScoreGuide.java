/*
 * Shows a full-screen guide dialog that only its button can close; closing it stores
 * "seeScoreGuide" as false in the private "guide" preferences, so code that reads this flag can
 * skip the guide next time.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;

public class SeeScoreGuide extends Dialog {
    private Button btnIKnow;
    private String TAG = getClass().getSimpleName();
    private SharedPreferences mSetting;

    private SeeScoreGuide(Context context, int theme) {
        super(context, theme);
    }

    public SeeScoreGuide(Context context) {
        this(context, R.style.Dialog_FullScreen);
        mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_guide_seescore);
        setCancelable(false);

        btnIKnow = (Button) findViewById(R.id.btn_iknow);
        btnIKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the flag is committed synchronously through
                // the preferences opened in the public constructor.
                SeeScoreGuide.this.dismiss();
                mSetting.edit().putBoolean("seeScoreGuide", false).commit();
            }
        });
    }
}
