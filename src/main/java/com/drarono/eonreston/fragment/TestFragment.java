/*
 * A bare BaseFragment that only shows the sleep layout; every callback does nothing.
 */
package com.drarono.eonreston.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarono.eonreston.R;

public class TestFragment extends BaseFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout root's own layout parameters are not applied.
		View view=inflater.inflate(R.layout.fragment_sleep, null);
		return view;
	}
	
	@Override
	protected void clickRightBtn() {
		
	}

	@Override
	protected void updateUI(Object result) {
		
	}

	@Override
	protected void clickLeftBtn() {
		
	}

	@Override
	public String getAction() {
		return null;
	}

	@Override
	public byte FragmentIndex() {
		// Reports index 0, alongside a null action.
		return 0x00;
	}

	@Override
	protected void destroyData() {
		
	}

}
