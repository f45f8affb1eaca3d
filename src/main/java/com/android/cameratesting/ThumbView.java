package com.android.cameratesting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Magnifier of the corner screen: shows a bitmap shifted by (dx, dy); a null bitmap clears it.
 */
public class ThumbView extends ImageView {

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX draws the bitmap unscaled, moved only by the image matrix.
		setScaleType(ScaleType.MATRIX);
	}

	public void SETIMAGE(Bitmap bm, int dx, int dy) {
		setImageBitmap(bm);
		Matrix matrix = new Matrix();
		// setTranslate replaces any earlier shift rather than adding to it.
		matrix.setTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
