/*
 * Two independent bitmap helpers: one crops a bitmap to a centred circle in a new square bitmap,
 * the other writes a bitmap as a JPEG file.
 */
package com.drarono.eonreston.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers.
 */
public class ImageUtils {

	/** The centred circle of the bitmap (diameter = its shorter side), transparent outside. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The square's side is the shorter side: a 200x120 bitmap gives a 120x120 output.
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLAMP repeats edge pixels beyond the source, but the circle lies inside the centred
		// square, so those pixels never show.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Moves the source so that its centre lands on the square's centre: for 200x120 the shader
		// shifts left by 40 px and not at all vertically.
		matrix.setTranslate(-(width - size) / 2f, -(height - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		float r = size / 2f;
		// Anti-aliased circle of radius size/2 at the centre; pixels outside it stay transparent
		// in the new ARGB_8888 bitmap.
		canvas.drawCircle(r, r, r, paint);
		return output;
	}

	/**
	 * Saves the bitmap as a JPEG file at path (folders created as needed).
	 * 
	 * @param quality JPEG quality, 0 to 100
	 */
	public static void saveImageToSD(String path, Bitmap bitmap, int quality) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// The stream is opened before try, so a FileNotFoundException reaches the caller with no
		// stream left to close.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// compress returns false when encoding fails; this is turned into an IOException, so
			// callers handle a single kind of error.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				throw new IOException("cannot encode the image " + path);
			}
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
