/*
 * Loads, shows and writes seller ratings, and keeps the trusted-seller set. Ratings come from a
 * structured query on the ratings collection and are sorted by createdAt on the client. They are
 * drawn into one card whose LinearLayout is rebuilt in place by load, fill and the rating dialog;
 * network work runs through Bg.run, and its ok and err callbacks update the views. The trusted set
 * is a static HashSet. It is first filled from a JSON array cached in Store, refetched from
 * settings/trusted when the cached stamp is six or more hours old, and rewritten by the admin
 * toggle, which patches the doc before updating the set and cache.
 */
package com.obvirel.haysh.n;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Seller ratings stored in the "ratings" collection, one doc per
 *  sellerUid_raterUid, plus the admin-managed "trusted seller" set kept
 *  in the settings/trusted doc ({uids:[...], updatedAt}) and cached
 *  locally for 6 hours. */
public class Rate {
    /**
     * Set once loadTrusted has tried the local cache, so the cached JSON is parsed at most once
     * per process; the six-hour check still runs on every call.
     */
    static boolean loaded;

    /** The uids currently marked as trusted sellers. */
    static final Set<String> trusted = Collections.synchronizedSet(new HashSet<String>());

    static boolean isTrusted(String uid) {
        // Null and empty uids are rejected before the lookup, so callers can pass a missing field
        // straight through.
        return uid != null && uid.length() > 0 && trusted.contains(uid);
    }

    /** Replaces the trusted set with the given uids. */
    static void apply(List<?> uids) {
        // Clearing first makes the set mirror the given list exactly; String.valueOf turns
        // non-string entries, such as numbers from the doc, into their text form.
        trusted.clear();
        for (Object u : uids) trusted.add(String.valueOf(u));
    }

    /**
     * Fills the set from the cache on the first call, then fetches only when trustAt is six or
     * more hours old; a fetch error other than 404 or 403 leaves trustAt unchanged, so the next
     * call tries again.
     */
    static void loadTrusted() {
        try {
            if (!loaded) {
                String pack = Store.get("trust1", null);
                if (pack != null) try {            // local cache for the first paint
                    JSONArray a = new JSONArray(pack);
                    ArrayList<String> l = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
                    apply(l);
                } catch (Exception ignore) { }
                // Marked loaded even when the cache is absent or unparseable, so a bad cache is
                // not reparsed on every call.
                loaded = true;
            }
            // 6 * 3600000 ms is six hours, and trustAt defaults to 0, so the first call on a fresh
            // install always fetches; a stamp set two hours ago gives 7,200,000 < 21,600,000 and
            // returns here.
            if (System.currentTimeMillis() - Store.getL("trustAt", 0L) < 6 * 3600000L) return;
            fetchTrusted();
        } catch (Fs.Err e) {
            // missing or forbidden doc: remember the attempt so it is not retried right away
            if (e.code == 404 || e.code == 403) Store.putL("trustAt", System.currentTimeMillis());
        }
    }

    /** Force-refresh from settings/trusted; returns the whole set for callers that patch it. */
    static List<String> fetchTrusted() throws Fs.Err {
        // A doc whose uids field is absent or not a list yields an empty set, which is then
        // applied and cached like any other result.
        Map<String, Object> doc = Fs.fromDoc(Fs.getDoc("settings/trusted"));
        Object u = doc.get("uids");
        ArrayList<String> l = new ArrayList<>();
        if (u instanceof List) for (Object o : (List<?>) u) l.add(String.valueOf(o));
        apply(l);
        // The set, its JSON copy under trust1 and the trustAt stamp are written together, so the
        // next loadTrusted paints this list and waits six hours before fetching again.
        Store.put("trust1", new JSONArray(l).toString());
        Store.putL("trustAt", System.currentTimeMillis());
        return l;
    }

