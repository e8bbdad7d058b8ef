/*
 * Lets the user crop a square avatar out of a photo and hands the saved file back to the caller.
 * initUI decodes the photo named by the "path" extra, shrinking it by powers of two and turning it
 * upright from EXIF, and gives it to CropView; without a readable picture the screen shows an
 * error and closes. CropView fits the picture into itself and keeps a square frame inside it under
 * drag and pinch. On the check mark, save cuts the framed pixels out at no more than MAX_RESULT a
 * side, writes them to RESULT_PATH and returns that relative path as "result".
 */
package com.drarono.eonreston.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.ExternalStorageUtil;
import com.drarono.eonreston.utils.ImageUtils;
import com.drarono.eonreston.utils.LogUtil;

import java.io.IOException;

/**
 * Crops the photo chosen for the avatar (UserInfoActivity): the picture at the extra "path" is
 * shown with a square frame that the user moves and resizes; the check mark saves the framed
 * part and returns RESULT_OK with the extra "result", the saved file's path below the external
 * storage directory (starting with "/").
 */
public class ImageCropActivity extends BaseActivity {
	/** Where the cropped avatar is saved, below the external storage directory. */
	private static final String RESULT_PATH = "/medica/images/avatar.jpg";
	/** Longest side the photo is decoded to, and side of the saved avatar at most. */
	private static final int MAX_DECODE = 1024;
	/**
	 * Side limit passed to getCroppedBitmap; a smaller frame keeps its own pixel size.
	 */
	private static final int MAX_RESULT = 480;

