/*
 * Firestore REST v1 client over HttpURLConnection. http sends one request and returns the parsed
 * JSON reply (an object, or an array for runQuery); in demo mode Demo.http answers instead. A
 * reply of 400 or above becomes Err with the HTTP code and the service's error message, and a
 * failed connection becomes Err with code 0. toDoc/fromDoc convert between plain maps and the
 * typed "fields" of a document: Long/Integer as integerValue, Double as doubleValue unless whole
 * (then integerValue), Dbl always doubleValue, Ts a timestampValue, List an arrayValue and Map a
 * mapValue. fromDoc reads timestamps back as epoch milliseconds and adds the document id as "id".
 * url() points every https host at the haysh.backend property when it is set.
 */
package com.obvirel.haysh.n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Firestore REST helpers. */
public class Fs {
    static final String PROJECT = "YOUR_PROJECT_ID";
    static final String KEY = "YOUR_API_KEY";
    static final String DOCS = "https://firestore.googleapis.com/v1/projects/" + PROJECT + "/databases/(default)/documents";

    /** A failed request: code is the HTTP status, or 0 when no answer came (network, parse). */
    static class Err extends Exception {
        final int code;
        Err(String msg, int code) { super(msg); this.code = code; }
    }

    /** Written as a timestampValue. */
    static class Ts {
        final long ms;
        Ts(long ms) { this.ms = ms; }
    }

    /** Written as a doubleValue even when the number is whole. */
    static class Dbl {
        final double v;
        Dbl(double v) { this.v = v; }
    }

    /**
     * With -Dhaysh.backend=http://127.0.0.1:PORT, "https://host/rest" becomes
     * "http://127.0.0.1:PORT/rest"; unset, the URL is returned unchanged.
     */
    static String url(String u) {
        String b = System.getProperty("haysh.backend");
        if (b == null || b.length() == 0 || !u.startsWith("https://")) return u;
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        int p = u.indexOf('/', 8);
        return b + (p < 0 ? "" : u.substring(p));
    }

