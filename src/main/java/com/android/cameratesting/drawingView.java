/*
 * Draws a focus-style marker around a rectangle set by setHaveTouch. The marker has two full
 * vertical sides and short horizontal ticks at the four corners. mode 2 draws green, 1 white, and
 * anything else red. Nothing is drawn until setHaveTouch passes true, and the view never
 * invalidates itself, so callers must request the redraw.
 */
package com.android.cameratesting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class drawingView extends View {

	
	private Rect touchArea;
	private boolean haveTouch = false;
	private int mode = -1;
	
	private Paint paint = new Paint();
	public drawingView(Context context, AttributeSet attrs) {
	    super(context, attrs);   

	    paint.setColor(Color.WHITE);
	    paint.setStrokeWidth(3);
	    paint.setStyle(Paint.Style.STROKE);

	    haveTouch = false;
	}
	
	/**
	 * Copies the rectangle, so later changes to the caller's Rect do not move the marker; rect
	 * must be non-null.
	 */
	public void setHaveTouch(boolean val, Rect rect, int nMode) {

		haveTouch = val;
		touchArea = new Rect();
		touchArea.left = rect.left;
		touchArea.right = rect.right;
		touchArea.top = rect.top;
		touchArea.bottom = rect.bottom;
		mode = nMode;

	}
	
	@SuppressLint("DrawAllocation") @Override
	public void onDraw(Canvas canvas) {
		 
		if (haveTouch) {

			if (mode == 2)
				paint.setColor(Color.GREEN);
			else if (mode == 1)				
				paint.setColor(Color.WHITE);
			else
				paint.setColor(Color.RED);
			
			canvas.drawLine(touchArea.left, touchArea.top, touchArea.left, touchArea.bottom, paint);
			canvas.drawLine(touchArea.right, touchArea.top, touchArea.right, touchArea.bottom, paint);
			
			// corner brackets span a fifth of the width
			float nPositionMargin = (touchArea.right - touchArea.left) / 5.0F;
			canvas.drawLine(touchArea.left, touchArea.top, touchArea.left + nPositionMargin, touchArea.top, paint);
			canvas.drawLine(touchArea.right - nPositionMargin, touchArea.top, touchArea.right, touchArea.top, paint);
			canvas.drawLine(touchArea.left, touchArea.bottom, touchArea.left + nPositionMargin, touchArea.bottom, paint);
			canvas.drawLine(touchArea.right - nPositionMargin, touchArea.bottom, touchArea.right, touchArea.bottom, paint);				
		}
							
	}
}
