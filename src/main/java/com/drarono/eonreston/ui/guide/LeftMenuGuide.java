/*
 * Shows a full-screen left-menu tutorial that the Back key cannot close. Which hint images appear
 * depends on the member count given to the constructor. The button closes the dialog and sets
 * "leftMenuGuide" to false in the "guide" preferences.
 */
package com.drarono.eonreston.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.drarono.eonreston.R;

public class LeftMenuGuide extends Dialog {
	
	private String TAG = this.getClass().getSimpleName();

	/**
	 * Read only in onCreate, to choose which hint images are visible.
	 */
	private int memberCount;
	private Button btnIKnow;
	private ImageView ivMember,ivSliding;


	private SharedPreferences mSetting;

	private LeftMenuGuide(Context context, int theme) {
		super(context, theme);
	}

	public LeftMenuGuide(Context context,int memberCount,String flag) {
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		this.memberCount = memberCount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_leftmenu);
		setCancelable(false);
		
		ivMember = (ImageView) this.findViewById(R.id.iv_member);
		ivSliding = (ImageView) this.findViewById(R.id.iv_sliding);
		// For a count of 3, only ivMember is made visible and ivSliding keeps the visibility set
		// in its layout. For a count of 5 or more, both are shown. For 1 or fewer, both are
		// hidden.
		if(memberCount>1){//1个用户不显示切换标志
			ivMember.setVisibility(View.VISIBLE);
			if(memberCount>4){
				ivSliding.setVisibility(View.VISIBLE);
			}
		}else{
			ivMember.setVisibility(View.GONE);
			ivSliding.setVisibility(View.GONE);
		}
		
		btnIKnow = (Button) this.findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// The flag is written only from this button, because the dialog cannot be
				// cancelled any other way.
				mSetting.edit().putBoolean("leftMenuGuide", false).commit();
			}
		});
	}

}
