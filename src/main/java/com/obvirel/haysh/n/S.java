/*
 * Keeps the app's in-memory state for categories, cities, dial codes, ads, the paged feed,
 * favorites and several settings documents, and rebuilds it from strings saved in Store when init
 * runs. init applies the saved copies first; the load methods later replace them with fresh query
 * results, and each skips its fetch while its own timestamp is younger than a fixed age. Ads
 * fetched by query, addFeatured and loadAd all pass through put, so the cache map holds one object
 * per id and the lists built from those results share it. The formatting helpers at the end turn
 * prices, numbers and timestamps into display strings.
 */
package com.obvirel.haysh.n;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local cache of ads and the app's data loaders. */
public class S {

    /**
     * Maps a currency code to the symbol that fmt appends; a code missing here gets no symbol.
     */
    static final Map<String, String> CUR = new LinkedHashMap<>();
    /**
     * A fixed array of four condition labels.
     */
    static final String[] COND = {"\u062c\u062f\u064a\u062f", "\u0645\u0633\u062a\u0639\u0645\u0644 - \u0645\u0645\u062a\u0627\u0632", "\u0645\u0633\u062a\u0639\u0645\u0644 - \u062c\u064a\u062f", "\u064a\u062d\u062a\u0627\u062c \u0635\u064a\u0627\u0646\u0629"};
    static {
        CUR.put("USD", "$"); CUR.put("TRY", "\u20ba"); CUR.put("SYP", "\u0644.\u0633");
    }

    /**
     * A category entry. Only img starts as an empty string; id, name and icon stay null until they
     * are assigned.
     */
    static class Cat {
        String id, name, icon, img = "";
        List<String> subs = new ArrayList<>();
    }

    /**
     * setCats replaces this list as a whole rather than editing it, so a reader holding the old
     * list keeps a consistent snapshot.
     */
    static List<Cat> CATS = new ArrayList<>();
    /**
     * When cityApply accepts a list, it appends a fixed catch-all label as the last entry, which
     * citiesNoOther drops before saving.
     */
    static List<String> CITIES = new ArrayList<>();
    static List<String[]> CC = new ArrayList<>(); // [dial, name]
    /**
     * The raw category maps passed to the last setCats call; loadCats treats a non-empty list as
     * already loaded.
     */
    static List<Map<String, Object>> dynCats = new ArrayList<>();

    /**
     * setCats runs with an empty list first so CATS holds the base cats even when no saved copy
     * parses. Cities and dial codes start from the Data defaults, so a saved list that fails to
     * parse leaves those defaults in place.
     */
    static void init() {
        setCats(new ArrayList<>());
        try { // last saved dynamic cats
            String cs = Store.get("cats3n", null);
            if (cs != null) { List<Map<String,Object>> l=new ArrayList<>();
                // Each saved entry is a raw document in the same form loadCats writes, so it
                // rebuilds the same maps that a fresh fetch would give.
                JSONArray a=new JSONArray(cs); for(int i=0;i<a.length();i++) l.add(Fs.fromDoc(a.getJSONObject(i)));
                setCats(l); }
        } catch (Exception ignored) {}
        CITIES.clear(); CC.clear();
        for (String c : Data.CITIES0) CITIES.add(c);
        for (String[] cc : Data.CC0) CC.add(cc);
        try { String cs = Store.get("cities1n", null);
            if (cs != null) cityApply(new JSONArray(cs)); } catch (Exception ignored) {}
        try { String cs = Store.get("ccs1n", null);
            if (cs != null) ccApply(new JSONArray(cs)); } catch (Exception ignored) {}
        try { // restore the saved feed if it is under 20 minutes old and belongs to the same user
            String fs = Store.get("feed1n", null);
            if (fs != null) { JSONObject o = new JSONObject(fs);
                JSONArray a = o.optJSONArray("l");
                // 20 * 60000 = 1,200,000 ms. For example, a feed saved 19 minutes ago by the
                // current user is restored, while one saved 21 minutes ago is ignored.
                if (a != null && a.length() > 0 && System.currentTimeMillis() - o.optLong("t") < 20 * 60000L
                        && o.optString("u").equals(Auth.uid())) {
                    // Restored ads replace the feed and, as a freshly loaded feed does, drop the
                    // per-city lists; they go straight into the cache map, skipping put's merge.
                    feed.clear(); cityAds.clear(); cityTry.clear();
                    for (int i = 0; i < a.length(); i++) { Ad ad = Ad.fromJson(a.getJSONObject(i)); feed.add(ad); cache.put(ad.id, ad); }
                    // feedAt takes the saved time rather than now, so the feed's age keeps
                    // counting from when it was first loaded.
                    feedEnd = o.optBoolean("e"); feedLoaded = true; feedAt = o.optLong("t");
                }
            }
        } catch (Exception e) { feed.clear(); feedLoaded = false; } // a broken saved feed is discarded
    }

