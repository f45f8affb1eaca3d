/*
 * Builds its two children in code: a centre-cropped picture filling the tile and a caption strip
 * pinned to its bottom, both inset by padding that leaves a band where the background shows as the
 * focus frame.
 */
package com.android.cameratesting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;

/**
 * Effect tile: a picture with the effect's name over its foot. The chosen tile gets a coloured
 * frame.
 */
public class CustomImageFrameLayout extends FrameLayout {

	/** Which effect the tile stands for. */
	public int tag;
	private final ImageView image;
	private final TextView text;

	public CustomImageFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 3 dp in pixels, cut down to an int: 9 px at density 3.0, which is the width of the focus
		// frame.
		int frame = (int) (3 * getResources().getDisplayMetrics().density);
		setPadding(frame, frame, frame, frame);

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setBackgroundColor(Color.DKGRAY);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		// Translucent black behind the caption keeps white text readable over any picture.
		text.setBackgroundColor(0x99000000);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setImageValue(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
	}

	public void setTextValue(String value) {
		text.setText(value);
	}

	public void setFocus() {
		// Colours only the padding band; the image covers the rest of the tile.
		setBackgroundColor(getResources().getColor(R.color.colorAccent));
	}

	public void releaseFocus() {
		setBackgroundColor(Color.TRANSPARENT);
	}
}
