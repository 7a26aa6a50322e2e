package com.renrono.mihuar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that an ImageDownloader fills: the downloader hands the loaded bitmap to
 * loadLisneter when one is set.
 */
public class LoaderImageView extends ImageView {

	public interface LoadListener {
		void loadComplete(Bitmap bitmap);
	}

	public LoadListener loadLisneter;

	public LoaderImageView(Context context) {
		super(context);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