    /** Newest-first ratings of a seller (max 50). */
    static List<Map<String, Object>> fetch(String sellerUid) throws Exception {
        // Builds a runQuery body: collection ratings, sellerUid EQUAL the given uid, limit 50; no
        // orderBy is sent, so the ordering happens after the rows arrive.
        JSONObject sq = new JSONObject();
        sq.put("from", new JSONArray().put(new JSONObject().put("collectionId", "ratings")));
        sq.put("where", new JSONObject().put("fieldFilter", new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "sellerUid"))
                .put("op", "EQUAL").put("value", new JSONObject().put("stringValue", sellerUid))));
        sq.put("limit", 50);
        JSONArray rows = Fs.runQuery(sq, false);
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Rows without a document object are skipped, so the result can be shorter than the
            // rows returned.
            JSONObject doc = rows.getJSONObject(i).optJSONObject("document");
            if (doc != null) out.add(Fs.fromDoc(doc));
        }
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Comparing b before a gives descending createdAt, so the newest rating comes
                // first.
                return Double.compare(Fs.n(b, "createdAt"), Fs.n(a, "createdAt"));
            }
        });
        return out;
    }

    /** The ratings card (loaded on the background thread). */
    static View card(final Screens s, final String seller) {
        // Returns at once with a title and a waiting placeholder; load rebuilds the same box
        // later, so the caller can place the card before the data exists.
        final MainAct a = s.a;
        final LinearLayout box = Ui.col(a);
        box.addView(Ui.tv(a, "⭐ تقييمات البائع", 15, Ui.T, true));
        box.addView(Ui.tv(a, "⏳", 13, Ui.M, false));
        load(s, box, seller);
        return s.box(box);
    }

    /**
     * fetch runs through Bg.run; on success fill rebuilds the box, and on failure the box gets a
     * retry button that restores the placeholder and calls load again.
     */
    static void load(final Screens s, final LinearLayout box, final String seller) {
        final MainAct a = s.a;
        Bg.run(new Bg.Work<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> run() throws Exception {
                return fetch(seller);
            }
        }, new Bg.Ok<List<Map<String, Object>>>() {
            @Override
            public void ok(List<Map<String, Object>> ratings) {
                fill(s, box, seller, ratings);
            }
        }, new Bg.Fail() {
            @Override
            public void err(Exception e) {
                box.removeAllViews();
                box.addView(Ui.tv(a, "⭐ تقييمات البائع", 15, Ui.T, true));
                box.addView(Ui.tv(a, "تعذّر تحميل التقييمات", 13, Ui.M, false));
                box.addView(Ui.btn(a, "↻ إعادة المحاولة", -1, Ui.T, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        box.removeAllViews();
                        box.addView(Ui.tv(a, "⭐ تقييمات البائع", 15, Ui.T, true));
                        box.addView(Ui.tv(a, "⏳", 13, Ui.M, false));
                        load(s, box, seller);
                    }
                }), Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
                // The rate button is also shown when signed out, so rateDialog can ask for login;
                // null as the existing rating makes the dialog start empty.
                if (!Auth.in() || !Auth.uid().equals(seller)) {
                    box.addView(Ui.btn(a, "✍️ قيّم هذا البائع", -1, Ui.T, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { rateDialog(s, box, seller, null); }
                    }), Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
                }
            }
        });
    }

    /** Render the card with the loaded ratings + the rating entry point. */
    static void fill(final Screens s, final LinearLayout box, final String seller, List<Map<String, Object>> ratings) {
        final MainAct a = s.a;
        box.removeAllViews();
        box.addView(Ui.tv(a, "⭐ تقييمات البائع", 15, Ui.T, true));
        // mine ends as the last rating whose raterUid equals the signed-in user's uid, or stays
        // null.
        Map<String, Object> mine = null;
        try {
            // Any failure in this lookup is swallowed and leaves mine null, so the button then
            // offers a new rating instead of an edit.
            for (Map<String, Object> r : ratings)
                if (Auth.in() && Auth.uid().equals(Fs.s(r, "raterUid"))) mine = r;
        } catch (Throwable ignore) { }

        try {
            double sum = 0;
            // The sum covers every rating, including those without a comment, so the average is
            // not limited to the rows shown below.
            for (Map<String, Object> r : ratings) sum += Fs.n(r, "stars");
            if (ratings.isEmpty()) {
                box.addView(Ui.tv(a, "لا توجد تقييمات بعد", 13, Ui.M, false));
            } else {
                // average + up to 5 ratings that carry a comment
                double avg = sum / ratings.size();
                // Example: stars 5, 4 and 4 give 13 / 3 = 4.333, printed as 4.3; Locale.US keeps a
                // dot as the separator, and at 50 ratings the or-more suffix appears because fetch
                // returns at most 50.
                box.addView(Ui.tv(a, String.format(Locale.US, "%.1f", avg) + " ★ من 5 ("
                                + ratings.size() + " تقييم" + (ratings.size() >= 50 ? " أو أكثر" : "") + ")",
                        16, Ui.O, true));
                int shown = 0;
                for (Map<String, Object> r : ratings) {
                    // Uses continue, not break, but once shown reaches 5 every later row is
                    // skipped; ratings with empty text never count toward the five.
                    if (Fs.s(r, "text").length() == 0 || shown >= 5) continue;
                    shown++;
                    LinearLayout one = Ui.col(a);
                    // The cast truncates, so 3.7 stars draws three filled stars, and any value
                    // above 5 fills all five.
                    int st = (int) Fs.n(r, "stars");
                    StringBuilder star = new StringBuilder();
                    for (int i = 0; i < 5; i++) star.append(i < st ? "★" : "☆");
                    one.addView(Ui.tv(a, star + "  " + Fs.s(r, "raterName"), 13, Ui.T, true));
                    one.addView(Ui.tv(a, Fs.s(r, "text"), 13, Ui.M, false));
                    box.addView(one, Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
                }
            }
        } catch (Throwable ex) {
            // The exception's class name is shown, and the code below still runs, so the rate and
            // trust buttons appear even when the list fails to draw.
            box.addView(Ui.tv(a, "تعذّر عرض التقييمات (" + ex.getClass().getSimpleName() + ")", 12, Ui.M, false));
        }
        // Computed once, own drives both the self-rating notice and the hiding of the rate and
        // trust buttons.
        final boolean own = Auth.in() && Auth.uid().equals(seller);
        if (own) {
            box.addView(Ui.tv(a, "هذه صفحتك، لا يمكنك تقييم نفسك", 12, Ui.M, false),
                    Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
        }
        if (!own) {
            // Copied into a final local because the click listener captures it.
            final Map<String, Object> fMine = mine;
            // The label switches to editing when mine was found; rateDialog then prefills stars
            // and text from that rating.
            box.addView(Ui.btn(a, mine == null ? "✍️ قيّم هذا البائع" : "✍️ عدّل تقييمك", -1, Ui.T, new View.OnClickListener() {
                @Override
                public void onClick(View v) { rateDialog(s, box, seller, fMine); }
            }), Ui.mar(Ui.lp(-1, -2), 0, 10, 0, 0));
        }
        if (Auth.isAdm() && !own) {
            // Admins get a toggle whose label reflects the local trusted set at render time; the
            // listener is attached afterwards because it needs the button itself.
            final TextView trustBtn = Ui.btn(a, isTrusted(seller) ? "إزالة شارة «بائع موثوق»" : "✅ منح شارة «بائع موثوق»", -1, Ui.T, null);
            trustBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { toggleTrusted(s, box, seller, trustBtn); }
            });
            box.addView(trustBtn, Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
        }
    }

    /** Grant = add / revoke = remove the uid in settings/trusted. A missing doc (404)
     *  means an empty set. Returns the full set. */
    static List<String> setTrusted(String uid, boolean grant) throws Exception {
        List<String> cur;
        // Starting from a fresh fetch makes the write build on the server's current list, not the
        // cache; any error other than 404 propagates to the caller.
        try { cur = fetchTrusted(); }
        catch (Fs.Err e) { if (e.code == 404) cur = new ArrayList<String>(); else throw e; }
        // Remove then add keeps the uid at most once and moves a granted uid to the end; revoking
        // an absent uid leaves the list unchanged.
        cur.remove(uid);
        if (grant) cur.add(uid);
        LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("uids", cur);
        fields.put("updatedAt", new Fs.Ts(System.currentTimeMillis()));
        // The patch is sent before the local set and cache change, so if it throws, the app keeps
        // the previous set.
        Auth.patch("settings/trusted", fields);
        apply(cur);
        Store.put("trust1", new JSONArray(cur).toString());
        Store.putL("trustAt", System.currentTimeMillis());
        return cur;
    }

    /** Toggles the seller's uid in settings/trusted and updates the button. */
    static void toggleTrusted(final Screens s, final LinearLayout box, final String seller, final TextView btn) {
        // The button stays disabled with a waiting label until the background work ends, which
        // blocks repeated taps.
        btn.setEnabled(false); btn.setText("⏳");
        Bg.run(new Bg.Work<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                List<String> cur;
                try { cur = fetchTrusted(); }
                catch (Fs.Err e) { if (e.code == 404) cur = new ArrayList<String>(); else throw e; }
                // The toggle is decided against the freshly fetched list, not the local set, so
                // the outcome follows the server's state even if the label was out of date.
                if (cur.contains(seller)) cur.remove(seller); else cur.add(seller);
                LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();
                fields.put("uids", cur);
                fields.put("updatedAt", new Fs.Ts(System.currentTimeMillis()));
                Auth.patch("settings/trusted", fields);
                Rate.apply(cur);
                Store.put("trust1", new JSONArray(cur).toString());
                Store.putL("trustAt", System.currentTimeMillis());
                // Returns the new membership, which chooses the toast and the next button label.
                return cur.contains(seller);
            }
        }, new Bg.Ok<Boolean>() {
            @Override
            public void ok(Boolean nowTrusted) {
                s.toast(nowTrusted ? "تم منح الشارة ✓ (تظهر بعد إعادة فتح الصفحة)" : "تمت إزالة الشارة ✓");
                btn.setEnabled(true);
                btn.setText(nowTrusted ? "إزالة شارة «بائع موثوق»" : "✅ منح شارة «بائع موثوق»");
            }
        }, new Bg.Fail() {
            @Override
            public void err(Exception e) {
                btn.setEnabled(true); btn.setText(isTrusted(seller) ? "إزالة شارة «بائع موثوق»" : "✅ منح شارة «بائع موثوق»");
                s.toast(Auth.arErr(e));
            }
        });
    }

    /** The rating sheet: stars 1-5 (required) + comment ≤200 (optional);
     *  the doc id is sellerUid + "_" + raterUid, so a second rating
     *  overwrites the first. */
    static void rateDialog(final Screens s, final LinearLayout box, final String seller, Map<String, Object> mine) {
        final MainAct a = s.a;
        // Signed-out users get the login sheet and banned users a toast; in both cases the rating
        // sheet is not opened.
        if (!Auth.in()) { s.toast("سجّل دخولك أولاً"); Account.authSheet(s, "login"); return; }
        if (S.banned) { s.toast("حسابك محظور"); return; }
        // A one-element array lets the star listeners change the choice; it starts at the earlier
        // rating's stars or 0, and 0 blocks submit until a star is tapped.
        final int[] stars = {mine == null ? 0 : (int) Fs.n(mine, "stars")};

        LinearLayout body = Ui.col(a);
        body.addView(Ui.tv(a, "قيّم هذا البائع", 17, Ui.T, true));
        final LinearLayout starRow = Ui.row(a);
        final TextView[] tvStars = new TextView[5];
        for (int i = 0; i < 5; i++) {
            // n is a final copy of i + 1 for the listener, so tapping the third star selects 3.
            final int n = i + 1;
            tvStars[i] = Ui.tv(a, "☆", 34, Ui.O, false);
            tvStars[i].setGravity(Gravity.CENTER);
            tvStars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stars[0] = n;
                    paint(tvStars, n);
                }
            });
            starRow.addView(tvStars[i], Ui.lpw(1f));
        }
        // Draws the prefilled choice before the sheet opens; with no earlier rating all five stay
        // empty.
        paint(tvStars, stars[0]);
        body.addView(starRow, Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
        body.addView(Ui.label(a, "تعليق (اختياري)"));
        final EditText txt = Ui.edit(a, "", 3);
        if (mine != null) txt.setText(Fs.s(mine, "text"));
        body.addView(txt);
        final TextView submitBtn = Ui.btn(a, "إرسال التقييم", Ui.P, -1, null);
        body.addView(submitBtn, Ui.mar(Ui.lp(-1, -2), 0, 12, 0, 0));
        // The submit listener is set after the sheet exists because success must dismiss d.
        final Dialog d = Ui.sheet(a, body);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stars[0] < 1) { s.toast("اختر عدد النجوم"); return; }
                submitBtn.setEnabled(false);
                submitBtn.setText("⏳");
                String t = txt.getText().toString().trim();
                // The comment is trimmed first, then cut; a 250-character comment keeps its first
                // 200.
                if (t.length() > 200) t = t.substring(0, 200);
                final int fStars = stars[0];
                final String fText = t;
                Bg.run(new Bg.Work<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> run() throws Exception {
                        LinkedHashMap<String, Object> f = new LinkedHashMap<String, Object>();
                        f.put("sellerUid", seller);
                        f.put("raterUid", Auth.uid());
                        // The display name is capped at 60 characters before it is stored with the
                        // rating.
                        f.put("raterName", Auth.name().length() > 60 ? Auth.name().substring(0, 60) : Auth.name());
                        f.put("stars", (long) fStars);
                        f.put("text", fText);
                        // createdAt is the device clock in milliseconds, the value fetch sorts by.
                        f.put("createdAt", System.currentTimeMillis());
                        // Fs.enc encodes the combined seller_rater id for the path, so rating
                        // again patches the same doc.
                        Auth.patch("ratings/" + Fs.enc(seller + "_" + Auth.uid()), f);
                        // Refetching after the write returns the list fill redraws, so the average
                        // already includes the new rating.
                        return fetch(seller);
                    }
                }, new Bg.Ok<List<Map<String, Object>>>() {
                    @Override
                    public void ok(List<Map<String, Object>> ratings) {
                        d.dismiss();
                        s.toast("شكراً، تم حفظ تقييمك ✓");
                        fill(s, box, seller, ratings);
                    }
                }, new Bg.Fail() {
                    @Override
                    public void err(Exception e) {
                        submitBtn.setEnabled(true);
                        submitBtn.setText("إرسال التقييم");
                        // A 403 gets its own message and other errors go through Auth.arErr; the
                        // button is restored first so the user can retry.
                        s.toast(e instanceof Fs.Err && ((Fs.Err) e).code == 403
                                ? "غير مسموح بالتقييم" : Auth.arErr(e));
                    }
                });
            }
        });
    }

    /**
     * Fills the first stars entries and empties the rest; 0 empties all five and any value over 5
     * fills all five.
     */
    static void paint(TextView[] tv, int stars) {
        for (int i = 0; i < 5; i++) tv[i].setText(i < stars ? "★" : "☆");
    }
}
