/*
 * Shows a full-screen real-time tutorial that the Back key cannot close. Tapping its button closes
 * it and sets "realTimeGuide" to false in the "guide" preferences file.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;

public class RealtimeGuide extends Dialog {

	private String TAG = this.getClass().getSimpleName();

	private Button btnIKnow;

	private SharedPreferences mSetting;

	private RealtimeGuide(Context context, int theme) {
		super(context, theme);
	}

	public RealtimeGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_realtime);
		setCancelable(false);

		btnIKnow = (Button) this.findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// The key is spelled "realTimeGuide" with a capital T, and any code that reads it
				// must match exactly.
				mSetting.edit().putBoolean("realTimeGuide", false).commit();
			}
		});
	}
}
