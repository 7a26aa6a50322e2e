package com.renrono.mihuar.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is drawn inside the largest circle that fits its content area,
 * filled center-cropped.
 */
public class CircleImageView extends ImageView {
	private final Path mClip = new Path();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		clipToCircle(this, canvas, mClip);
		super.onDraw(canvas);
		canvas.restore();
	}

	/** Clips the canvas to the largest circle that fits the view's content area. */
	static void clipToCircle(ImageView view, Canvas canvas, Path clip) {
		int w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		int h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
		clip.reset();
		clip.addCircle(view.getPaddingLeft() + w / 2f, view.getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.clipPath(clip);
	}
}