    /** One request; body null sends none, token null sends no Authorization header. */
    static Object http(String method, String url, String body, String token) throws Err {
        if (Demo.ON) return Demo.http(method, url, body);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url(url)).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            // HttpURLConnection has no PATCH; Google APIs take it as an override header on POST.
            if (method.equals("PATCH")) { c.setRequestMethod("POST"); c.setRequestProperty("X-HTTP-Method-Override", "PATCH"); }
            else c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8")); os.close();
            }
            int code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String t = is == null ? "" : readAll(is);
            if (code >= 400) {
                // Google's error body: {"error":{"code":400,"message":"EMAIL_EXISTS","status":...}}.
                // The auth services put an error word in message ("WEAK_PASSWORD : ..."); Firestore
                // puts prose there and the word in status ("PERMISSION_DENIED").
                String msg = String.valueOf(code);
                try {
                    JSONObject er = new JSONObject(t).getJSONObject("error");
                    String m = er.optString("message", ""), st = er.optString("status", "");
                    msg = m.matches("[A-Z_]+( :.*)?") ? m : st.length() > 0 ? st : m.length() > 0 ? m : msg;
                } catch (Exception ignored) {}
                throw new Err(msg, code);
            }
            t = t.trim();
            if (t.length() == 0) return new JSONObject();
            return t.startsWith("[") ? new JSONArray(t) : new JSONObject(t);
        } catch (IOException e) {
            throw new Err(String.valueOf(e.getMessage()), 0);
        } catch (JSONException e) {
            throw new Err("JSON", 0);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Reads one document without signing in (public collections). */
    static JSONObject getDoc(String path) throws Err {
        Object r = http("GET", DOCS + "/" + path + "?key=" + KEY, null, null);
        if (!(r instanceof JSONObject)) throw new Err("JSON", 0);
        return (JSONObject) r;
    }

    /** Runs a structuredQuery over the root collections; authed sends the user's token. */
    static JSONArray runQuery(JSONObject query, boolean authed) throws Err {
        String body;
        try { body = new JSONObject().put("structuredQuery", query).toString(); } catch (JSONException e) { throw new Err("JSON", 0); }
        Object r = authed ? Auth.authed(DOCS + ":runQuery", "POST", body)
                : http("POST", DOCS + ":runQuery?key=" + KEY, body, null);
        if (!(r instanceof JSONArray)) throw new Err("JSON", 0);
        return (JSONArray) r;
    }

    // ---- typed values ----
    static JSONObject toDoc(Map<String, Object> m) throws Err {
        try { return new JSONObject().put("fields", fields(m)); } catch (JSONException e) { throw new Err("JSON", 0); }
    }

    static JSONObject fields(Map<String, Object> m) throws JSONException {
        JSONObject f = new JSONObject();
        for (Map.Entry<String, Object> e : m.entrySet()) f.put(e.getKey(), val(e.getValue()));
        return f;
    }

    @SuppressWarnings("unchecked")
    static JSONObject val(Object o) throws JSONException {
        JSONObject v = new JSONObject();
        if (o == null) v.put("nullValue", JSONObject.NULL);
        else if (o instanceof String) v.put("stringValue", o);
        else if (o instanceof Boolean) v.put("booleanValue", o);
        else if (o instanceof Ts) v.put("timestampValue", iso(((Ts) o).ms));
        else if (o instanceof Dbl) v.put("doubleValue", ((Dbl) o).v);
        else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Whole numbers go as integers, as Account.doc stores whole prices.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9e15) v.put("integerValue", String.valueOf((long) d));
            else v.put("doubleValue", d);
        }
        else if (o instanceof Number) v.put("integerValue", String.valueOf(((Number) o).longValue()));
        else if (o instanceof Map) v.put("mapValue", new JSONObject().put("fields", fields((Map<String, Object>) o)));
        else if (o instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) o) a.put(val(x));
            v.put("arrayValue", new JSONObject().put("values", a));
        }
        else v.put("stringValue", String.valueOf(o));
        return v;
    }

    /** The document's fields as plain values, plus "id": the last segment of its name. */
    static Map<String, Object> fromDoc(JSONObject d) {
        Map<String, Object> m = fromFields(d.optJSONObject("fields"));
        String n = d.optString("name", "");
        m.put("id", n.substring(n.lastIndexOf('/') + 1));
        return m;
    }

    static Map<String, Object> fromFields(JSONObject f) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (f == null) return m;
        Iterator<String> it = f.keys();
        while (it.hasNext()) { String k = it.next(); m.put(k, fromVal(f.optJSONObject(k))); }
        return m;
    }

    static Object fromVal(JSONObject v) {
        if (v == null) return null;
        if (v.has("stringValue")) return v.optString("stringValue");
        if (v.has("integerValue")) { try { return Long.parseLong(v.optString("integerValue")); } catch (Exception e) { return 0L; } }
        if (v.has("doubleValue")) return v.optDouble("doubleValue");
        if (v.has("booleanValue")) return v.optBoolean("booleanValue");
        if (v.has("timestampValue")) return ms(v.optString("timestampValue"));
        if (v.has("referenceValue")) return v.optString("referenceValue");
        if (v.has("mapValue")) { JSONObject mv = v.optJSONObject("mapValue"); return fromFields(mv == null ? null : mv.optJSONObject("fields")); }
        if (v.has("arrayValue")) {
            List<Object> l = new ArrayList<>();
            JSONObject av = v.optJSONObject("arrayValue");
            JSONArray a = av == null ? null : av.optJSONArray("values");
            if (a != null) for (int i = 0; i < a.length(); i++) l.add(fromVal(a.optJSONObject(i)));
            return l;
        }
        return null;
    }

    /** RFC 3339 in UTC with milliseconds, as Firestore accepts timestamps. */
    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Firestore answers with up to nine fraction digits and a Z, or no fraction at all. */
    static long ms(String t) {
        try {
            String s = t.endsWith("Z") ? t.substring(0, t.length() - 1) : t;
            String frac = "";
            int dot = s.indexOf('.');
            if (dot >= 0) { frac = s.substring(dot + 1); s = s.substring(0, dot); }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long r = f.parse(s).getTime();
            if (frac.length() > 0) r += Long.parseLong((frac + "00").substring(0, 3));
            return r;
        } catch (Exception e) { return 0; }
    }

    /** A String value, or "" when missing or of another type. */
    static String s(Map<String, Object> m, String k) {
        Object o = m == null ? null : m.get(k);
        return o instanceof String ? (String) o : "";
    }

    /** A numeric value, or 0 when missing or of another type. */
    static double n(Map<String, Object> m, String k) {
        Object o = m == null ? null : m.get(k);
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /** Encodes one path segment; spaces become %20 rather than +. */
    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
    }

    static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        try { while ((n = is.read(b)) > 0) bo.write(b, 0, n); } finally { is.close(); }
        return bo.toString("UTF-8");
    }
}
