/*
 * Answers HTTP-style requests with fixed replies shaped like Firestore REST documents and an
 * identity-toolkit sign-in response, built from a table of ad templates. http is the entry point.
 * It routes by URL and method: sign-in URLs get a fixed token reply, runQuery calls go to query,
 * writes get a fixed document name, and GETs look up the ad list or one settings document. ads
 * builds the ad list once and caches it in a static field, so every later lookup and query sees
 * the same objects and the same createdAt stamps.
 */
package com.obvirel.haysh.n;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Offline stand-in for the auth and Firestore REST calls, serving generated demo ads. */
public class Demo {
    /**
     * Every document name made here starts with this prefix, and http finds the path by cutting
     * the URL after "/documents/".
     */
    static final String P = "projects/YOUR_PROJECT_ID/databases/(default)/documents/";

    /**
     * Each row holds category, subcategory, title, price, currency, condition and a colour index
     * for svg. An empty price makes the generated ad have no price field at all.
     */
    static final String[][] TEMPLATES = {
            {"cars", "سيدان", "هيونداي النترا 2016 فل", "6500", "USD", "مستعمل - جيد", "3"},
            {"cars", "دفع رباعي", "كيا سبورتاج 2018 نظيفة", "11800", "USD", "مستعمل - ممتاز", "1"},
            {"phones", "آيفون", "آيفون 13 برو 128GB", "1150", "USD", "مستعمل - ممتاز", "0"},
            {"phones", "سامسونج", "سامسونج A54 جديد بالكرتونة", "320", "USD", "جديد", "2"},
            {"phones", "شاومي", "شاومي ريدمي نوت 12", "180", "USD", "مستعمل - جيد", "4"},
            {"appliances", "غسالات", "غسالة أتوماتيك LG 8 كغ", "240", "USD", "مستعمل - ممتاز", "1"},
            {"appliances", "ثلاجات", "براد سامسونج نوفروست", "410", "USD", "مستعمل - جيد", "5"},
            {"furniture", "غرف نوم", "غرفة نوم كاملة خشب زان", "950", "USD", "جديد", "2"},
            {"furniture", "صالونات", "صالون ركنة 7 مقاعد", "520", "USD", "مستعمل - ممتاز", "0"},
            {"realestate", "أراضي", "أرض زراعية 5 دونم مع بئر", "9000", "USD", "جديد", "3"},
            {"realestate", "شقق للإيجار", "شقة 3 غرف للإيجار طابق ثاني", "70", "USD", "جديد", "4"},
            {"motor", "دراجات نارية", "دراجة نارية 2019 مكتومة", "780", "USD", "مستعمل - جيد", "5"},
            {"solar", "ألواح", "لوح شمسي 550 واط جديد", "85", "USD", "جديد", "2"},
            {"solar", "بطاريات", "بطارية جل 200 أمبير", "190", "USD", "جديد", "1"},
            {"livestock", "أغنام", "20 رأس غنم عواس", "2400", "USD", "جديد", "0"},
            {"farm", "معدات زراعية", "جرار زراعي مع محراث", "7200", "USD", "مستعمل - جيد", "3"},
            {"birds", "حمام", "زوج حمام زاجل أصيل", "25", "USD", "جديد", "4"},
            {"electronics", "لابتوب", "لابتوب HP i5 رام 8", "290", "USD", "مستعمل - ممتاز", "1"},
            {"fashion", "رجالي", "جاكيت شتوي جلد", "45", "USD", "جديد", "5"},
            {"kids", "عربات وكراسي", "عربة أطفال مع كرسي سيارة", "60", "USD", "مستعمل - ممتاز", "2"},
            {"grocery", "مواد تموينية", "زيت زيتون بلدي 16 لتر", "95", "USD", "جديد", "0"},
            {"tools", "مولدات", "مولد كهرباء 5 كيلو بنزين", "430", "USD", "مستعمل - ممتاز", "3"},
            {"parts", "إطارات وجنطات", "4 كفرات 205/55 R16 جديدة", "210", "USD", "جديد", "4"},
            {"jobs", "مطلوب موظف", "مطلوب محاسب لمحل مواد غذائية", "", "USD", "جديد", "1"}
    };
    /**
     * ads indexes this array with (i*5+1) modulo its length, so an entry listed more than once
     * shows up on more ads.
     */
    static final String[] CITIES = {"حيش", "حيش", "معرة النعمان", "كفرنبل", "خان شيخون", "حيش"};
    /**
     * ads picks the seller index as (i*7+3) modulo this length and reuses that index in the
     * seller's uid and WhatsApp number.
     */
    static final String[] SELL = {"أبو محمد", "أم خالد", "متجر الأمل", "أبو سامر", "ورشة النور", "أبو يوسف"};
    static final String[] COL = {"#6366f1", "#f59e0b", "#16a34a", "#dc2626", "#0891b2", "#db2777"};