    /** Looks up a category, falling back to "other" and then to a placeholder category. */
    static Cat cat(String id) {
        // A linear scan in which the first matching id wins.
        for (Cat c : CATS) if (c.id.equals(id)) return c;
        for (Cat c : CATS) if (c.id.equals("other")) return c;
        // The placeholder is built fresh on each call and is never added to CATS; it uses the
        // requested id as its name and gets a single fixed subcategory.
        Cat f = new Cat(); f.id = id; f.name = id; f.icon = "\ud83d\udce6";
        f.subs.add("\u0645\u062a\u0641\u0631\u0642\u0627\u062a"); return f;
    }
    /**
     * True when the id equals the first element of any Data.BASE row; setCats uses this to keep
     * dynamic documents from duplicating base cats.
     */
    static boolean isBase(String id) {
        for (String[] b : Data.BASE) if (b[0].equals(id)) return true;
        return false;
    }

    /**
     * A row has the layout [id, name, icon, sub1, sub2, ...], so a row of length 5 gives two
     * subcategories.
     */
    static Cat baseCat(String[] b) {
        Cat c = new Cat(); c.id = b[0]; c.name = b[1]; c.icon = b[2];
        for (int i = 3; i < b.length; i++) c.subs.add(b[i]);
        return c;
    }

    /**
     * Accepts only https URLs or data:image URIs under 46,000 chars; null or anything else leaves
     * the cat's img empty.
     */
    static boolean okImg(String s) {
        return s != null && (s.startsWith("https://") || s.startsWith("data:image/")) && s.length() < 46000;
    }

