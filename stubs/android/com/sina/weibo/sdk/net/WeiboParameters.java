// Stand-in for the Sina Weibo SDK's WeiboParameters (not served by any registry): the named
// values of a Weibo API request, text or a picture (sent as PNG), in the order they were put.
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

	private final String mAppKey;
	private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

	public WeiboParameters(String appKey) {
		mAppKey = appKey;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	public void put(String key, Bitmap value) {
		mParams.put(key, value);
	}

	boolean hasBitmap() {
		for (Object value : mParams.values()) {
			if (value instanceof Bitmap) {
				return true;
			}
		}
		return false;
	}

	/** The text values as application/x-www-form-urlencoded (UTF-8). */
	String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : mParams.entrySet()) {
				if (!(e.getValue() instanceof String)) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
		return sb.toString();
	}

	/** All values as multipart/form-data with the given boundary; pictures go as PNG files. */
	byte[] encodeMultipart(String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> e : mParams.entrySet()) {
			Object value = e.getValue();
			if (value == null) {
				continue;
			}
			out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
			if (value instanceof Bitmap) {
				out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + e.getKey() + ".png\"\r\n"
						+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
				((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			else {
				out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				out.write(((String) value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
