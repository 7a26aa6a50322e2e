// Part of the stand-in for the app's HTTP backend (MihuaerConfig.APIHost): reads multipart/form-data bodies,
// as AQuery sends them for Resource/uploadData (a text part json_data and a file part source).
package com.renrono.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Multipart {

	public static final class Part {
		public final String name;
		public final String fileName; // null for a plain field
		public final String contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Multipart() {
	}

	/** The boundary named by a Content-Type header, or null if it is not multipart. */
	public static String boundary(String contentType) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/"))
			return null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9);
				if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\""))
					b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		return null;
	}

	/** Splits the body into its parts, keyed by part name (a later part of the same name wins). */
	public static Map<String, Part> parse(byte[] body, String boundary) {
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			pos += delim.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				break; // closing delimiter
			pos = skipLineEnd(body, pos);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headEnd < 0)
				break;
			String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
			if (next < 0)
				break;
			byte[] data = new byte[next - dataStart];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = null, fileName = null, type = null;
			for (String line : head.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if (key.equals("content-disposition")) {
					name = attribute(value, "name");
					fileName = attribute(value, "filename");
				} else if (key.equals("content-type")) {
					type = value;
				}
			}
			if (name != null)
				parts.put(name, new Part(name, fileName, type, data));
			pos = next + 2; // at the next "--boundary"
		}
		return parts;
	}

	private static String attribute(String header, String attr) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.startsWith(attr + "=")) {
				String v = p.substring(attr.length() + 1);
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int pos) {
		if (pos < b.length && b[pos] == '\r')
			pos++;
		if (pos < b.length && b[pos] == '\n')
			pos++;
		return pos;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
