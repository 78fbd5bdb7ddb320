// Stand-in for the app's web services: the small JSON reader/writer of the stand-in server (maps, lists, strings, numbers).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses JSON into LinkedHashMap / ArrayList / String / Double / Boolean / null, and writes those back. */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {this.s = s;}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.i != text.length()) throw j.error("trailing text");
		return v;
	}

	private RuntimeException error(String what) {return new IllegalArgumentException("JSON " + what + " at " + i);}

	private void ws() {while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;}

	private Object value() {
		ws();
		if (i >= s.length()) throw error("end");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++; ws();
			if (s.charAt(i) == '}') {i++; return m;}
			while (true) {
				ws();
				String k = string();
				ws();
				if (s.charAt(i++) != ':') throw error("':' expected");
				m.put(k, value());
				ws();
				c = s.charAt(i++);
				if (c == '}') return m;
				if (c != ',') throw error("',' expected");
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++; ws();
			if (s.charAt(i) == ']') {i++; return l;}
			while (true) {
				l.add(value());
				ws();
				c = s.charAt(i++);
				if (c == ']') return l;
				if (c != ',') throw error("',' expected");
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) {i += 4; return Boolean.TRUE;}
		if (s.startsWith("false", i)) {i += 5; return Boolean.FALSE;}
		if (s.startsWith("null", i)) {i += 4; return null;}
		// Any run of sign, digit, dot and exponent characters goes to Double.valueOf, so a leading
		// '+' such as +5 is read here although JSON does not allow it.
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		if (st == i) throw error("value expected");
		return Double.valueOf(s.substring(st, i));
	}

	private String string() {
		if (s.charAt(i++) != '"') throw error("'\"' expected");
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') {b.append(c); continue;}
			c = s.charAt(i++);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
			default: b.append(c);
			}
		}
	}

	/** Writes a value; whole-number doubles are written without a fraction. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && Math.abs((Double) v) < 1e15) {
			b.append(((Double) v).longValue());
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Builds a map from key, value pairs: obj("status", "OK", "id", 3). */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}
}
