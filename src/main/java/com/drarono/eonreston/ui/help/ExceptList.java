/*
 * Supplies exception icons from the shared MainActivity.exceptDrawable list to an Android Gallery
 * and can advance the gallery's selection by itself. startMove queues a delayed message, and each
 * message selects the next icon and queues the following one. The cycle runs every five seconds
 * until onDestory removes the pending message or the activity check fails. A click on an icon
 * passes that icon's drawable id to the registered listener.
 */
package com.drarono.eonreston.ui.help;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.ActivityUtil;

public class ExceptList extends BaseAdapter{
	private String TAG = this.getClass().getSimpleName();
	private Activity activity;
	private Gallery gallay;
	private int index;
	//间隔时间
	private final int sleepTime = 5000;

	public ExceptList(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Queues a first tick only when none is pending, so repeated calls never start parallel
	 * cycles, but the gallery reference is replaced on every call.
	 */
	public void startMove(Gallery gallery){
		if(!handler.hasMessages(0)){
			handler.sendEmptyMessageDelayed(0, sleepTime);			
		}
		this.gallay = gallery;
	}
	
	private void stopMove(){
		handler.removeMessages(0);
	}
	
	public void onDestory(){
		stopMove();
	}

	@Override
	public int getCount() {
		return MainActivity.exceptDrawable.size();
	}

	@Override
	public Integer getItem(int position) {
		// Returns 0 instead of reading the list when it is empty.
		return getCount() > 0 ? MainActivity.exceptDrawable.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageButton btn;
		if(convertView == null){
			convertView = LayoutInflater.from(SleepApplication.getScreenManager()).inflate(R.layout.item_exception_list, null);
			btn = (ImageButton)convertView.findViewById(R.id.btn_except_item);
			// The ImageButton is kept as the row's tag so that a recycled row skips the lookup.
			convertView.setTag(btn);
		}else{
			btn = (ImageButton)convertView.getTag();
		}
		
		final int iconRes = MainActivity.exceptDrawable.get(position);
		btn.setBackgroundResource(iconRes);
		// A new listener is set on every bind so a recycled button reports the drawable of its
		// current position.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(exceptionIconClickListener!=null){
					exceptionIconClickListener.onExceptionIconClick(v, iconRes);
				}
			}
		});
		
		
		return convertView;
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				// Wraps the position: with three icons the selections run 0, 1, 2, 0, 1 and so on.
				if(index>=getCount()){
					index=0;
				}
				// The next tick is queued only when this check passes; otherwise the cycle stops
				// until startMove is called again.
				if(ActivityUtil.changeActivityIsAlive(activity)){
					gallay.requestFocus();
					gallay.setSelected(true);
					gallay.setSelection(index++, true);
					handler.sendEmptyMessageDelayed(0, sleepTime);
				}
				
				break;
			}
		}
		
	};
	
	private ExceptionIconClickListener exceptionIconClickListener;
	
	public interface ExceptionIconClickListener{
		void onExceptionIconClick(View view, int iconRes);
	}

	public void setExceptionIconClickListener(
			ExceptionIconClickListener exceptionIconClickListener) {
		this.exceptionIconClickListener = exceptionIconClickListener;
	}
	
}
