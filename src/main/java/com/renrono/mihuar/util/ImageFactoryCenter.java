/*
 * Decodes local image files and resources at a reduced size, fits bitmaps inside a box without
 * distorting them, crops bitmaps to a circle, converts bitmaps to and from PNG bytes, and connects
 * Volley's ImageLoader to an in-memory LRU bitmap cache. Network loading goes through the shared
 * instance from getInstance, and init must run before getBitmapFromUrl or getImageLoader because
 * mImageLoader is only assigned there. Local decodes take two passes: a bounds-only decode feeds
 * calculateInSampleSize, then the subsampled decode goes to createScaleBitmap for the exact fit.
 * The reqWidth/reqHeight box is static, so setMaxSize on any instance changes it for every later
 * call.
 */
package com.renrono.mihuar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;

/**
 * 图像处理统一接口：加载本地资源，构建资源缓存，并通过网络框架加载图像。
 * */
public class ImageFactoryCenter {
	private static ImageFactoryCenter mInstance;
	/**
	 * Assigned only in init; until then getImageLoader returns null.
	 */
	private BitmapLruImageCache mImageCache;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader; // 网络图像加载器
	private static int reqWidth = 200;
	private static int reqHeight = 200; // 高宽，最大 高宽

	// ==========================================

	/**
	 * 加载完成事件
	 * @param scaleBitmap 预览缩略图
	 * @param noScaleBitmap 显示原图
	 */
	public interface BitmapCallBack {
		/**
		 * Called only when a bitmap arrives; the error path calls nothing.
		 */
		public void CompleteLoadBitmap(Bitmap scaleBitmap, Bitmap noScaleBitmap);
	}
	
	/**
	 * 根据url加载原始图像和显示的缩略图
	 * @param url
	 * @param callBack 加载成功后的回调
	 */
	public static void getBitmapFromUrl(String url,DisplayMetrics metrics,final BitmapCallBack callBack){
		// Copied into a final local so the anonymous listener can capture it.
		final DisplayMetrics tempMetrics = metrics;		
		ImageFactoryCenter.getInstance().getImageLoader()
		.get(url, new ImageLoader.ImageListener() {

			// Failures end here without reaching the callback.
			@Override
			public void onErrorResponse(VolleyError error) {

			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response,
					boolean isImmediate) {
				// Volley may first call back immediately with a null bitmap when the image is not
				// cached, then again once it loads; the null check skips that first call.
				Bitmap b = response.getBitmap();
				if(b!=null){				
					// Thumbnail box is a third of the screen: on 1080x1920 the box is 360x640, and
					// an 800x600 image becomes 360x270.
					Bitmap b_scale = ImageFactoryCenter.createScaleBitmapNoRecyle(b,
							tempMetrics.widthPixels/3,
							tempMetrics.heightPixels/3);
					
					// The NoRecyle variant keeps b alive, since it is reused for both scales and
					// belongs to the Volley cache.
					Bitmap b_noscale = ImageFactoryCenter.createScaleBitmapNoRecyle(b,
							tempMetrics.widthPixels, tempMetrics.heightPixels);
					
						callBack.CompleteLoadBitmap(b_scale, b_noscale);
				}
			}
		});
	}
	
