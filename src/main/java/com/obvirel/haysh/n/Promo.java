/*
 * Keeps promo and branding settings in the static map cfg. On its first call, load fills cfg from
 * the stored copy; later it refreshes from the settings/promo document at most every six hours. A
 * refresh keeps only listed keys with the expected types and saves them back. The getters read cfg
 * on every call and fall back to built-in text, plans and colours when a key is missing, blank or
 * malformed, so they work before any fetch has succeeded or when none ever does.
 */
package com.obvirel.haysh.n;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remote promo/branding settings from the settings/promo doc, restricted to an allow-list of fields; built-in defaults otherwise. */
public class Promo {
    static final String DEF_TITLE =
            "أعلن معنا هنا بشكل مميز ليبقى إعلانك أعلى الشاشة لمدة 3 أيام";
    static final String DEF_SUB = "اضغط للمراسلة مع الإدارة وطلب مكان مميز";

    /**
     * cfg is always replaced as a whole, never edited in place.
     */
    static Map<String, Object> cfg = new HashMap<>();
    /**
     * Makes sure the stored copy is read only once per process; later calls go straight to the
     * cooldown check.
     */
    static boolean loaded;

    /** Fetch promo settings (persistent cache + 6-hour cooldown). */
    static void load() {
        try {
            if (!loaded) {
                String c = Store.get("promo1", null);
                if (c != null) try { cfg = toMap(new JSONObject(c)); } catch (Exception ignored) {}
                loaded = true;
            }
            // Cooldown of 6 h (21,600,000 ms) since promoAt; promoAt defaults to 0, so the first
            // call with nothing stored always fetches.
            if (System.currentTimeMillis() - Store.getL("promoAt", 0) < 6L * 60 * 60 * 1000) return;
            Map<String, Object> o = Fs.fromDoc(Fs.getDoc("settings/promo"));
            JSONObject keep = new JSONObject(); // allow-listed keys and types only
            String[] sk = {"title", "sub", "c1", "c2", "c3", "tc", "sc", "img",
                    "ptitle", "pnote", "wtpl", "wtplAll"};
            // Non-string values for these keys are dropped, so the getters see either a String or
            // nothing.
            for (String k : sk) if (o.get(k) instanceof String) keep.put(k, o.get(k));
            if (o.get("welcome") instanceof List) {
                JSONArray wa = new JSONArray();
                for (Object m : (List<?>) o.get("welcome"))
                    if (m instanceof String && wa.length() < 120) wa.put(m);
                keep.put("welcome", wa);
            }
            if (o.get("won") instanceof Boolean) keep.put("won", o.get("won"));
            if (o.get("plans") instanceof List) {
                JSONArray pl = new JSONArray();
                for (Object p : (List<?>) o.get("plans"))
                    if (p instanceof String && pl.length() < 10) pl.put(p);
                keep.put("plans", pl);
            }
            if (o.get("on") instanceof Boolean) keep.put("on", o.get("on"));
            // After toMap, welcome and plans are JSONArray objects, which is why welcome and plans
            // test for JSONArray rather than List.
            cfg = toMap(keep);
            // The cache and its timestamp are written only after a successful fetch; other errors
            // reach the last catch and leave both unchanged, so the next call tries again.
            Store.put("promo1", keep.toString());
            Store.putL("promoAt", System.currentTimeMillis());
        } catch (Fs.Err e) {
            if (e.code == 404 || e.code == 403) { // doc missing or not readable: fall back to the built-in style
                cfg = new HashMap<>(); Store.del("promo1");
                // Stamping promoAt here also stops refetching a missing or forbidden document for
                // the next 6 hours.
                Store.putL("promoAt", System.currentTimeMillis());
            }
        } catch (Exception ignored) { }
    }

