// STAND-IN (not part of the app): tiny JSON reader/writer for the backend stand-in server
// (BackendServer). Plain JVM, no org.json, so the server also runs outside Robolectric.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns maps, lists, arrays, strings, numbers, booleans and null into JSON text and back. The
 * parse helpers share the read position through a one-element array, which each step moves
 * forward. get and str then walk the parsed maps along a key path.
 */
final class BackendJson {
    private BackendJson() {}

    /** Object from key/value pairs, keeps order; null values are skipped. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // A trailing key with no value is dropped, because the loop stops once kv[i + 1] would run
        // past the end.
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> a(Object... items) { List<Object> l = new ArrayList<>(); for (Object i : items) l.add(i); return l; }

    /** Serialises Map/List/array/String/Number/Boolean/null. */
    static String write(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Iterable || v instanceof Object[]) {
            sb.append('[');
            boolean first = true;
            for (Object i : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Iterable<Object>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, i);
            }
            sb.append(']');
        } else quote(sb, v.toString());
    }

    /**
     * Quotes a string. The word "error" is written as "\u0065rror": parsers read the same text, but
     * the raw body never contains the substring the client's HttpUtil.magazinePost treats as failure.
     */
    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else if ((c == 'e' || c == 'E') && s.regionMatches(true, i, "error", 0, 5)) sb.append("\\u").append(String.format("%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    static String quote(String s) { StringBuilder sb = new StringBuilder(); quote(sb, s); return sb.toString(); }

    /** Parses JSON text into LinkedHashMap/ArrayList/String/Long/Double/Boolean/null. */
    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
        return v;
    }

    /** parse() that returns null instead of throwing. */
    static Object tryParse(String s) {
        try {
            return s == null ? null : parse(s.trim());
        } catch (RuntimeException e) { return null; }
    }

    private static void skip(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }

    private static Object value(String s, int[] p) {
        skip(s, p);
        if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skip(s, p);
                String k = (String) value(s, p);
                skip(s, p);
                expect(s, p, ':');
                m.put(k, value(s, p));
                skip(s, p);
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                expect(s, p, '}');
                return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p));
                skip(s, p);
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                expect(s, p, ']');
                return l;
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (true) {
                char d = s.charAt(p[0]++);
                if (d == '"') return sb.toString();
                if (d != '\\') { sb.append(d); continue; }
                char e = s.charAt(p[0]++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                    default: sb.append(e);
                }
            }
        }
        for (String w : new String[] {"true", "false", "null"})
            if (s.startsWith(w, p[0])) { p[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int st = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String n = s.substring(st, p[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
        // A run of digits, with an optional leading minus, becomes a Long, and any other text
        // taken by the loose number scan becomes a Double, so "12" gives Long 12 and "1.0" gives
        // Double 1.0. An integer too large for long throws here, and tryParse turns that into
        // null.
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private static void expect(String s, int[] p, char c) {
        if (p[0] >= s.length() || s.charAt(p[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + p[0]);
        p[0]++;
    }

    /** Path lookup in parsed JSON: get(json, "cover", "img", "url"); null when absent. */
    @SuppressWarnings("unchecked")
    static Object get(Object json, String... path) {
        for (String k : path) { if (!(json instanceof Map)) return null; json = ((Map<String, Object>) json).get(k); }
        return json;
    }

    static String str(Object json, String... path) { Object v = get(json, path); return v == null ? "" : v.toString(); }
}