	/**
	 * 直接读取path中的图片 这里的限制大小默认为200X200
	 **/
	public static Bitmap getScaleBitmapFromPath(String path) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// First pass only fills outWidth/outHeight; no pixels are allocated.
		option.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, option);
		int scaleValue = calculateInSampleSize(option, reqWidth, reqHeight);
		option.inSampleSize = scaleValue;
		option.inJustDecodeBounds = false;

		Bitmap bit = BitmapFactory.decodeFile(path, option);
		// Exact fit after the coarse subsampling; the subsampled bitmap is recycled if a new one
		// is made.
		bit = createScaleBitmap(bit, reqWidth, reqHeight); // 简单的 矩阵缩放

		return bit;
	}

	
	/**
	 * 直接加载本地资源，这个时候，载入的是 scale 后的控制图像。
	 * */
	public Bitmap getScaleBitmapFromResource(Context con, int drawableid) {
		// Same two-pass decode as getScaleBitmapFromPath, reading an app resource instead of a
		// file.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(con.getResources(), drawableid, option);

		int scaleValue = calculateInSampleSize(option, reqWidth, reqHeight);
		option.inSampleSize = scaleValue;
		option.inJustDecodeBounds = false;
		Bitmap bit = BitmapFactory.decodeResource(con.getResources(),
				drawableid, option);

		bit = createScaleBitmap(bit, reqWidth, reqHeight);

		return bit;
	}

	/**
	 * 直接缩放图像到指定的宽高，这个get的是不变形的 scale 大小
	 **/
	public static Bitmap createScaleBitmap(Bitmap src, int dstWidth,
			int dstHeight) {
		Bitmap dst = null;
		int maxSize_w = dstWidth;
		int maxSize_h = dstHeight;
		if (src != null) {
			int inWidth = src.getWidth();
			int inHeight = src.getHeight();
			int outWidth = inWidth;
			int outHeight = inHeight;
			// Cross-multiplying compares aspect ratios in integers: if the source is relatively
			// wider than the box, width is the limit. Example 400x300 into 200x200: 80000 > 60000,
			// so the result is 200x150.
			if (inWidth * maxSize_h > inHeight * maxSize_w) {
				outWidth = maxSize_w;
				outHeight = (inHeight * maxSize_w) / inWidth;
			} else {
				outHeight = maxSize_h;
				outWidth = (inWidth * maxSize_h) / inHeight;
			}

			dst = Bitmap.createScaledBitmap(src, outWidth, outHeight, true);
		} else {
			Log.d("ImageFactory", "error");
		}
		// createScaledBitmap can return src itself when the size already matches, so src is
		// recycled only when a new bitmap was made; callers must not use src afterwards.
		if (src != dst) {
			src.recycle();
		}
		return dst;
	}
	
	/**
	 * 直接缩放图像到指定的宽高，这个get的是不变形的 scale 大小
	 **/
	public static Bitmap createScaleBitmapNoRecyle(Bitmap src, int dstWidth,
			int dstHeight) {
		// Same fit as createScaleBitmap but never recycles src, for bitmaps owned elsewhere.
		Bitmap dst = null;
		int maxSize_w = dstWidth;
		int maxSize_h = dstHeight;
		if (src != null) {
			int inWidth = src.getWidth();
			int inHeight = src.getHeight();
			
			showLog("inWidth:"+inWidth);
			showLog("inHeight:"+inHeight);
			
			int outWidth = inWidth;
			int outHeight = inHeight;
			if (inWidth * maxSize_h > inHeight * maxSize_w) {
				outWidth = maxSize_w;
				outHeight = (inHeight * maxSize_w) / inWidth;
			} else {
				outHeight = maxSize_h;
				outWidth = (inWidth * maxSize_h) / inHeight;
			}

			dst = Bitmap.createScaledBitmap(src, outWidth, outHeight, true);
		} else {
			Log.d("ImageFactory", "error");
		}		
		return dst;
	}	

	/**
	 * 计算图像压缩比 取宽、高比例中较小的四舍五入值 这个并不对bitmap进行缩放。，是获取需要缩放的scale，后面再创建bitmap
	 * */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Example 1000x600 into 200x200: heightRatio round(3.0)=3, widthRatio round(5.0)=5, and
		// the smaller, 3, is used, so the limiting side stays near the requested size and the
		// later scale shrinks rather than enlarges. Images within the box keep 1.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	private static void showLog(String message) {
		Log.d("ImageFactory", message);
	}

	/**
	 * 设置最大
	 * */
	public void setMaxSize(int w, int h) {
		// Writes static fields, so the new box applies to all instances.
		reqWidth = w;
		reqHeight = h;

	}
	
	public Bitmap getReViewScaleBitmapFromPath(String path){		
		
		return null;
	}
	
	
	/************** single *********************************************************************/
	public static ImageFactoryCenter getInstance() {
		// Created on first call and reused afterwards.
		if (mInstance == null) {
			mInstance = new ImageFactoryCenter();
		}

		return mInstance;
	}
	
	
	
	/************************** 高级操作(scale) *******************************************/
	/*
	 * 将一张正常的 bitmap变成 circle bitmap
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();		

		float scaleWidth = 100 / width;
		float scaleHeight = 100 / height;

		Bitmap output;
		Rect srcRect;
		Rect dstRect;

		Matrix matrix = new Matrix();

		// Crops the centred square whose side is the shorter dimension; for 300x200, columns 50 to
		// 250 are taken.
		if (width > height) {

			int wh = height;
			output = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
			int left = (width - height) / 2;
			int right = left + wh;
			int top = 0;
			int bottom = wh;
			srcRect = new Rect(left, top, right, bottom);
			dstRect = new Rect(0, 0, wh, wh);

		} else {

			int wh = width;
			output = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);

			int top = (height - width) / 2;
			int bottom = top + wh;
			int left = 0;
			int right = wh;
			srcRect = new Rect(left, top, right, bottom);
			dstRect = new Rect(0, 0, wh, wh);

		}

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Starts fully transparent so everything outside the circle stays clear.
		canvas.drawARGB(0, 0, 0, 0);

		// Only the opaque coverage matters; SRC_IN replaces this colour with the bitmap's pixels.
		paint.setColor(0xff575757);

		if (width > height) {
			canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2,
					height / 2, paint);
		} else {
			canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2,
					width / 2, paint);
		}
		// SRC_IN keeps the drawn bitmap only where the circle already has alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

		return output;

	}
	
	/*******************************************************
	 * 这个是网络类图像数据类，这个只增加 ImageCache
	 * *************************************************************
	 */
	public void init(Context con, String diskCachePath, int memCacheSize) {
		RequestQueue mRequestQueue = Volley.newRequestQueue(con);
		// Memory cache limit derived from the screen size by getCacheSize.
		int cacheSize = BitmapLruImageCache.getCacheSize(con);
		mImageCache = new BitmapLruImageCache(cacheSize);
		// ImageLoader checks mImageCache before queueing a network request.
		mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public RequestQueue getRequestQueue(Context con) {
		// Created on first call and reused.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(con);
		}
		return mRequestQueue;
	}

	// 自定义缓存管理的类
	public static class BitmapLruImageCache extends LruCache<String, Bitmap>
			implements ImageLoader.ImageCache {
		private final String TAG = getClass().getSimpleName();

		public BitmapLruImageCache(int maxSizeInBytes) {
			super(maxSizeInBytes);
		}

		/**
		 * Measure item size in bytes rather than units which is more practical
		 * for a bitmap cache
		 */
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Sizes in bytes so the cache limit is a byte budget; a 200x150 ARGB_8888 bitmap
			// counts 800 * 150 = 120000.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			// Local file urls are decoded from disk, others come from the memory cache
			if (url.contains("file://")) {
				int index = url.indexOf("file://");

				return ImageFactoryCenter.getScaleBitmapFromPath(url
						.substring(index + "file://".length()));
			} else
				return get(url);

		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			// Put the bitmap which has loaded in memory cache
			put(url, bitmap);
		}

		// Returns a cache size equal to four screens worth of images.
		public static int getCacheSize(Context ctx) {
			final DisplayMetrics displayMetrics = ctx.getResources()
					.getDisplayMetrics();

			final int screenWidth = displayMetrics.widthPixels;
			final int screenHeight = displayMetrics.heightPixels;

			// 4 bytes per pixel
			final int screenBytes = screenWidth * screenHeight * 4;

			// Four screens of ARGB_8888 pixels: 1080x1920 gives 8294400 bytes per screen, 33177600
			// in total.
			return screenBytes * 4;
		}
	}

	/************************* 转码 ***************************************************/
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		return baos.toByteArray();
	}

	public static Bitmap Bytes2Bimap(byte[] b, Context con) {
		// An empty array gives null; a null array throws NullPointerException.
		if (b.length == 0) {
			return null;
		} else {

			DisplayMetrics mDisplayMetrics = con.getResources()
					.getDisplayMetrics();

			final int screenWidth = mDisplayMetrics.widthPixels;
			final int screenHeight = mDisplayMetrics.heightPixels;

			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(b, 0, b.length, option);
			// The screen is the target box, with no exact scale afterwards. Example 4000x3000 on
			// 1080x1920: ratios round(1.5625)=2 and round(3.70)=4, so 2 is used and about
			// 2000x1500 is decoded.
			final int scaleValue = calculateInSampleSize(option, screenWidth,
					screenHeight);
			option.inSampleSize = scaleValue;
			option.inJustDecodeBounds = false;

			return BitmapFactory.decodeByteArray(b, 0, b.length, option);
		}

	}
}
