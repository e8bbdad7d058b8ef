/*
 * Shows a full-screen chart tutorial that the Back key cannot close. Tapping its button closes it
 * and sets "chartGuide" to false in the shared "guide" preferences.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;

public class ChartGuide extends Dialog {

	private String TAG = this.getClass().getSimpleName();

	private Button btnIKnow;

	private SharedPreferences mSetting;

	private ChartGuide(Context context, int theme) {
		super(context, theme);
	}

	public ChartGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_chart);
		setCancelable(false);

		btnIKnow = (Button) this.findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// commit() writes synchronously, so the flag is stored before the click handler
				// returns.
				mSetting.edit().putBoolean("chartGuide", false).commit();
			}
		});
	}
}
