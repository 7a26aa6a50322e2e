/*
 * Loads bitmaps from files, streams and HTTP URLs, shrinking file images to the screen size held
 * in the static screen_width and screen_height. Those start at 0 and every scale in loadBitmap and
 * zoomImage divides by them, so callers set them first. loadBitmap reads the bounds, picks a
 * sample size against a pixel-capped target, decodes, then zoomImage fits the result to the
 * screen. copy pumps one stream into another.
 */
package com.renrono.mihuar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageThreeds {
	public static double screen_width = 0;
	public static double screen_height = 0;
	/**
	 * Pixel-count cap (1,024,000) on the decode target area.
	 */
	private static final long max_w_h = 1024 * 1000;

	public static Bitmap loadBitmap(String imgfile, final Boolean need_zoom) {
		Bitmap bitmap = null;
		if (imgfile == "")
			return null;

		BitmapFactory.Options optsGet = new BitmapFactory.Options();
		optsGet.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgfile, optsGet);
		double thiswidth = optsGet.outWidth;
		double thisheight = optsGet.outHeight;

		int inSampleSize = 1;
		double out_w = screen_width;
		double out_h = screen_height;
		// Limit the target area to max_w_h pixels, keeping the screen aspect ratio
		if (screen_height * screen_width > max_w_h) {
			double scale = Math.sqrt(screen_width * screen_height
					/ (float) max_w_h);
			out_w = screen_width / scale;
			out_h = screen_height / scale;
		}
		double h_scale;
		double w_scale;
		int h_power;
		int w_power;

		h_scale = thisheight / out_h;
		w_scale = thiswidth / out_w;
		h_power = (int) Math.ceil(h_scale);
		// Ceil keeps the decode no larger than the target, and the larger power wins: a 3000x4000
		// image against 759x1349 gives 3 and 4, so sample 4 and about 750x1000.
		w_power = (int) Math.ceil(w_scale);
		if (h_power > 1 || w_power > 1) {
			if (h_power > w_power)
				inSampleSize = h_power;
			else
				inSampleSize = w_power;
		}

		BitmapFactory.Options optsSet = new BitmapFactory.Options();
		optsSet.inSampleSize = inSampleSize;
		optsSet.inJustDecodeBounds = false;
		optsSet.inInputShareable = true;
		optsSet.inPurgeable = true;

		System.gc();

		Bitmap rawbit = BitmapFactory.decodeFile(imgfile, optsSet);
		// rawbit is null when the file is missing or cannot be decoded.
		bitmap = rawbit == null ? null : zoomImage(rawbit, need_zoom);
		return bitmap;
	}

	public static Bitmap zoomImage(Bitmap bgimage, Boolean need_stretch) {
		int width = bgimage.getWidth();
		int height = bgimage.getHeight();

		float h_scale = 0;
		// need_stretch doubles the height ratio, fitting the image into half the screen height. On
		// 1080x1920, a 750x1000 bitmap scales by 1/0.694 to 1080x1440 normally, but by 1/1.04 to
		// about 721x961 with stretch.
		if (need_stretch)
			h_scale = height * 2 / (float) screen_height;
		else
			h_scale = height / (float) screen_height;
		float w_scale = width / (float) screen_width;
		float scale = 1;

		if (h_scale > w_scale) {
			scale = h_scale;
		} else {
			scale = w_scale;
		}
		// A scale of exactly 1 returns the same bitmap; otherwise a new one is made and the input
		// stays alive.
		if (!(scale == 1)) {
			// create matrix
			Matrix matrix = new Matrix();
			matrix.postScale(1 / scale, 1 / scale);
			bgimage = Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix,
					true);
		}

		return bgimage;
	}

	public static Bitmap loadMediaStoreBitmap(InputStream imgDataStream) {
		Bitmap bm = null;
		bm = BitmapFactory.decodeStream(imgDataStream);
		return bm;
	}

	public static Bitmap loadHttpBitmap(String imgurl, Boolean need_stretch) {
		Bitmap bm = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream imagestream = null;

		try {
			imagestream = getHttpConnection(imgurl);
			// Fixed quarter-per-side sample without a bounds pass.
			opts.inSampleSize = 4;
			opts.inJustDecodeBounds = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			bm = BitmapFactory.decodeStream(imagestream, null, opts);
			if (imagestream != null) {
				imagestream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	private static final int IO_BUFFER_SIZE = 4 * 1024;

	private static InputStream getHttpConnection(String urlStr)
			throws IOException {
		InputStream inputStream = null;
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			// Only a 200 response yields a stream; any other code, or an exception while
			// connecting, returns null.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}

	public static int copy(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[IO_BUFFER_SIZE];

		int count = 0;
		int n = 0;
		// read returns -1 at end of stream; count totals the bytes written. Neither stream is
		// closed here.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}

		return count;
	}
}
