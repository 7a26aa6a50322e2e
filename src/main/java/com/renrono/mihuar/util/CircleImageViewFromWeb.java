package com.renrono.mihuar.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView whose image is drawn inside the largest circle that fits its
 * content area, filled center-cropped.
 */
public class CircleImageViewFromWeb extends NetworkImageView {
	private final Path mClip = new Path();

	public CircleImageViewFromWeb(Context context) {
		this(context, null);
	}

	public CircleImageViewFromWeb(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageViewFromWeb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		CircleImageView.clipToCircle(this, canvas, mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