    static boolean ON = false;
    static boolean NEWD = true;
    static List<JSONObject> ads;

    /**
     * Builds a 100x100 SVG: a gradient square in colour c mod 6 plus one white shape chosen by s
     * mod 3. It returns the SVG as a base64 data URI with no line breaks. For example, c=7 and s=4
     * give COL[1] and shape 1, the rounded rectangle. c must not be negative, because Java's %
     * keeps the sign and a negative index would throw.
     */
    static String svg(int c, int s, int bg) {
        String col = COL[c % COL.length];
        s = s % 3;
        String shape =
                "<defs><linearGradient id='g' x1='0' y1='0' x2='1' y2='1'>"
                        + "<stop offset='0' stop-color='" + col + "' stop-opacity='.55'/>"
                        + "<stop offset='1' stop-color='" + col + "'/></linearGradient></defs>"
                        + "<rect x='1' y='1' width='98' height='98' fill='url(#g)'/>";
        if (s == 0) {
            shape += "<circle cx='50' cy='46' r='24' fill='white' opacity='.85'/>";
        } else if (s == 1) {
            shape += "<rect x='26' y='24' width='48' height='46' rx='8' fill='white' opacity='.85'/>";
        } else {
            shape += "<path d='M10 78 Q35 38 60 62 T95 52 V100 H10z' fill='white' opacity='.8'/>";
        }
        String doc = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>" + shape + "</svg>";
        return "data:image/svg+xml;base64," + Base64.encodeToString(doc.getBytes(), Base64.NO_WRAP);
    }

    /**
     * These wrap a value in Firestore's typed-value map. nv stores the number as a string, which
     * is how lval reads it back.
     */
    static JSONObject sv(String s) throws JSONException { return new JSONObject().put("stringValue", s); }
    static JSONObject nv(long n) throws JSONException { return new JSONObject().put("integerValue", String.valueOf(n)); }