    /** Merges the base cats with the dynamic ones: dynamic cats with ord < 1000 first, then the base
     *  cats except the last, then the other dynamic cats, and the last base cat at the end. */
    static void setCats(List<Map<String, Object>> dyn) {
        dynCats = dyn;
        // Images are keyed by id and applied to base and dynamic cats alike, so a document
        // carrying a base id can set that base cat's image even though its other fields are
        // dropped below.
        Map<String, String> imgs = new HashMap<>();
        for (Map<String, Object> d : dyn) {
            String img = Fs.s(d, "img");
            if (okImg(img)) imgs.put(Fs.s(d, "id"), img);
        }
        List<Cat> base = new ArrayList<>();
        for (String[] b : Data.BASE) {
            // Base cats keep their Data.BASE order.
            Cat c = baseCat(b); c.img = imgs.containsKey(c.id) ? imgs.get(c.id) : "";
            base.add(c);
        }
        List<Map<String, Object>> live = new ArrayList<>();
        // Documents with an empty name or a base id are left out.
        for (Map<String, Object> d : dyn)
            if (!isBase(Fs.s(d, "id")) && Fs.s(d, "name").length() > 0)
                live.add(d);
        // Collections.sort is stable, so documents with equal ord keep the order they had in dyn.
        Collections.sort(live, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) { return Double.compare(Fs.n(a, "ord"), Fs.n(b, "ord")); }
        });
        List<Cat> before = new ArrayList<>(), after = new ArrayList<>();
        for (Map<String, Object> d : live) {
            Cat c = new Cat(); c.id = Fs.s(d, "id");
            c.name = Fs.s(d, "name"); c.icon = Fs.s(d, "icon");
            if (c.icon.length() == 0) c.icon = "\ud83d\udce6";
            c.img = imgs.containsKey(c.id) ? imgs.get(c.id) : "";
            Object subs = d.get("subs");
            if (subs instanceof List) for (Object s : (List<?>) subs) c.subs.add(String.valueOf(s));
            if (c.subs.isEmpty()) c.subs.add("\u0645\u062a\u0641\u0631\u0642\u0627\u062a");
            // With base cats [A, B, C] and dynamic cats X (ord 5) and Y (ord 1500), the merged
            // order below is X, A, B, Y, C.
            if (Fs.n(d, "ord") < 1000) before.add(c); else after.add(c);
        }
        List<Cat> merged = new ArrayList<>(before);
        for (int i = 0; i < base.size() - 1; i++) merged.add(base.get(i)); // base cats except the last
        merged.addAll(after);
        merged.add(base.get(base.size() - 1)); // last base cat always at the end
        CATS = merged;
    }

    /** Reloads the dynamic cats, at most every 12h once some are loaded. */
    static void loadCats() throws Fs.Err {
        // 43,200,000 ms is 12 h. While dynCats is empty, the method fetches on every call.
        if (!dynCats.isEmpty() && System.currentTimeMillis() - Store.getL("catsAt", 0) < 43_200_000L) return;
        try {
            JSONObject q = new JSONObject();
            q.put("from", new JSONArray().put(new JSONObject().put("collectionId", "cats")));
            // At most 60 category documents come back per fetch.
            q.put("limit", 60);
            JSONArray res = Fs.runQuery(q, false);
            List<Map<String, Object>> cats = new ArrayList<>();
            JSONArray store = new JSONArray();
            for (int i = 0; i < res.length(); i++) {
                JSONObject doc = res.getJSONObject(i).optJSONObject("document");
                if (doc == null) continue;
                // The raw document is kept alongside the map so that the saved copy rebuilds
                // through the same path in init.
                cats.add(Fs.fromDoc(doc)); store.put(doc);
            }
            Store.putL("catsAt", System.currentTimeMillis());
            String cs = store.toString();
            // Only lists under 700,000 chars are saved. A larger list is still applied in memory,
            // but the previously saved copy stays in Store.
            if (cs.length() < 700_000) Store.put("cats3n", cs);
            setCats(cats);
        } catch (JSONException e) { throw new Fs.Err("JSON", 0); }
    }

    /**
     * Accepts a String, a JSONArray or a List; any other type returns false and leaves CITIES
     * untouched. A string is split on runs of newlines, commas, pipes and one more separator
     * character.
     */
    static boolean cityApply(Object v) {
        try {
            List<String> raw = new ArrayList<>();
            if (v instanceof String) for (String p : ((String) v).split("[\\n,\u060c|]+")) raw.add(p);
            else if (v instanceof JSONArray) { JSONArray a = (JSONArray) v; for (int i = 0; i < a.length(); i++) raw.add(a.optString(i)); }
            else if (v instanceof List) for (Object o : (List<?>) v) raw.add(String.valueOf(o));
            else return false;
            List<String> out = new ArrayList<>();
            for (String n : raw) {
                // Strips < > " ' & ` and backslash, then trims; null becomes empty and is dropped
                // below.
                String k = n == null ? "" : n.replaceAll("[<>\"'&`\\\\]", "").trim();
                if (k.length() > 30) k = k.substring(0, 30);
                // Empty names, repeats and the catch-all label itself are skipped, because that
                // label is appended exactly once at the end.
                if (k.length() > 0 && !k.equals("\u0623\u062e\u0631\u0649") && !out.contains(k)) out.add(k);
            }
            // Only 2 to 80 distinct names are accepted. For example, "A, B, A" gives [A, B], and
            // CITIES becomes [A, B, label]; a single name returns false.
            if (out.size() >= 2 && out.size() <= 80) { out.add("\u0623\u062e\u0631\u0649"); CITIES.clear(); CITIES.addAll(out); return true; }
        } catch (Exception ignored) {}
        return false;
    }

    /** settings/cities: "names", or else "list"; checked at most every 6h. */
    static void loadCities() {
        try {
            // 21,600,000 ms is 6 h.
            if (System.currentTimeMillis() - Store.getL("citiesAt", 0) < 21_600_000L) return;
            Map<String, Object> d = Fs.fromDoc(Fs.getDoc("settings/cities"));
            // The "names" field is used when present, otherwise "list"; cityApply decides whether
            // the value's type is usable.
            if (cityApply(d.get(d.get("names") == null ? "list" : "names")))
                Store.put("cities1n", new JSONArray(citiesNoOther()).toString());
            // The timestamp is set even when cityApply rejected the document, so a bad document is
            // not refetched for 6 h. A 404 or 403 also sets it, while other errors leave it so
            // that the next call retries.
            Store.putL("citiesAt", System.currentTimeMillis());
        } catch (Fs.Err e) { if (e.code == 404 || e.code == 403) Store.putL("citiesAt", System.currentTimeMillis()); }
    }
    /**
     * Math.max keeps an empty list from giving a negative end index; size 0 yields subList(0, 0).
     */
    static List<String> citiesNoOther() { return new ArrayList<>(CITIES.subList(0, Math.max(0, CITIES.size() - 1))); }

    /** Parses "+code|name" entries into CC, dropping duplicates. */
    static boolean ccApply(Object v) {
        try {
            List<String> raw = new ArrayList<>();
            // A string is split on runs of newlines or semicolons.
            if (v instanceof String) for (String p : ((String) v).split("[\\n;]+")) raw.add(p);
            else if (v instanceof JSONArray) { JSONArray a = (JSONArray) v; for (int i = 0; i < a.length(); i++) raw.add(a.optString(i)); }
            else if (v instanceof List) for (Object o : (List<?>) v) raw.add(String.valueOf(o));
            else return false;
            List<String[]> out = new ArrayList<>();
            // Matches a plus sign with 1 to 5 digits, then separators (pipe, commas or
            // whitespace), then a name of 1 to 34 chars. For example, "+12 | Alpha" gives code
            // "+12" and name "Alpha".
            Pattern p = Pattern.compile("^(\\+\\d{1,5})[|\u060c,\\s]+(.{1,34})$");
            for (String line : raw) {
                String k = line == null ? "" : line.replaceAll("[<>\"'`\\\\]", "").trim();
                java.util.regex.Matcher m = p.matcher(k); if (!m.matches()) continue;
                // The name is trimmed and then cut to 30 chars.
                String name = m.group(2).trim(); if (name.length() > 30) name = name.substring(0, 30);
                boolean dup = false;
                // Only an identical code and name pair counts as a duplicate; one code with two
                // different names keeps both entries.
                for (String[] e : out) if (e[0].equals(m.group(1)) && e[1].equals(name)) dup = true;
                if (!dup) out.add(new String[]{m.group(1), name});
            }
            // Accepts 1 to 250 entries; otherwise CC is left unchanged and the method returns
            // false.
            if (out.size() >= 1 && out.size() <= 250) { CC.clear(); CC.addAll(out); return true; }
        } catch (Exception ignored) {}
        return false;
    }
    static void loadCCs() {
        try {
            if (System.currentTimeMillis() - Store.getL("ccsAt", 0) < 21_600_000L) return;
            Map<String, Object> d = Fs.fromDoc(Fs.getDoc("settings/countries"));
            if (ccApply(d.get(d.get("names") == null ? "list" : "names"))) {
                JSONArray a = new JSONArray();
                // Saved as "code|name" strings, which the ccApply pattern parses back when init
                // restores them.
                for (String[] e : CC) a.put(e[0] + "|" + e[1]);
                Store.put("ccs1n", a.toString());
            }
            Store.putL("ccsAt", System.currentTimeMillis());
        } catch (Fs.Err e) { if (e.code == 404 || e.code == 403) Store.putL("ccsAt", System.currentTimeMillis()); }
    }

    /**
     * Falls back to a fixed default city when no choice is saved under "hc".
     */
    static String effCity() { String c = Store.get("hc", null); return c == null ? "\u062d\u064a\u0634" : c; }
    static void setCity(String c) { Store.put("hc", c); }

    // ---- cache ----
    static Map<String, Ad> cache = new HashMap<>();
    /**
     * Callers must use the returned object: when the id is already cached, the argument is merged
     * into the existing entry and is not stored itself.
     */
    static Ad put(Ad ad) { Ad e = cache.get(ad.id); if (e == null) cache.put(ad.id, ad); else e.mergeFrom(ad); return e != null ? e : ad; } // merges into the cached object instead of replacing it
    static List<Ad> query(String field, String value, boolean desc, int limit, long afterTs) throws Fs.Err { return query(field, value, desc, limit, afterTs, null, null); }

    /**
     * The projection used by list queries, so listed ads carry only these fields; loadAd fetches
     * the whole document when full is requested.
     */
    static final String[] LIST_FIELDS = {"uid","sellerName","category","subcategory","title","price","currency","condition","city","description","thumb","status","createdAt","hidden","address","lat","lng","views","sphoto","featuredUntil"};

    /** Lists ads, optionally filtered by field == value. When cursorOut is given it receives
     *  {last document id, returned document count}. */
    static List<Ad> query(String field, String value, boolean desc, int limit, long afterTs,
                          String lastName, String[] cursorOut) throws Fs.Err {
        try {
            JSONObject q = new JSONObject();
            q.put("from", new JSONArray().put(new JSONObject().put("collectionId", "ads")));
            JSONArray sel = new JSONArray(); for (String f : LIST_FIELDS) sel.put(new JSONObject().put("fieldPath", f));
            q.put("select", new JSONObject().put("fields", sel));
            q.put("limit", limit);
            // The filter compares field with value sent as a stringValue.
            if (field != null) q.put("where", new JSONObject().put("fieldFilter", new JSONObject()
                    .put("field", new JSONObject().put("fieldPath", field)).put("op", "EQUAL")
                    .put("value", new JSONObject().put("stringValue", value))));
            // With before set to false, the cursor starts just after afterTs. For example, if the
            // last ad shown has createdAt 1000, the next page begins with ads older than 1000.
            if (desc) { // newest first, paged by createdAt
                q.put("orderBy", new JSONArray().put(new JSONObject()
                    .put("field", new JSONObject().put("fieldPath", "createdAt")).put("direction", "DESCENDING")));
                if (afterTs > 0) q.put("startAt", new JSONObject()
                    .put("values", new JSONArray().put(new JSONObject().put("integerValue", String.valueOf(afterTs))))
                    .put("before", false));
            }
            // Name-ordered paging applies only when desc is false and cursorOut is given; lastName
            // is the bare id that a previous call wrote to cursorOut[0].
            if (!desc && cursorOut != null) { // paged by document name
                q.put("orderBy", new JSONArray().put(new JSONObject()
                    .put("field", new JSONObject().put("fieldPath", "__name__")).put("direction", "ASCENDING")));
                if (lastName != null) q.put("startAt", new JSONObject()
                    .put("values", new JSONArray().put(new JSONObject()
                        .put("referenceValue", "projects/YOUR_PROJECT_ID/databases/(default)/documents/ads/" + lastName)))
                    .put("before", false));
            }
            JSONArray res = Fs.runQuery(q, false);
            List<Ad> out = new ArrayList<>();
            // The count covers every returned document, including hidden ones filtered out below,
            // so a caller can compare it with limit to tell whether another page may exist.
            if (cursorOut != null) { String last = ""; int cnt = 0;
                for (int i = 0; i < res.length(); i++) {
                    JSONObject d = res.getJSONObject(i).optJSONObject("document"); if (d == null) continue;
                    // Keeps the part after the last slash; for example, ".../documents/ads/abc"
                    // gives "abc".
                    cnt++; String nm = d.optString("name", ""); last = nm.substring(nm.lastIndexOf('/') + 1);
                }
                // When nothing comes back, cursorOut becomes {"", "0"}.
                cursorOut[0] = last; cursorOut[1] = String.valueOf(cnt);
            }
            for (int i = 0; i < res.length(); i++) {
                JSONObject d = res.getJSONObject(i).optJSONObject("document");
                if (d == null) continue;
                // Going through put makes the listed ad the same object held in the cache.
                Ad ad = put(Ad.from(Fs.fromDoc(d)));
                // Hidden ads are listed only for staff or for the signed-in seller who owns them.
                if (!ad.hidden || isStaff() || (Auth.in() && ad.seller.equals(Auth.uid()))) out.add(ad);
            }
            return out;
        } catch (JSONException e) { throw new Fs.Err("JSON", 0); }
    }
    /**
     * Widens isStaff beyond admins.
     */
    static boolean mod;
    static boolean banned;
    static boolean isStaff() { return Auth.isAdm() || mod; }

    // ---- feed ----
    static List<Ad> feed = new ArrayList<>();
    /**
     * feedLoaded also becomes true after a failed load, with feedErr holding the message; feedEnd
     * stops loadFeed(true) from querying again.
     */
    static boolean feedLoaded = false, feedEnd = false;
    static long feedAt = 0;
    static String feedErr = "";
    /**
     * PAGE is the feed page size and LIST_PAGE is a larger page size.
     */
    final static int PAGE = 10, LIST_PAGE = 30;
    static final Map<String, List<Ad>> cityAds = new HashMap<>();
    static final Set<String> cityTry = new HashSet<>();
    static Map<String, List<Ad>> catData = new HashMap<>();
    static Map<String, List<Ad>> selData = new HashMap<>();

    /** Loads the first feed page, or the next one when more is set. */
    static synchronized void loadFeed(boolean more) {
        // synchronized so that two loads cannot append to or replace feed at the same time.
        if (more && feedEnd) return;
        // A fresh load clears the per-city results as well.
        if (!more) { cityAds.clear(); cityTry.clear(); }
        feedErr = "";
        try {
            long after = 0;
            // The paging cursor is the ts of the feed's last ad.
            if (more && !feed.isEmpty()) after = feed.get(feed.size() - 1).ts;
            String[] got = new String[2];
            List<Ad> page = query(null, null, true, PAGE, after, null, got);
            // The old list is replaced only after the query succeeds, so a failed refresh keeps
            // the previous feed.
            if (!more) feed = new ArrayList<>();
            for (Ad a : page) { // skip ads already in the feed
                // Scans the whole feed for each new ad, so each id appears only once.
                boolean dup = false; for (Ad f : feed) if (f.id.equals(a.id)) { dup = true; break; }
                if (!dup) feed.add(a);
            }
            // Featured ads are added only on a fresh load; if that fails, the feed still shows
            // without them.
            if (!more) { try { addFeatured(); } catch (Exception ignored) {} } // featured ads on top
            // A short page marks the end, hidden ads that the query left out counted; for
            // example, 7 documents returned with PAGE 10 means no further pages.
            feedEnd = Integer.parseInt(got[1]) < PAGE;
            feedLoaded = true;
            if (!more) { feedAt = System.currentTimeMillis();
                try { JSONArray a = new JSONArray();
                    for (Ad ad : feed) a.put(ad.toJson());
                    String js = new JSONObject().put("t", feedAt).put("u", Auth.uid())
                        .put("e", feedEnd).put("l", a).toString();
                    // The snapshot holds the time, user id, end flag and ads. Anything of 900,000
                    // chars or more is deleted instead of saved, so init cannot restore an older
                    // copy.
                    if (js.length() < 900_000) Store.put("feed1n", js); else Store.del("feed1n"); }
                catch (Exception ignored) {} }
        } catch (Fs.Err e) { feedErr = Auth.arErr(e); feedLoaded = true; }
    }

    /** Moves ads whose featuredUntil is still in the future to the top of the feed. */
    static void addFeatured() throws Exception {
        // Fetches up to 6 ads whose featuredUntil is later than now, latest expiry first, and
        // drops hidden or sold ones. It then removes their existing copies from the feed and
        // inserts the block at index 0.
        JSONObject q = new JSONObject();
        q.put("from", new JSONArray().put(new JSONObject().put("collectionId", "ads")));
        JSONArray sel = new JSONArray(); for (String f : LIST_FIELDS) sel.put(new JSONObject().put("fieldPath", f));
        q.put("select", new JSONObject().put("fields", sel));
        q.put("where", new JSONObject().put("fieldFilter", new JSONObject()
            .put("field", new JSONObject().put("fieldPath", "featuredUntil"))
            .put("op", "GREATER_THAN").put("value", new JSONObject()
                .put("integerValue", String.valueOf(System.currentTimeMillis())))));
        q.put("orderBy", new JSONArray().put(new JSONObject()
            .put("field", new JSONObject().put("fieldPath", "featuredUntil")).put("direction", "DESCENDING")));
        q.put("limit", 6);
        JSONArray res = Fs.runQuery(q, false);
        List<Ad> feat = new ArrayList<>();
        for (int i = 0; i < res.length(); i++) {
            JSONObject d = res.getJSONObject(i).optJSONObject("document"); if (d == null) continue;
            Ad ad = put(Ad.from(Fs.fromDoc(d)));
            if (!ad.hidden && !ad.sold) feat.add(ad);
        }
        if (feat.isEmpty()) return;
        Iterator<Ad> it = feed.iterator();
        // Removing earlier occurrences keeps each featured ad in the feed only once.
        while (it.hasNext()) { Ad a = it.next(); for (Ad f : feat) if (f.id.equals(a.id)) { it.remove(); break; } }
        feed.addAll(0, feat);
    }
    /**
     * The in-memory feed is kept, but the saved snapshot is deleted so init will not restore it.
     */
    static void invalidateFeed() { feedLoaded = false; feedEnd = false; Store.del("feed1n"); }

    /** Returns the cached ad, fetching the full document when it is missing or a full one is needed. */
    static Ad loadAd(String id, boolean full) throws Fs.Err {
        Ad ad = cache.get(id);
        // Fetches when the ad is not cached, or when a full ad is needed and the cached one came
        // from a list query.
        if (ad == null || (full && !ad.full)) {
            ad = Ad.from(Fs.fromDoc(Fs.getDoc("ads/" + Fs.enc(id))));
            // Marked full because the whole document was fetched instead of the LIST_FIELDS
            // projection.
            ad.full = true;
            // put merges into any cached object, so the object returned is the one other holders
            // already share.
            ad = put(ad);
        }
        return ad;
    }

    // ---- favorites (stored locally) ----
    static Map<String, Ad> favs = new LinkedHashMap<>();
    /**
     * Entries keep their saved order in the LinkedHashMap and are separate objects from the cache.
     * A parse error stops at that entry and keeps the ones before it.
     */
    static void loadFavs() {
        try {
            String js = Store.get("favs2n", null);
            if (js == null) return;
            JSONArray a = new JSONArray(js);
            for (int i = 0; i < a.length(); i++) { Ad ad = Ad.fromJson(a.getJSONObject(i)); favs.put(ad.id, ad); }
        } catch (Exception ignored) {}
    }
    /**
     * Rewrites the whole favorites list on every change.
     */
    static void saveFavs() {
        try { JSONArray a = new JSONArray();
            for (Ad ad : favs.values()) a.put(ad.toJson());
            Store.put("favs2n", a.toString());
        } catch (Exception ignored) {}
    }
    static boolean isFav(String id) { return favs.containsKey(id); }
    static void toggleFav(Ad ad) { if (favs.containsKey(ad.id)) favs.remove(ad.id); else favs.put(ad.id, ad); saveFavs(); }

    // ---- prices (settings/prices) ----
    static Map<String, Object> prices = null;
    static boolean pricesLoaded = false;
    static long pricesAt = 0;
    /**
     * Checks three tiers in order: memory if under 30 min (1,800,000 ms), then the saved copy on
     * the first load unless forced, then the settings/prices document.
     */
    static void loadPrices(boolean force) throws Fs.Err {
        if (!force && pricesLoaded && System.currentTimeMillis() - pricesAt < 1_800_000L) return;
        if (!pricesLoaded) { try { String js = Store.get("pr2n", null);
            if (js != null) { JSONObject o = new JSONObject(js); long t = o.optLong("t");
                if (System.currentTimeMillis() - t < 1_800_000L && !force) {
                    // A saved copy without "d" still counts as loaded, with prices set to null.
                    JSONObject d = o.optJSONObject("d"); prices = d == null ? null : Fs.fromDoc(d);
                    pricesLoaded = true; pricesAt = t; return; } } } catch (Exception ignored) {} }
        try { JSONObject d = Fs.getDoc("settings/prices");
            prices = Fs.fromDoc(d);
            // The raw document is saved together with its fetch time for the saved-copy tier
            // above.
            Store.put("pr2n", new JSONObject().put("t", System.currentTimeMillis()).put("d", d).toString());
        } catch (Fs.Err e) {
            // 404/403 mean there are no prices; other errors keep the last known prices, or throw if none were loaded.
            if (e.code == 404 || e.code == 403) prices = null; else if (!pricesLoaded) throw e; else return;
        }
        catch (JSONException ignored) {}
        // Reached after a successful fetch, a 404 or 403, or a JSON error while saving, so the
        // next refresh waits another 30 min.
        pricesLoaded = true; pricesAt = System.currentTimeMillis();
    }

    // ---- banner (settings/banner), cached for 3h ----
    static Map<String, Object> bnr = null;
    static boolean bnrLoaded = false;
    static long bnrAt = 0;
    /**
     * 3 * 3,600,000 = 10,800,000 ms, which is 3 h.
     */
    private static final long BNR_TTL = 3 * 3600_000L;
    static void loadBanner(boolean force) throws Fs.Err {
        if (!force && bnrLoaded && System.currentTimeMillis() - bnrAt < BNR_TTL) return;
        // A forced load skips the saved copy as well as the memory check.
        if (!bnrLoaded && !force) { try {
            String hit = Store.get("bnrcn", null); long at = Store.getL("bnrat", 0L);
            if (hit != null && System.currentTimeMillis() - at < BNR_TTL) {
                // The "null" marker records that the banner document was absent, so its absence is
                // also cached for 3 h.
                bnr = hit.equals("null") ? null : Fs.fromDoc(new JSONObject(hit));
                bnrLoaded = true; bnrAt = at; return; } } catch (Exception ignored) {} }
        // On 404 or 403 the marker is saved. Other errors keep the previous banner if one was
        // loaded, or throw on the first load.
        try { JSONObject d = Fs.getDoc("settings/banner");
            bnr = Fs.fromDoc(d);
            Store.put("bnrcn", d.toString());
        } catch (Fs.Err e) { if (e.code == 404 || e.code == 403) { bnr = null; Store.put("bnrcn", "null"); } else if (!bnrLoaded) { throw e; } else return; }
        // One assignment sets both bnrAt and the saved "bnrat" time.
        bnrLoaded = true; Store.putL("bnrat", bnrAt = System.currentTimeMillis());
    }

    // ---- pharmacies (cached per day) ----
    static List<Map<String, Object>> pharm = null;
    static long pharmAt = 0;
    /**
     * Truncates to local midnight in the default time zone; for example, 14:30 becomes 00:00 of
     * the same day.
     */
    static long dayStart(long t) { java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(t); c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0); return c.getTimeInMillis(); }
    static void loadPharm() throws Fs.Err {
        // 14,400,000 ms is 4 h.
        if (pharm != null && System.currentTimeMillis() - pharmAt < 14_400_000L) return;
        if (pharm == null) { try { String js = Store.get("ph2n", null);
            if (js != null) { JSONObject o = new JSONObject(js);
                // A saved copy is used only if it is under 4 h old and from the same local day, so
                // a copy saved at 22:00 is not used at 01:00.
                if (System.currentTimeMillis() - o.optLong("t") < 14_400_000L && o.optLong("day") == dayStart(System.currentTimeMillis())) {
                    List<Map<String, Object>> l = new ArrayList<>(); JSONArray a = o.getJSONArray("d");
                    for (int i = 0; i < a.length(); i++) l.add(Fs.fromDoc(a.getJSONObject(i)));
                    pharm = l; pharmAt = o.optLong("t"); return; } } } catch (Exception ignored) {} }
        try {
            JSONObject q = new JSONObject();
            q.put("from", new JSONArray().put(new JSONObject().put("collectionId", "pharmacies")));
            // Keeps duties whose toDay is at or after today's midnight, earliest end first, 60 at
            // most; duties that ended earlier today are still included and pNow filters them by
            // time.
            q.put("where", new JSONObject().put("fieldFilter", new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "toDay"))
                .put("op", "GREATER_THAN_OR_EQUAL").put("value", new JSONObject()
                    .put("integerValue", String.valueOf(dayStart(System.currentTimeMillis()))))));
            q.put("orderBy", new JSONArray().put(new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "toDay"))
                .put("direction", "ASCENDING")));
            q.put("limit", 60);
            JSONArray res = Fs.runQuery(q, false);
            List<Map<String, Object>> l = new ArrayList<>(); JSONArray store = new JSONArray();
            for (int i = 0; i < res.length(); i++) {
                JSONObject d = res.getJSONObject(i).optJSONObject("document"); if (d == null) continue;
                l.add(Fs.fromDoc(d)); store.put(d); }
            pharm = l; pharmAt = System.currentTimeMillis();
            Store.put("ph2n", new JSONObject().put("t", pharmAt).put("day", dayStart(pharmAt)).put("d", store).toString());
        } catch (JSONException e) { throw new Fs.Err("JSON", 0); }
    }
    /**
     * A null or empty city matches every entry. An entry is kept when fromDay <= now <= toDay, and
     * the results are sorted by fromDay. If pharm is still null, the result is an empty list.
     */
    static List<Map<String, Object>> pNow(String city) {
        List<Map<String, Object>> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        List<Map<String, Object>> src = pharm != null ? pharm : new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : src)
            if ((city == null || city.length() == 0 || city.equals(Fs.s(p, "city")))
                && Fs.n(p, "fromDay") <= now && Fs.n(p, "toDay") >= now) out.add(p);
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) { return Double.compare(Fs.n(a, "fromDay"), Fs.n(b, "fromDay")); } });
        return out;
    }

    // ---- formatting ----
    static String fmtA(Ad a) { // wanted ads get a marker after the price
        // Ads whose condition equals the fixed marker label get that label appended after the
        // price.
        String p = fmt(a.price, a.cur);
        return "\u0645\u0637\u0644\u0648\u0628".equals(a.cond) ? p + "  \ud83d\udd0e \u0645\u0637\u0644\u0648\u0628" : p;
    }
    static String fmt(double p, String cur) {
        // A zero price gives a fixed word instead of a number.
        if (p == 0) return "\u0627\u062a\u0641\u0627\u0642";
        // US symbols keep comma grouping and a dot decimal whatever the device locale; for
        // example, 1234567.5 in USD gives "1,234,567.5 $".
        DecimalFormat f = new DecimalFormat("#,##0.###", new DecimalFormatSymbols(Locale.US));
        String s = CUR.get(cur); return f.format(p) + " " + (s == null ? "" : s);
    }
    /**
     * At most two decimals; for example, 1234.567 gives "1,234.57".
     */
    static String nf(double n) { return new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.US)).format(n); }
    static String ago(long ts) {
        // For example, 90 minutes gives Math.round(1.5) = 2 hours, and 30 seconds falls in the
        // first branch. A future ts makes m negative, which also falls in the first branch.
        double m = (System.currentTimeMillis() - ts) / 60000.0;
        if (m < 1) return "\u0627\u0644\u0622\u0646";
        if (m < 60) return "\u0645\u0646\u0630 " + Math.round(m) + " \u062f\u0642\u064a\u0642\u0629";
        if (m < 1440) return "\u0645\u0646\u0630 " + Math.round(m / 60) + " \u0633\u0627\u0639\u0629";
        return "\u0645\u0646\u0630 " + Math.round(m / 1440) + " \u064a\u0648\u0645";
    }
    /**
     * Keeps only ASCII letters, digits, underscore and hyphen; null gives "".
     */
    static String sid(String uid) { return uid == null ? "" : uid.replaceAll("[^A-Za-z0-9_-]", ""); }

    static Map<String, String> moreFrom = new HashMap<>();
    static Map<String, Long> fullAt = new HashMap<>();
}