	private CropView cropView;
	private ImageView ivOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_view);

		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivOk = (ImageView) findViewById(R.id.iv_ok);
		cropView = (CropView) findViewById(R.id.image);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivOk.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.cutting);
		String path = getIntent().getStringExtra("path");
		// A missing extra is treated like an unreadable file.
		Bitmap bitmap = path == null ? null : decode(path);
		LogUtil.showMsg(TAG + " initUI path:" + path + ",decoded:" + (bitmap != null));
		if (bitmap == null) {
			Toast.makeText(this, R.string.load_img_error, Toast.LENGTH_SHORT).show();
			// The return keeps setBitmap from running once the screen is closing.
			exit();
			return;
		}
		cropView.setBitmap(bitmap);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivOk) {
			save();
		}
	}

	private void save() {
		// Null when the view has no size yet or the frame covers no pixels; then the tap does
		// nothing.
		Bitmap cropped = cropView.getCroppedBitmap(MAX_RESULT);
		if (cropped == null) {
			return;
		}
		if (!ExternalStorageUtil.isSDCardAvailable()) {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// The full path is the external storage directory plus RESULT_PATH, so each crop
			// overwrites the same file.
			ImageUtils.saveImageToSD(Environment.getExternalStorageDirectory() + RESULT_PATH, cropped, 90);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.load_img_error, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		// Only the relative part goes back, so the caller must add the external storage directory
		// itself.
		data.putExtra("result", RESULT_PATH);
		setResult(RESULT_OK, data);
		exit();
	}

	/** The picture at path, scaled down to about MAX_DECODE and turned upright by its EXIF tag. */
	private static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size; no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Non-positive sizes mean the file could not be read as an image.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles the sample size while the halved picture would still be at least MAX_DECODE on
		// its long side. Example: 4000 x 3000 gives 2000 >= 1024, so the sample becomes 2; then
		// 1000 < 1024 stops it, and the picture is decoded at 2000 x 1500. Pictures under 2048 on
		// the long side keep sample 1.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_DECODE) {
			sample *= 2;
		}
		// Fresh options, so the second pass decodes the pixels instead of only the bounds.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		// A file without readable EXIF keeps its orientation, and orientation values other than
		// the three rotations leave the picture as decoded.
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			LogUtil.showMsg("ImageCropActivity no exif: " + e.getMessage());
		}
		if (degrees != 0) {
			Matrix m = new Matrix();
			m.postRotate(degrees);
			// Rotating by 90 or 270 swaps width and height, so a 2000 x 1500 picture becomes 1500
			// x 2000.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		return bitmap;
	}

	/**
	 * The picture fitted into the view with a square frame over it: a drag moves the frame, a
	 * pinch resizes it; outside the frame the picture is dimmed.
	 */
	public static class CropView extends View {
		/**
		 * Null until setBitmap; drawing, touch and crop all check it first.
		 */
		private Bitmap bitmap;
		/** Where the picture is drawn, in view coordinates. */
		private final RectF imageRect = new RectF();
		/** The frame, in view coordinates, always inside imageRect. */
		private final RectF frame = new RectF();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		/**
		 * Gets every touch event before the drag handling, so a pinch and a drag can be told
		 * apart.
		 */
		private final ScaleGestureDetector scaleDetector;
		/**
		 * Last position of the finger that moves the frame, in view coordinates.
		 */
		private float lastX, lastY;
		/**
		 * False whenever imageRect and frame are out of date after a new bitmap or view size; the
		 * next onDraw or getCroppedBitmap lays them out again, which also recentres the frame.
		 */
		private boolean frameSet;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// The new side is the old side times the pinch factor, kept square around the
					// old centre.
					float side = frame.width() * detector.getScaleFactor();
					float max = Math.min(imageRect.width(), imageRect.height());
					// Clamps the side between 48 px and the shorter image side, or to that side
					// alone when it is under 48. Example: an image 600 x 400 with a 320 frame and
					// factor 1.5 gives 480, cut to 400; factor 0.1 gives 32, raised to 48.
					side = Math.max(Math.min(max, 48), Math.min(max, side));
					float cx = frame.centerX(), cy = frame.centerY();
					frame.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
					// A frame grown at an edge can stick out; because its side is at most the
					// shorter image side, shifting it back is enough.
					keepFrameInside();
					invalidate();
					return true;
				}
			});
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			frameSet = false;
			// The redraw runs onDraw, which lays out the new picture because frameSet is false.
			requestLayout();
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Any size change moves imageRect, so the frame is reset rather than left at old
			// coordinates.
			frameSet = false;
		}

		private void layoutImage() {
			// With no bitmap or no size, frameSet stays false and the next draw or crop tries
			// again.
			if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
				return;
			}
			// Fit-inside scale, centred. Example: a view 1080 x 1500 and a bitmap 2000 x 1500 give
			// scale 0.54, a picture 1080 x 810 at top 345, and a frame side of 0.8 * 810 = 648.
			float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
			imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
			float side = Math.min(w, h) * 0.8f;
			frame.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
					imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
			frameSet = true;
		}

		/**
		 * Only one side per axis can be out because the frame is never larger than the image; e.g.
		 * frame.left 90 against imageRect.left 100 gives dx = 10.
		 */
		private void keepFrameInside() {
			float dx = 0, dy = 0;
			if (frame.left < imageRect.left) {
				dx = imageRect.left - frame.left;
			} else if (frame.right > imageRect.right) {
				dx = imageRect.right - frame.right;
			}
			if (frame.top < imageRect.top) {
				dy = imageRect.top - frame.top;
			} else if (frame.bottom > imageRect.bottom) {
				dy = imageRect.bottom - frame.bottom;
			}
			frame.offset(dx, dy);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null) {
				return false;
			}
			// The detector sees every event, even those handled below, so it can track pinches.
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Drags only with one finger and no pinch running, so a pinch does not also move
				// the frame.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					frame.offset(event.getX() - lastX, event.getY() - lastY);
					keepFrameInside();
					invalidate();
				}
				// Updated on every move, even an ignored one, so the next drag step does not jump.
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger left on the screen goes on moving the frame from where it is
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
			}
			// Returning true keeps the rest of the gesture coming to this view.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmap == null) {
				return;
			}
			// Lays out lazily because the view size and bitmap are both known only by now.
			if (!frameSet) {
				layoutImage();
			}
			canvas.drawBitmap(bitmap, null, imageRect, paint);
			// dims the picture around the frame
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			// Four bands that do not overlap: full-width strips above and below the frame, and
			// side pieces only between its top and bottom, so every dimmed pixel gets the same
			// shade.
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
			canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
			canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
			canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);
			// White 3 px outline of the frame, drawn last over the dimming.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(0xFFFFFFFF);
			canvas.drawRect(frame, paint);
		}

		/** The framed part of the picture, at most maxSide pixels a side. */
		public Bitmap getCroppedBitmap(int maxSide) {
			if (bitmap == null) {
				return null;
			}
			if (!frameSet) {
				layoutImage();
			}
			// layoutImage leaves frameSet false while the view has no size.
			if (!frameSet) {
				return null;
			}
			// Bitmap pixels per view pixel, the same for x and y because the fit keeps the aspect
			// ratio. Example: 2000 px drawn 1080 wide gives about 1.85, so a frame 648 wide covers
			// about 1200 pixels.
			float scale = bitmap.getWidth() / imageRect.width();
			Rect src = new Rect(Math.round((frame.left - imageRect.left) * scale),
					Math.round((frame.top - imageRect.top) * scale),
					Math.round((frame.right - imageRect.left) * scale),
					Math.round((frame.bottom - imageRect.top) * scale));
			// intersect trims rounding overshoot at the picture's edges; nothing left means no
			// crop.
			if (!src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || src.isEmpty()) {
				return null;
			}
			// Example: a 1200 px frame with maxSide 480 is scaled down to 480 x 480; a 300 px one
			// stays 300.
			int side = Math.min(maxSide, Math.min(src.width(), src.height()));
			Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(out);
			c.drawBitmap(bitmap, src, new Rect(0, 0, side, side), new Paint(Paint.FILTER_BITMAP_FLAG));
			return out;
		}
	}
}
