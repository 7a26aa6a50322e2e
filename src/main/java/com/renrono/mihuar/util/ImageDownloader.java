/*
 * Downloads one image in the background from the URL given as the first execute argument, shrinks
 * it to roughly fit a fixed 1280 by 720 size and hands it to the listener of the LoaderImageView
 * passed to the constructor. doInBackground reads the whole response into memory, publishing the
 * running byte count after each chunk. It then decodes twice: first only the bounds to choose a
 * sample size, then the pixels. onPostExecute runs on the UI thread and calls loadComplete only
 * when the bitmap is not null.
 */
package com.renrono.mihuar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Integer, Bitmap> {
	     public LoaderImageView loadView = null;
	     private Bitmap resBmp;
	     /**
	      * Static, so each new instance overwrites it for all instances.
	      */
	     public static ImageView imgV = null;
	     /**
	      * The target size is static and shared, so changing it affects every later download.
	      */
	     public static double screen_width = 1280;
	     public static double screen_height = 720;
	     public ImageDownloader(ImageView imgView ,LoaderImageView view) {
	         this.loadView = view;
	         imgV = imgView;
	    }
	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	     }
	     @Override
	     protected Bitmap doInBackground(String... params) {
	         Bitmap bitmap = null;
	         try {
	             URL url = new URL(params[0]);
	             HttpURLConnection connection = null;
	             InputStream inputStream = null;
	             ByteArrayOutputStream outputStream;
	             connection = (HttpURLConnection) url.openConnection();
	             // Asks for no compression so that the byte count read matches Content-Length,
	             // which the completeness check below relies on.
	             connection.setRequestProperty("Accept-Encoding", "identity");
	             // Both the connect wait and each read wait up to 3000 ms; a timeout throws
	             // IOException, and the result is then null.
	             connection.setConnectTimeout(3000);
		         connection.setReadTimeout(3000);
	             try {
	                 connection.connect();
	                 // Is -1 when the server sends no length.
	                 final int MAX = connection.getContentLength();
	                 inputStream = connection.getInputStream();
	                 outputStream = new ByteArrayOutputStream();
	                 byte[] buf = new byte[1024];
	                 int processBarNum = 0;
	                 // Cancellation is checked once per chunk of up to 1024 bytes. A partial body
	                 // then fails the length check unless the length is unknown.
	                 while (!isCancelled()) {
	                     int len = inputStream.read(buf);
	                     if (len == -1) {
	                         break;
	                     }
	                  // 写入到内存缓冲区
	                     outputStream.write(buf, 0, len);
	                     processBarNum = processBarNum + len;
	                  // 表示下载进度
	                     publishProgress(processBarNum);
	                 }
	             	 BitmapFactory.Options options = new BitmapFactory.Options();
	             	 options.inJustDecodeBounds = true;
	             	 // Bounds are decoded only for a complete body: either the length is unknown
	             	 // or every announced byte has arrived.
	             	 if (MAX == -1 || outputStream.size() == MAX) { 
		     			BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size(), options);
		     		 }
		     		 // For example, a 3000 by 2000 image gives ceil(2000/720)=3 and
		     		 // ceil(3000/1280)=3, so the scale is 3. A 1000 by 600 image gives 1 and 1, so
		     		 // the scale stays 1.
		     		 int percent_h = (int) Math.ceil((double)options.outHeight/screen_height);
		     		 int percent_w = (int) Math.ceil((double)options.outWidth/screen_width);
		     		 int scale = 1;
		     		 if (percent_h > 1 || percent_w > 1) {
		     			 scale = (percent_h > percent_w)? percent_h : percent_w;
		     		 }
		     		 options = new BitmapFactory.Options();
		     		 // The decoder rounds a sample size that is not a power of two down to one, so
		     		 // 3 acts as 2.
		     		 options.inSampleSize = scale;
		     		 
		     		 options.inJustDecodeBounds = false ;
		     		 options.inInputShareable = true ;
		     		 options.inPurgeable = true ;
		     		 System.gc() ;
		     		 // The same completeness guard applies; otherwise bitmap stays null.
		     		 if (MAX == -1 || outputStream.size() == MAX) 
				     bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size(), options);
	             } catch (IOException e) {
	                 e.printStackTrace();
	             } finally {
	                 if (inputStream != null) {
	                     inputStream.close();
	                 }
	             }
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
	         return bitmap;
	     }
	     @Override
	     protected void onProgressUpdate(Integer... values) {
	         super.onProgressUpdate(values);
	     }
	     @Override
	     protected void onCancelled(Bitmap result) {
	         super.onCancelled(result);
	     }
	     @Override
	     protected void onPostExecute(Bitmap result) {
	    	// loadView must not be null. A failed download is only logged and the listener is not
	    	// called. A cancelled task never reaches this method.
	    	if (loadView.loadLisneter != null) {
	    		if (result == null) {
					Log.e("~ImageDownloader~", "loadComplete(Fail)");
				 }else {
					 loadView.loadLisneter.loadComplete(result);
				}
	    	}
	     	super.onPostExecute(result);
	     }

}
