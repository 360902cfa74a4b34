/*
 * The signed-in session: uid, email, the identity-toolkit id token with its expiry and the refresh
 * token, plus the cached user document me (name, whatsapp, city, photo, ...). All of it is kept
 * as one JSON string in Store under "auth1n"; load restores it at start and save writes it back.
 * signIn calls the sign-up or sign-in-with-password endpoint and starts a fresh session; token()
 * refreshes the id token through securetoken a minute before it expires. The write helpers send
 * Firestore REST requests with that token, and arErr turns any failure into an Arabic message.
 */
package com.obvirel.haysh.n;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Session and authorised Firestore writes. */
public class Auth {
    static final String ADMIN = "ADMIN_UID_PLACEHOLDER";
    static String uid = "", email = "", idToken = "", refresh = "";
    /** When the id token stops being accepted, in ms. */
    static long exp;
    static JSONObject me = new JSONObject();

    static void load() {
        try {
            JSONObject o = new JSONObject(Store.get("auth1n", "{}"));
            uid = o.optString("uid", ""); email = o.optString("email", "");
            idToken = o.optString("idToken", ""); refresh = o.optString("refresh", "");
            exp = o.optLong("exp");
            JSONObject m = o.optJSONObject("me");
            me = m != null ? m : new JSONObject();
        } catch (Exception e) { logout(); }
    }

    static synchronized void save() {
        try {
            Store.put("auth1n", new JSONObject().put("uid", uid).put("email", email).put("idToken", idToken)
                    .put("refresh", refresh).put("exp", exp).put("me", me).toString());
        } catch (JSONException ignored) {}
    }

    static void logout() {
        uid = ""; email = ""; idToken = ""; refresh = ""; exp = 0; me = new JSONObject();
        Store.del("auth1n");
    }

    static boolean in() { return uid.length() > 0; }
    static String uid() { return uid; }
    static String name() { return me.optString("name", ""); }
    static String wa() { return me.optString("whatsapp", ""); }
    static String city() { return me.optString("city", ""); }
    static boolean isAdm() { return in() && uid.equals(ADMIN); }

    /** Registers (register) or signs in; on success the new session replaces the old one. */
    static void signIn(String mail, String pass, boolean register) throws Fs.Err {
        String url = "https://identitytoolkit.googleapis.com/v1/accounts:"
                + (register ? "signUp" : "signInWithPassword") + "?key=" + Fs.KEY;
        try {
            String body = new JSONObject().put("email", mail).put("password", pass)
                    .put("returnSecureToken", true).toString();
            JSONObject r = (JSONObject) Fs.http("POST", url, body, null);
            String id = r.optString("localId", "");
            if (id.length() == 0) throw new Fs.Err("JSON", 0);
            uid = id; email = r.optString("email", mail);
            idToken = r.optString("idToken", ""); refresh = r.optString("refreshToken", "");
            exp = System.currentTimeMillis() + r.optLong("expiresIn", 3600) * 1000;
            me = new JSONObject().put("email", email);
            Store.put("lastEmail", mail);
            save();
        } catch (JSONException e) { throw new Fs.Err("JSON", 0); }
    }

    /** The id token, refreshed first when it expires within a minute; null when signed out. */
    static synchronized String token() throws Fs.Err {
        if (!in()) return null;
        if (System.currentTimeMillis() < exp - 60_000) return idToken;
        try {
            String body = new JSONObject().put("grant_type", "refresh_token").put("refresh_token", refresh).toString();
            JSONObject r = (JSONObject) Fs.http("POST", "https://securetoken.googleapis.com/v1/token?key=" + Fs.KEY, body, null);
            idToken = r.optString("id_token", idToken);
            refresh = r.optString("refresh_token", refresh);
            exp = System.currentTimeMillis() + r.optLong("expires_in", 3600) * 1000;
            save();
            return idToken;
        } catch (JSONException e) { throw new Fs.Err("JSON", 0); }
    }

