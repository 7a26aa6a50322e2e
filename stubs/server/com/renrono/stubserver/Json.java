// Part of the stand-in for the app's HTTP backend (MihuaerConfig.APIHost): a small JSON writer and reader.
// Objects are LinkedHashMap<String,Object>, arrays List<Object>, numbers Long or Double, plus String, Boolean, null.
package com.renrono.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private Json() {
	}

	/** Builds an object from key/value pairs: obj("a", 1, "b", "x"). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Parses JSON text; throws IllegalArgumentException on malformed input. */
	public static Object parse(String text) {
		Reader r = new Reader(text);
		Object v = r.value();
		r.skipSpace();
		if (r.pos != text.length())
			throw r.error("trailing text");
		return v;
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s;
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}

		void skipSpace() {
			// Character.isWhitespace also skips characters such as form feed and vertical tab,
			// which standard JSON does not count as whitespace.
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		char next() {
			skipSpace();
			if (pos >= s.length())
				throw error("unexpected end");
			return s.charAt(pos);
		}

		void expect(char c) {
			if (next() != c)
				throw error("expected '" + c + "'");
			pos++;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				pos++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (next() == '}') {
					pos++;
					return m;
				}
				while (true) {
					if (next() != '"')
						throw error("expected a key");
					String key = string();
					expect(':');
					m.put(key, value());
					if (next() == ',') {
						pos++;
						continue;
					}
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				pos++;
				List<Object> l = new ArrayList<Object>();
				if (next() == ']') {
					pos++;
					return l;
				}
				while (true) {
					l.add(value());
					if (next() == ',') {
						pos++;
						continue;
					}
					expect(']');
					return l;
				}
			}
			if (c == '"')
				return string();
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			// The scan takes any run of these characters, so forms that standard JSON rejects,
			// such as +1, 01 or 1., still parse as numbers.
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
				pos++;
			String num = s.substring(start, pos);
			if (num.isEmpty())
				throw error("unexpected character");
			try {
				if (num.matches("-?\\d+") && num.length() < 19)
					return Long.valueOf(num);
				return Double.valueOf(num);
			} catch (NumberFormatException e) {
				throw error("bad number");
			}
		}

		String string() {
			pos++; // opening quote
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length())
					throw error("unterminated string");
				char c = s.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length())
					throw error("unterminated string");
				char e = s.charAt(pos++);
				// Any escape letter other than n, r, t, b, f and u is copied as itself, so \x
				// reads as x, where standard JSON rejects it.
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > s.length())
						throw error("bad escape");
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
		}
	}
}
