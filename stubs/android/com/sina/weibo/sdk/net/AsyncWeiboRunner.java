// Stand-in for the Sina Weibo SDK's AsyncWeiboRunner (not served by any registry). It really
// sends the request to the url it is given, on a thread of its own, with HttpURLConnection: GET
// puts the parameters in the query, POST sends them form-encoded (multipart/form-data when a
// picture is among them). The answer comes on the main thread, as the SDK gives it: onComplete
// with the body of a 2xx reply, onWeiboException for any other status or a network failure.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class AsyncWeiboRunner {

	private static final int TIMEOUT_MS = 20000;

	public AsyncWeiboRunner(Context context) {
	}

	public void requestAsync(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				WeiboException error = null;
				try {
					body = request(url, params, httpMethod);
				} catch (WeiboException e) {
					error = e;
				}
				final String answer = body;
				final WeiboException failure = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (failure != null) {
							listener.onWeiboException(failure);
						}
						else {
							listener.onComplete(answer);
						}
					}
				});
			}
		}, "AsyncWeiboRunner").start();
	}

	private static String request(String url, WeiboParameters params, String httpMethod) {
		String method = httpMethod == null ? "GET" : httpMethod.toUpperCase();
		boolean post = "POST".equals(method);
		HttpURLConnection conn = null;
		try {
			String target = url;
			if (!post && params != null) {
				String query = params.encodeUrl();
				if (!query.isEmpty()) {
					target = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
				}
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			if (post) {
				byte[] body;
				if (params != null && params.hasBitmap()) {
					String boundary = UUID.randomUUID().toString().replace("-", "");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = params.encodeMultipart(boundary);
				}
				else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = (params == null ? "" : params.encodeUrl()).getBytes("UTF-8");
				}
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : read(in, charsetOf(conn.getContentType()));
			if (status < 200 || status >= 300) {
				throw new WeiboException("HTTP " + status + ": " + text);
			}
			return text;
		} catch (IOException e) {
			throw new WeiboException(String.valueOf(e.getMessage()), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