    /** A request with the user's token; url is a full Firestore URL. */
    static Object authed(String url, String method, String body) throws Fs.Err {
        return Fs.http(method, url, body, token());
    }

    static JSONObject getAuthed(String path) throws Fs.Err {
        Object r = authed(Fs.DOCS + "/" + path, "GET", null);
        if (!(r instanceof JSONObject)) throw new Fs.Err("JSON", 0);
        return (JSONObject) r;
    }

    /** Writes the whole document (created when missing): fields not in m are removed. */
    static void patch(String path, Map<String, Object> m) throws Fs.Err {
        authed(Fs.DOCS + "/" + path, "PATCH", Fs.toDoc(m).toString());
    }

    /** Writes only the masked fields; a masked field missing from m is removed. */
    static void patchMasked(String path, Map<String, Object> m, List<String> mask) throws Fs.Err {
        StringBuilder q = new StringBuilder();
        for (String f : mask) q.append(q.length() == 0 ? "?" : "&").append("updateMask.fieldPaths=").append(Fs.enc(f));
        authed(Fs.DOCS + "/" + path + q, "PATCH", Fs.toDoc(m).toString());
    }

    /** Adds a document with a new id to the collection and returns that id. */
    static String create(String collection, Map<String, Object> m) throws Fs.Err {
        Object r = authed(Fs.DOCS + "/" + collection, "POST", Fs.toDoc(m).toString());
        String n = r instanceof JSONObject ? ((JSONObject) r).optString("name", "") : "";
        if (n.length() == 0) throw new Fs.Err("JSON", 0);
        return n.substring(n.lastIndexOf('/') + 1);
    }

    static void delete(String path) throws Fs.Err {
        authed(Fs.DOCS + "/" + path, "DELETE", null);
    }

    /** The Arabic message for a failure, from the service's error word or the HTTP code. */
    static String arErr(Exception e) {
        if (!(e instanceof Fs.Err)) return e instanceof java.io.IOException ? "تعذّر الاتصال، تحقق من الإنترنت وحاول مجدداً" : "حدث خطأ، حاول مجدداً";
        Fs.Err f = (Fs.Err) e;
        String m = f.getMessage() == null ? "" : f.getMessage();
        if (m.startsWith("EMAIL_EXISTS")) return "هذا البريد مسجّل مسبقاً، سجّل الدخول";
        if (m.startsWith("INVALID_PASSWORD")) return "كلمة المرور غير صحيحة";
        if (m.startsWith("INVALID_LOGIN_CREDENTIALS")) return "البريد أو كلمة المرور غير صحيحة";
        if (m.startsWith("EMAIL_NOT_FOUND")) return "لا يوجد حساب بهذا البريد";
        if (m.startsWith("WEAK_PASSWORD")) return "كلمة المرور ضعيفة، 6 أحرف على الأقل";
        if (m.startsWith("INVALID_EMAIL") || m.startsWith("MISSING_EMAIL")) return "البريد الإلكتروني غير صحيح";
        if (m.startsWith("MISSING_PASSWORD")) return "اكتب كلمة المرور";
        if (m.startsWith("TOO_MANY_ATTEMPTS")) return "محاولات كثيرة، انتظر قليلاً وحاول مجدداً";
        if (m.startsWith("USER_DISABLED")) return "هذا الحساب موقوف";
        if (m.startsWith("TOKEN_EXPIRED") || m.startsWith("INVALID_REFRESH_TOKEN") || m.startsWith("USER_NOT_FOUND") || f.code == 401)
            return "انتهت الجلسة، سجّل الدخول من جديد";
        if (f.code == 403) return "غير مسموح لك بهذه العملية";
        if (f.code == 404) return "غير موجود، ربما حُذف";
        if (f.code == 429 || f.code >= 500) return "الخادم مشغول، حاول بعد قليل";
        if (f.code == 0 && !m.equals("JSON")) return "تعذّر الاتصال، تحقق من الإنترنت وحاول مجدداً";
        return "حدث خطأ، حاول مجدداً";
    }
}