    /**
     * Synchronized, so concurrent first calls cannot build the list twice; later calls return the
     * cached list. Indexes 0 to 23 use the templates one to one. From 24 on, rows cycle through
     * templates 2, 3 and 4, add " #i" to the title and raise the price by (i%9)*15. For example,
     * i=30 uses template 2 and gets price 1150+3*15=1195.
     */
    static synchronized List<JSONObject> ads() throws JSONException {
        if (ads != null) return ads;
        ads = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 70; i++) {
            String[] tpl = i < TEMPLATES.length ? TEMPLATES[i] : TEMPLATES[(i % 3) + 2];
            // For i=0 this gives seller index 3, giving uid demo-s3; for i=1 it gives 4.
            int seller = (i * 7 + 3) % SELL.length;
            String sell = SELL[seller];
            String title = i < TEMPLATES.length ? tpl[2] : (tpl[2] + " #" + i);
            JSONObject f = new JSONObject();
            f.put("uid", sv("demo-s" + seller));
            f.put("sellerName", sv(sell));
            f.put("sellerWhatsapp", sv("963900000" + (100 + seller)));
            f.put("category", sv(tpl[0]));
            f.put("subcategory", sv(tpl[1]));
            f.put("title", sv(title));
            // The jobs template has an empty price, so its ad gets no price field, and lval reads
            // that price as 0.
            if (!tpl[3].isEmpty()) f.put("price", nv(Long.parseLong(tpl[3]) + ((i < TEMPLATES.length ? 0 : i % 9) * 15)));
            f.put("currency", sv(tpl[4]));
            f.put("condition", sv(tpl[5]));
            f.put("city", sv(CITIES[(i * 5 + 1) % CITIES.length]));
            f.put("description", sv("إعلان تجريبي للتصميم فقط، مو إعلان حقيقي. " + title + ". الحالة حسب الوصف، السعر قابل للتفاوض."));
            f.put("thumb", sv(svg(Integer.parseInt(tpl[6]), i, 120)));
            // Ads 5, 16, 27, 38, 49 and 60 are marked sold.
            f.put("status", sv(i % 11 == 5 ? "sold" : "active"));
            // Each index is five hours older than the one before. Default newest-first ordering
            // therefore follows index order, and each createdAt is unique, which startAt cursors
            // in query rely on.
            f.put("createdAt", nv(now - i * 3600_000L * 5));
            f.put("views", nv((i * 37) % 400 + 20));
            // The latitude offset cycles every 7 ads and the longitude offset every 5, spreading
            // ads over a small grid.
            f.put("lat", new JSONObject().put("doubleValue", 35.93 + (i % 7) * 0.01));
            f.put("lng", new JSONObject().put("doubleValue", 36.63 + (i % 5) * 0.01));
            // Only the first three ads are featured, for 259,200,000 ms, which is three days from
            // build time.
            if (i < 3) f.put("featuredUntil", nv(now + 259_200_000L));
            JSONArray ph = new JSONArray();
            // Three photos per ad, each shifting colour and shape by k so they differ from the
            // thumbnail and from each other.
            for (int k = 0; k < 3; k++) ph.put(sv(svg(Integer.parseInt(tpl[6]) + k, i + k, 400)));
            f.put("photos", new JSONObject().put("arrayValue", new JSONObject().put("values", ph)));
            ads.add(new JSONObject()
                    .put("name", P + "ads/demo" + String.format("%02d", i))
                    .put("fields", f));
        }
        return ads;
    }

    /**
     * Returns "" when the field is missing or holds no stringValue.
     */
    static String sval(JSONObject f, String k) { JSONObject v = f.optJSONObject(k); return v == null ? "" : v.optString("stringValue", ""); }
    /**
     * Returns 0 when the field is missing, holds no integerValue, or does not parse, so absent
     * numbers sort and compare as 0.
     */
    static long lval(JSONObject f, String k) {
        JSONObject v = f.optJSONObject(k);
        if (v == null) return 0;
        try { return Long.parseLong(v.optString("integerValue", "0")); } catch (Exception e) { return 0; }
    }

    /**
     * Returns a JSONObject, or a JSONArray for runQuery. The runQuery check must come before the
     * non-GET check, because runQuery requests are not GETs and would otherwise get the fixed
     * write reply.
     */
    static Object http(String method, String url, String bodyText) throws Fs.Err {
        try {
            if (url.contains("identitytoolkit")) {
                String em = "demo@test.local";
                // Echoes the email from the request body if it parses; otherwise the default
                // stays.
                try { em = new JSONObject(bodyText).optString("email", em); } catch (Exception ignored) {}
                return new JSONObject().put("localId", "demo-user").put("email", em)
                        .put("idToken", "demo").put("refreshToken", "demo").put("expiresIn", "3600");
            }
            if (url.contains(":runQuery")) return query(new JSONObject(bodyText).getJSONObject("structuredQuery"));
            if (!method.equals("GET")) return new JSONObject().put("name", P + "x/demo-new");

            // 11 is the length of "/documents/". For example, ".../documents/ads/demo05?x=1"
            // becomes "ads/demo05" once the query string is cut off.
            int docs = url.indexOf("/documents/");
            String path = docs < 0 ? "" : url.substring(docs + 11);
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            if (path.startsWith("ads/")) {
                String id = path.substring(4);
                // An ad is found by the "/"+id suffix of its name, and an unknown id raises a 404.
                for (JSONObject d : ads()) if (d.getString("name").endsWith("/" + id)) return d;
                throw new Fs.Err("404", 404);
            }
            // A fixed document whose uids array lists three of the generated seller uids.
            if (path.equals("settings/trusted")) {
                JSONArray arr = new JSONArray().put(sv("demo-s0")).put(sv("demo-s2")).put(sv("demo-s3"));
                return new JSONObject().put("name", P + path).put("fields",
                        new JSONObject().put("uids", new JSONObject().put("arrayValue", new JSONObject().put("values", arr))));
            }
            throw new Fs.Err("404", 404);
        } catch (JSONException e) {
            throw new Fs.Err("JSON", 0);
        }
    }

    /**
     * Handles one collection, at most one fieldFilter, the first orderBy entry, a startAt cursor
     * and a limit. Each result is wrapped as {"document": ...}, as Firestore runQuery returns
     * them.
     */
    static JSONArray query(JSONObject sq) throws JSONException {
        JSONArray out = new JSONArray();
        // Any collection other than ads yields an empty result.
        if (!"ads".equals(sq.getJSONArray("from").getJSONObject(0).optString("collectionId"))) return out;
        String ff = null, fop = "", fsv = null;
        long fnv = 0;
        JSONObject w = sq.optJSONObject("where");
        if (w != null) {
            JSONObject f = w.getJSONObject("fieldFilter");
            ff = f.getJSONObject("field").getString("fieldPath");
            fop = f.getString("op");
            JSONObject v = f.getJSONObject("value");
            // A filter value that is a string means an equality match. Anything else is read as an
            // integer, defaulting to 0.
            if (v.has("stringValue")) fsv = v.getString("stringValue");
            else fnv = Long.parseLong(v.optString("integerValue", "0"));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : ads()) {
            JSONObject f = d.getJSONObject("fields");
            if (ff == null) { rows.add(d); continue; }
            // String filters test equality whatever op says.
            if (fsv != null) { if (sval(f, ff).equals(fsv)) rows.add(d); }
            // Only GREATER_THAN filters numeric values; other operators let every row through.
            else if (!fop.equals("GREATER_THAN") || lval(f, ff) > fnv) rows.add(d);
        }
        // With no orderBy, rows sort by createdAt, newest first.
        String orderField = "createdAt"; boolean desc = true;
        JSONArray ob = sq.optJSONArray("orderBy");
        if (ob != null && ob.length() > 0) {
            orderField = ob.getJSONObject(0).getJSONObject("field").getString("fieldPath");
            desc = "DESCENDING".equals(ob.getJSONObject(0).optString("direction"));
        }
        final String field = orderField; final boolean descending = desc;
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    // __name__ compares full document names in string order, without the direction
                    // flag.
                    if (field.equals("__name__")) return a.getString("name").compareTo(b.getString("name"));
                    // Numeric ordering reads values through lval, so missing fields count as 0.
                    // For descending order, x and y swap places in the comparison.
                    long x = lval(a.getJSONObject("fields"), field), y = lval(b.getJSONObject("fields"), field);
                    return descending ? (y < x ? -1 : y > x ? 1 : 0) : (x < y ? -1 : x > y ? 1 : 0);
                } catch (JSONException e) { return 0; }
            }
        });
        // The cursor row is the first one whose name matches referenceValue, or else whose
        // createdAt equals integerValue. Results begin just after that row. If no row matches,
        // results begin at the start.
        int start = 0;
        JSONObject sa = sq.optJSONObject("startAt");
        if (sa != null) {
            JSONObject cur = sa.getJSONArray("values").getJSONObject(0);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject d = rows.get(i);
                boolean hit = cur.has("referenceValue")
                        ? d.getString("name").equals(cur.getString("referenceValue"))
                        : lval(d.getJSONObject("fields"), "createdAt") == Long.parseLong(cur.optString("integerValue", "0"));
                if (hit) { start = i + 1; break; }
            }
        }
        // The default limit of 100 is above the 70 generated ads, so a query without a limit
        // returns every matching row.
        int lim = sq.optInt("limit", 100);
        for (int i = start; i < rows.size() && out.length() < lim; i++)
            out.put(new JSONObject().put("document", rows.get(i)));
        return out;
    }
}