    /**
     * Shallow copy: nested arrays stay as JSONArray values.
     */
    static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> m = new HashMap<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) { String k = it.next(); m.put(k, o.opt(k)); }
        return m;
    }

    /**
     * A missing or non-Boolean "on" counts as enabled; only an explicit false turns the promo off.
     */
    static boolean on() { Object o = cfg.get("on"); return !(o instanceof Boolean) || (Boolean) o; }

    /** Trimmed config string capped at max characters, or def when missing or blank. */
    static String str(String k, String def, int max) {
        Object o = cfg.get(k);
        if (o instanceof String && ((String) o).trim().length() > 0) {
            String s = ((String) o).trim();
            return s.length() > max ? s.substring(0, max) : s;
        }
        return def;
    }
    static String title() { return str("title", DEF_TITLE, 120); }
    static String img() {
        Object o = cfg.get("img");
        String s = o instanceof String ? ((String) o).trim() : "";
        return s.startsWith("https://") && s.length() < 500 ? s : "";
    } // only https URLs shorter than 500 characters

    /** Plans (from remote config): list of [days, price]; empty/invalid → the built-in 4 plans. */
    static List<String[]> plans() {
        List<String[]> out = new ArrayList<>();
        Object o = cfg.get("plans");
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "");
                int k = s.indexOf('|');
                // An entry needs a '|' that is neither the first nor the last character: "7
                // days|$4" gives ["7 days","$4"], while "|$4" and "7 days|" are skipped.
                if (k > 0 && k < s.length() - 1) {
                    String days = s.substring(0, k).trim();
                    String price = s.substring(k + 1).trim();
                    out.add(new String[]{days, price});
                }
            }
        }
        // Falls back only when no entry was valid; a single valid entry replaces all four
        // defaults.
        if (out.isEmpty())
            for (String s : DEF_PLANS) {
                int k = s.indexOf('|');
                out.add(new String[]{s.substring(0, k), s.substring(k + 1)});
            }
        return out;
    }
    /**
     * Each default holds exactly one '|', so indexOf in plans never returns -1 for them.
     */
    static final String[] DEF_PLANS = {"3 أيام|$2", "7 أيام|$4", "14 يوماً|$7", "30 يوماً|$12"};
    static String ptitle() { return str("ptitle", "أسعار الإعلان المميز", 80); }
    static String pnote() { return str("pnote", "يبقى إعلانك في أعلى الشاشة الرئيسية طوال مدة الخطة. اختر خطة ثم اضغط «تواصل» لمراسلة الإدارة.", 300); }
    static String welcome(String pname) {
        // First entry whose part before | matches the city name exactly
        Object w = cfg.get("won");
        // Only an explicit false turns the welcome off; a missing "won" leaves it on.
        if (w instanceof Boolean && !((Boolean) w)) return ""; // welcome message disabled
        if (pname == null || pname.length() == 0) return str("wtplAll", "مرحباً فيك في سوق الريف 👋", 200); // template when no city is chosen
        Object o = cfg.get("welcome");
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "");
                int k = s.indexOf('|');
                // Only the part before '|' is trimmed, and pname is compared exactly as given; the
                // first match wins, and its message is cut to 300 characters.
                if (k > 0 && s.substring(0, k).trim().equals(pname) && k < s.length() - 1) {
                    String msg = s.substring(k + 1).trim();
                    return msg.length() > 300 ? msg.substring(0, 300) : msg;
                }
            }
        }
        // Every "{city}" is replaced: a template "Hi {city}" with pname "X" gives "Hi X".
        return str("wtpl", "مرحباً فيك في سوق {city}", 200).replace("{city}", pname);
    }
    static String sub() { return str("sub", DEF_SUB, 80); }
    // Gradient and text colors: valid color string or default
    static int col(String k, int def) {
        Object o = cfg.get(k);
        // ORing with 0xFF000000 forces full opacity, so "#80FF0000" comes out as opaque red; a
        // parse error falls through to def.
        if (o instanceof String) try { return Color.parseColor(((String) o).trim()) | 0xFF000000; } catch (Exception ignored) {}
        return def;
    }
    /**
     * The three gradient stops, in the order c1, c2, c3.
     */
    static int[] colors() { return new int[]{col("c1", 0xFF5B21B6), col("c2", 0xFF7C3AED), col("c3", 0xFFA855F7)}; }
    static int text() { return col("tc", 0xFFFFFFFF); }
    static int subText() { return col("sc", 0xFFE9D5FF); }
}
