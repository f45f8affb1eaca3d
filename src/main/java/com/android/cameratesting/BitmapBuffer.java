package com.android.cameratesting;

import android.graphics.Bitmap;

/**
 * Effect thumbnails of the page on show: 0 auto, 1 original, 2 lighten, 3 magic color, 4 gray,
 * 5 black and white. ImageProcess fills it; the effect tiles show it.
 */
public class BitmapBuffer {
	/**
	 * Null until first assigned; one array for the whole process.
	 */
	public static Bitmap[] thumbBitmap;
}
