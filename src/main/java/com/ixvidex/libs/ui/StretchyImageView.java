/*
 * Takes over measuring only while the stretch flag is set and the picture has a known width;
 * otherwise ImageView measures as usual.
 */
package com.ixvidex.libs.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that, once stretching is on, takes the whole width it is given and the height that
 * keeps its picture's proportions.
 */
public class StretchyImageView extends ImageView {

	private boolean stretch = false;

	public StretchyImageView(Context context) {
		super(context);
	}

	public StretchyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStretchState(boolean state) {
		stretch = state;
		// The flag changes the measured size, so a new layout pass is needed.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// A drawable with no intrinsic width (0 or -1) would divide by zero or flip the sign, so
		// it falls back to normal measuring.
		if (stretch && drawable != null && drawable.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Multiplying before dividing keeps integer precision: width 600 with a 200 by 100
			// picture gives 600 * 100 / 200 = 300.
			setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
