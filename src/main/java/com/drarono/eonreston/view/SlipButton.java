/*
 * Draws an on/off switch from one of four bitmaps, chosen by the enabled flag and the checked
 * state, and flips that state from touch input or setChecked. Touch handling records the finger's
 * x position, and on release compares it with half the bitmap width. OnCheckChangedListener is
 * told only when the state actually changes.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarono.eonreston.R;

public class SlipButton extends View implements View.OnTouchListener
{
	private boolean NowChoose = false;//记录当前按钮是否打开,true为打开,false为关闭 
	private OnCheckChangedListener ChgLsn;		//已监听事件   
	private Bitmap bg_on,bg_on_not_enable,bg_off,bg_off_not_enable;			//开关 
	private Paint paint;
	/**
	 * Last x seen on DOWN or MOVE; ACTION_CANCEL decides the state from this stored value instead
	 * of the event's own x.
	 */
	private float NowX; 
	private boolean enable = true;

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.SlipButton);
		// Index 0 of the SlipButton styleable sets the initial checked state (default off), and
		// index 1 sets the enabled flag (default on).
		NowChoose = array.getBoolean(0, false);
		enable = array.getBoolean(1, true);
		array.recycle();

		init();
	}

	private void init() {
		bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.turn_on);
		bg_on_not_enable = BitmapFactory.decodeResource(getResources(), R.drawable.turn_on_3);
		bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.turn_off);
		bg_off_not_enable = BitmapFactory.decodeResource(getResources(), R.drawable.turn_off_3);
		
		setOnTouchListener(this);
		paint = new Paint();
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec)); 
	}
	
	/**
	 * EXACTLY uses the given size; otherwise the width of bg_off is used, capped by the spec under
	 * AT_MOST. For example, a 100 px bitmap measures 80 in an AT_MOST 80 spec and 100 under
	 * UNSPECIFIED.
	 */
	private int measureWidth(int measureSpec) { 
		int result = 0; 
		int specMode = MeasureSpec.getMode(measureSpec); 
		int specSize = MeasureSpec.getSize(measureSpec); 
		if (specMode == MeasureSpec.EXACTLY) { 
			result = specSize; 
			} else { 
					result = bg_off.getWidth();
					if (specMode == MeasureSpec.AT_MOST) { 
				result = Math.min(result, specSize); 
			} 
		} 
		return result; 
	}
	
	/**
	 * Same rule as measureWidth, using bg_off's height.
	 */
	private int measureHeight(int measureSpec) { 
		int result = 0; 
		int specMode = MeasureSpec.getMode(measureSpec); 
		int specSize = MeasureSpec.getSize(measureSpec); 
		if (specMode == MeasureSpec.EXACTLY) { 
			result = specSize; 
			} else { 
				result = bg_off.getHeight();
				if (specMode == MeasureSpec.AT_MOST) { 
				result = Math.min(result, specSize); 
			} 
		} 
		return result; 
	}
	
	@Override 
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas); 
		// Disabled switches draw the _3 variants; the chosen bitmap is drawn unscaled at the
		// top-left corner.
		if(enable){
			if (NowChoose){
				canvas.drawBitmap(bg_on, 0, 0, paint); 
			}else{
				canvas.drawBitmap(bg_off, 0, 0, paint); 
			}
		}else {
			if (NowChoose){
				canvas.drawBitmap(bg_on_not_enable, 0, 0, paint);
			}else{
				canvas.drawBitmap(bg_off_not_enable, 0, 0, paint); 
			}
		}

	}
	
	@Override 
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true even when disabled, so touches are consumed without changing state.
		boolean b = true;
		if(enable){
			switch (event.getAction()) { 
			case MotionEvent.ACTION_MOVE: 
				NowX = event.getX(); 
				break; 
			case MotionEvent.ACTION_DOWN: 
				// A press outside the bitmap's bounds returns false, so this listener does not
				// consume it.
				if (event.getX() > bg_on.getWidth() || event.getY() > bg_on.getHeight())
					return false;
				NowX = event.getX(); 
				break; 
			case MotionEvent.ACTION_CANCEL:		
					boolean LastChoose2 = NowChoose; 
					if (NowX >= (bg_on.getWidth() / 2)) 
						NowChoose = true; 
					else NowChoose = false; 
					if (ChgLsn != null && LastChoose2 != NowChoose) 
						ChgLsn.onCheckChanged(SlipButton.this, NowChoose); 

					break; 
				case MotionEvent.ACTION_UP:
				boolean LastChoose = NowChoose; 
				// The release position picks the state: with a 100 px bitmap, lifting at x = 60
				// turns it on and at x = 40 turns it off. The listener fires only if this differs
				// from the previous state.
				if (event.getX() >= (bg_on.getWidth() / 2)) 
					NowChoose = true; 
				else NowChoose = false; 
				if (ChgLsn != null && LastChoose != NowChoose) 
					ChgLsn.onCheckChanged(SlipButton.this, NowChoose); 
				break; 
			default: 
				break; 
			} 
			// Redraw after every event while enabled so the bitmap matches NowChoose.
			invalidate(); 
		}

		return b; 
	} 
	
	public void SetOnChangedListener(OnCheckChangedListener l) { 
		ChgLsn = l; 
	}
	
	/**
	 * Programmatic changes also notify the listener, but only when the value differs, so setting
	 * the same state twice fires nothing.
	 */
	public void setChecked(boolean isChecked){
		if(NowChoose != isChecked){
			NowChoose = isChecked;
			if(ChgLsn != null){
				ChgLsn.onCheckChanged(SlipButton.this, NowChoose);
			}
			invalidate();
		}
	}
	
	public boolean isChecked(){
		return NowChoose;
	}
	
	/**
	 * Disabling also clears clickable and switches drawing to the greyed bitmaps; onTouch then
	 * leaves the state alone.
	 */
	public void setEnable(boolean enable){
		this.enable = enable;
		setClickable(enable);
		invalidate();
	}
	
	public interface OnCheckChangedListener 
	{ 
		public abstract void onCheckChanged(SlipButton slipButton, boolean CheckState);
	}

}
