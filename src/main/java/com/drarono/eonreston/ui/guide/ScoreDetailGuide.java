/*
 * Shows a full-screen score-detail tutorial that the Back key cannot close. Its button closes it
 * and sets "scoreDetailGuide" to false in the shared "guide" preferences.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarono.eonreston.R;

public class ScoreDetailGuide extends Dialog {

	private String TAG = this.getClass().getSimpleName();

	private Button btnIKnow;

	private SharedPreferences mSetting;

	private ScoreDetailGuide(Context context, int theme) {
		super(context, theme);
	}

	public ScoreDetailGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_scoredetail);
		setCancelable(false);

		btnIKnow = (Button) this.findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// commit() stores the flag synchronously, and this button is the only place in the
				// dialog that clears it.
				mSetting.edit().putBoolean("scoreDetailGuide", false).commit();
			}
		});
	}
}
