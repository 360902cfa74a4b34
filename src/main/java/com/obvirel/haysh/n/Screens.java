/*
 * Draws every page that MainAct.render asks for: show switches on the Nav id and fills the given
 * column. Home, search, cats, list, ad, seller, favs and pharm are built here from S's caches; a
 * missing cache adds a spinner, loads in the background and re-renders while the same Nav is still
 * current. me, new, inbox, chat and admin are handed to Account, Chats and Admin. The small view
 * helpers (box, sec, empty, spin, retry, grid, spinner, statsC, lightbox) and toast/fail are shared
 * with those classes, and onResult routes picker results back to whoever started them.
 */
package com.obvirel.haysh.n;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** The screens and the view helpers they share. */
public class Screens {
    /** Fuel rows of settings/prices: [key, label]; Admin.pricesForm edits the same keys. */
    static final String[][] PF = {{"benzin", "بنزين (لتر)"}, {"diesel", "مازوت (لتر)"}, {"gas", "غاز (جرة)"}};
    /** Exchange rows of settings/prices: [key, label]. */
    static final String[][] PR = {{"usd", "دولار أمريكي"}, {"try", "ليرة تركية"}, {"eur", "يورو"}};

    final MainAct a;
    /** City shown on the pharm screen; Admin.pharmForm sets it to the city just saved. */
    String pcity = "";
    /** Search results per query key (category or city + sort), dropped with the feed. */
    final Map<String, List<Ad>> found = new HashMap<>();
    /** One background try per load of prices and pharmacies, so a failing fetch is not repeated on every render. */
    boolean prTry, phTry;
    /** The Nav whose ad was last counted as viewed; the Nav whose load is in flight. */
    MainAct.Nav viewed, busy;
    /** S.feedLoaded as the last search render saw it. */
    boolean seenFeed;

    Screens(MainAct a) { this.a = a; }

    // ---- routing -----------------------------------------------------------------------------
    void show(MainAct.Nav n, LinearLayout c) {
        String v = n.screen;
        if (v.equals("home")) home(n, c);
        else if (v.equals("search")) search(n, c);
        else if (v.equals("cats")) cats(c);
        else if (v.equals("list")) list(n, c);
        else if (v.equals("ad")) ad(n, c);
        else if (v.equals("seller")) seller(n, c);
        else if (v.equals("favs")) favs(c);
        else if (v.equals("pharm")) pharm(c);
        else if (v.equals("me")) Account.me(this, n, c);
        else if (v.equals("new")) Account.newAd(this, n, c);
        else if (v.equals("inbox")) Chats.inbox(this, n, c);
        else if (v.equals("chat")) Chats.chat(this, n, c);
        else if (v.equals("admin")) Admin.screen(this, n, c);
        else c.addView(empty("الصفحة غير موجودة"));
    }

    /** Each picker result goes back to the class that asked for it. */
    void onResult(int rc, int res, Intent d) {
        if (rc == Admin.RQ_CATIMG) Admin.onResult(this, rc, res, d);
        else if (rc == Chats.RQ_CHATIMG) Chats.onResult(this, rc, res, d);
        else Account.onResult(this, rc, res, d);
    }

    /**
     * Wraps the text in a plain-text send intent shown through a chooser. If starting the chooser
     * throws, a toast appears instead of the exception leaving this method.
     */
    void share(String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        try { a.startActivity(Intent.createChooser(i, "مشاركة عبر")); } catch (Exception e) { toast("تعذّرت المشاركة"); }
    }

    // ---- shared helpers ----------------------------------------------------------------------
    void toast(String m) { Ui.toast(a, m); }
    /**
     * The common error path for the screen classes: the exception is turned into a message by
     * Auth.arErr and shown as a toast.
     */
    void fail(Exception e) { toast(Auth.arErr(e)); }

    /** A card around v, spanning the column with side margins. */
    LinearLayout box(View v) {
        // Demo.NEWD picks between the sticker and the bordered background, and widens the right
        // and bottom padding to 18 and 16 instead of 14 and 12.
        LinearLayout b = Ui.col(a);
        b.setBackground(Demo.NEWD ? Ui.sticker(Color.WHITE, 14) : Ui.box(Color.WHITE, 14, Ui.B));
        b.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(Demo.NEWD ? 18 : 14), Ui.dp(Demo.NEWD ? 16 : 12));
        b.addView(v, Ui.lp(-1, -2));
        // The 12/6 margins are set on the card itself, so callers add it with a bare
        // c.addView(box(...)); passing other layout params there would replace these margins.
        b.setLayoutParams(Ui.mar(Ui.lp(-1, -2), 12, 6, 12, 6));
        return b;
    }

    /** A section title with an optional action chip at the far end. */
    View sec(String title, String act, View.OnClickListener l) {
        // The title gets weight 1, which pushes the chip to the far end of the row. When act is
        // null, l is never used.
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(4));
        r.addView(Ui.tv(a, title, 16, Ui.T, true), Ui.lpw(1));
        if (act != null) r.addView(Ui.chip(a, act, false, l));
        return r;
    }

    /**
     * The text is centred, muted, with 36dp of vertical padding. Newlines in m give the multi-line
     * empty states used by search and favs.
     */
    TextView empty(String m) {
        TextView t = Ui.tv(a, m, 15, Ui.M, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(24), Ui.dp(36), Ui.dp(24), Ui.dp(36));
        t.setLayoutParams(Ui.lp(-1, -2));
        return t;
    }

    View spin() {
        ProgressBar p = new ProgressBar(a);
        // The "spin" tag is what retry searches for. A spinner built any other way would stay on
        // screen next to the error message.
        p.setTag("spin");
        p.setPadding(0, Ui.dp(28), 0, Ui.dp(28));
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2); lp.gravity = Gravity.CENTER_HORIZONTAL;
        p.setLayoutParams(lp);
        return p;
    }

    /** Replaces the spinner left in c by the message and a retry button. */
    void retry(LinearLayout c, String msg, final Runnable r) {
        // The scan runs from the last child to the first, so removing child i never shifts the
        // indexes still to be visited. Every spin-tagged child is removed, and other views stay
        // untouched.
        for (int i = c.getChildCount() - 1; i >= 0; i--) if ("spin".equals(c.getChildAt(i).getTag())) c.removeViewAt(i);
        // The message is appended below whatever the screen had already drawn above the spinner,
        // such as the filter box or the headings.
        c.addView(empty("⚠️ " + msg));
        // r runs on each tap. Callers pass a runnable that calls a.render(), sometimes after
        // invalidating a cache, so the screen is rebuilt rather than patched.
        c.addView(Ui.btn(a, "↻ إعادة المحاولة", Color.WHITE, Ui.T, new View.OnClickListener() { public void onClick(View v) { r.run(); } }),
                Ui.mar(Ui.lp(-1, -2), 40, 0, 40, 12));
    }

    /** A spinner over items with sel picked (the first item when sel is not listed). */
    Spinner spinner(List<String> items, String sel) {
        Spinner sp = new Spinner(a);
        // The adapter holds its own copy of items, so later changes to the caller's list don't
        // alter the choices. The copy keeps the order, so indexOf on the original still gives the
        // right position.
        ArrayAdapter<String> ad = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, new ArrayList<>(items)) {
            @Override public View getView(int p, View cv, ViewGroup g) { return paint(super.getView(p, cv, g)); }
            @Override public View getDropDownView(int p, View cv, ViewGroup g) { return paint(super.getDropDownView(p, cv, g)); }
            // The closed view and each drop-down row both pass through paint, so colour, size, RTL
            // direction and padding match. Rows that are not TextViews only get the card
            // background.
            View paint(View v) {
                if (v instanceof TextView) { TextView t = (TextView) v; t.setTextColor(Ui.T); t.setTextSize(15); t.setTextDirection(View.TEXT_DIRECTION_ANY_RTL); t.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10)); }
                v.setBackgroundColor(Ui.CARD);
                return v;
            }
        };
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        // When sel is null or absent, i is -1 and no selection is made, so the adapter's first
        // item shows. For example, items [A, B, C] with sel "B" select index 1, while sel "Z"
        // leaves A.
        int i = sel == null ? -1 : items.indexOf(sel);
        if (i >= 0) sp.setSelection(i);
        sp.setBackground(Ui.box(Color.WHITE, 8, Ui.B));
        Ui.rtl(sp);
        return sp;
    }

    /** A row of counters, each {value, label}, with l[i] run when the i-th is tapped. */
    View statsC(View.OnClickListener[] l, String[][] st) {
        // Each counter has weight 1, so all entries share the row equally. st[i][0] is the large
        // value and st[i][1] the small label under it.
        LinearLayout r = Ui.row(a);
        r.setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(8), Ui.dp(4));
        for (int i = 0; i < st.length; i++) {
            LinearLayout c = Ui.col(a); c.setGravity(Gravity.CENTER);
            c.setPadding(0, Ui.dp(10), 0, Ui.dp(10));
            c.setBackground(Ui.box(Ui.PL, 14, Ui.PLB));
            TextView nv = Ui.tv(a, st[i][0], 20, Ui.P, true); nv.setGravity(Gravity.CENTER);
            TextView lv = Ui.tv(a, st[i][1], 12, Ui.M, false); lv.setGravity(Gravity.CENTER);
            c.addView(nv); c.addView(lv);
            // l may be null or shorter than st; counters past its end get no listener. For
            // example, three stats with two listeners leave the third inert.
            if (l != null && i < l.length) c.setOnClickListener(l[i]);
            r.addView(c, Ui.mar(Ui.lpw(1), 4, 0, 4, 0));
        }
        return r;
    }

    /** Ads two to a row; a tap opens the ad. */
    void grid(LinearLayout wrap, List<Ad> ads) {
        // row starts null and is only created at even indexes, so an empty list builds nothing.
        // The odd-size filler below only runs when a row already exists.
        LinearLayout row = null;
        for (int i = 0; i < ads.size(); i++) {
            // Every even index opens a new row. Five ads open rows at 0, 2 and 4, holding two, two
            // and one card.
            if (i % 2 == 0) { row = Ui.row(a); row.setGravity(Gravity.TOP); row.setPadding(Ui.dp(8), 0, Ui.dp(8), 0); wrap.addView(row, Ui.lp(-1, -2)); }
            row.addView(card(ads.get(i)), Ui.mar(Ui.lpw(1), 4, 4, 4, 4));
        }
        // An odd count leaves a filler so the last card keeps half the width.
        if (ads.size() % 2 == 1) row.addView(new View(a), Ui.mar(Ui.lpw(1), 4, 4, 4, 4));
    }

    /**
     * The card holds a 120dp photo frame, the title clipped to two lines, the price from S.fmtA
     * and a city/age line. A tap navigates by ad id only, so the ad screen does its own lookup
     * rather than using this object.
     */
    View card(final Ad ad) {
        LinearLayout c = Ui.col(a);
        c.setBackground(Demo.NEWD ? Ui.sticker(Color.WHITE, 14) : Ui.box(Color.WHITE, 14, Ui.B));
        c.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(Demo.NEWD ? 10 : 6), Ui.dp(Demo.NEWD ? 12 : 8));
        FrameLayout ph = new FrameLayout(a);
        ImageView iv = new ImageView(a); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackgroundColor(Ui.PL); Ui.clip(iv, 10);
        // An empty thumb leaves just the PL-coloured background in the frame.
        if (ad.thumb.length() > 0) Img.set(iv, ad.thumb, 300);
        ph.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // Only one badge shows, by precedence: sold wins over featured, and featured wins over
        // hidden. A featured ad that is also sold gets the sold text on the R colour.
        String tag = ad.sold ? "تم البيع" : ad.featured() ? "⭐ مميز" : ad.hidden ? "مخفي" : "";
        if (tag.length() > 0) {
            TextView t = Ui.tv(a, tag, 11, Color.WHITE, true);
            t.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(8), Ui.dp(2));
            t.setBackground(Ui.box(ad.sold ? Ui.R : ad.featured() ? Ui.O : Ui.M, 8, 0));
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            tp.setMargins(Ui.dp(6), Ui.dp(6), Ui.dp(6), 0);
            ph.addView(t, tp);
        }
        c.addView(ph, Ui.lp(-1, Ui.dp(120)));
        TextView tt = Ui.tv(a, ad.title, 14, Ui.T, true);
        tt.setMaxLines(2); tt.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(tt, Ui.mar(Ui.lp(-1, -2), 2, 6, 2, 0));
        c.addView(Ui.tv(a, S.fmtA(ad), 14, Ui.P, true), Ui.mar(Ui.lp(-1, -2), 2, 2, 2, 0));
        TextView mt = Ui.tv(a, "📍 " + ad.city + " · " + S.ago(ad.ts), 11, Ui.M, false);
        mt.setSingleLine(true); mt.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(mt, Ui.mar(Ui.lp(-1, -2), 2, 2, 2, 0));
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.go("ad", ad.id); } });
        return c;
    }

    /** Full-screen photo viewer: pinch to zoom, swipe for the next or previous photo, tap to close. */
    void lightbox(final List<String> pics, int at) {
        // With a null or empty list, no dialog is created.
        if (pics == null || pics.isEmpty()) return;
        final Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout f = new FrameLayout(a); f.setBackgroundColor(0xFF000000);
        final ZoomIv z = new ZoomIv(a);
        final TextView cnt = Ui.tv(a, "", 14, Color.WHITE, true);
        // at is clamped into range and kept in a one-element array so the listeners can change it.
        // at=7 with 3 pics starts at index 2; at=-1 starts at 0.
        final int[] i = {Math.max(0, Math.min(at, pics.size() - 1))};
        // load is the only place that shows photo i[0] and sets the "k / n" counter, so the first
        // display and every swipe stay in step.
        final Runnable load = new Runnable() { public void run() {
            Img.set(z, pics.get(i[0]), 1200); cnt.setText((i[0] + 1) + " / " + pics.size()); } };
        z.cb = new ZoomIv.Cb() {
            public void tap() { d.dismiss(); }
            // Swipes past either end are ignored rather than wrapping. At the last photo, a
            // next-swipe leaves i[0] unchanged.
            public void swipe(boolean next) {
                int k = i[0] + (next ? 1 : -1);
                if (k >= 0 && k < pics.size()) { i[0] = k; load.run(); }
            }
        };
        f.addView(z, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cp.topMargin = Ui.dp(24);
        f.addView(cnt, cp);
        TextView x = Ui.tv(a, "✕", 24, Color.WHITE, true);
        x.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
        x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
        f.addView(x, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        d.setContentView(f);
        // The first photo and the counter are set before show, so the dialog opens with content.
        load.run();
        d.show();
    }

    /** Loads in the background; re-renders on success while n is still the current screen. */
    void later(final MainAct.Nav n, final LinearLayout c, final Bg.Work<Boolean> w) {
        // A spinner is added on every call, so each render of a loading screen shows one, even
        // when no new load starts.
        c.addView(spin());
        // A render while the load runs (another load finishing) only shows the spinner again.
        if (busy == n) return;
        // busy marks n as loading until one of the callbacks clears it. Both callbacks clear it
        // before anything else, so after a failure the next render can start the load again.
        busy = n;
        // The screen is rebuilt only while a.still(n) holds. That render finds whatever cache the
        // work filled. If the user left, the cached result is still there for a later visit.
        Bg.run(w, new Bg.Ok<Boolean>() { public void ok(Boolean r) { busy = null; if (a.still(n)) a.render(); } },
            new Bg.Fail() { public void err(Exception e) { busy = null;
                // On failure, retry swaps the spinner in c, the column from the render that
                // started the load. Its button re-renders, which calls later() again with busy
                // already cleared.
                if (a.still(n)) retry(c, Auth.arErr(e), new Runnable() { public void run() { a.render(); } }); } });
    }

    /** Newest first. */
    static void byTs(List<Ad> l) {
        // Passing y before x to Long.compare sorts ts descending. Collections.sort is stable, so
        // ads with equal timestamps keep their relative order.
        Collections.sort(l, new Comparator<Ad>() { public int compare(Ad x, Ad y) { return Long.compare(y.ts, x.ts); } });
    }

    // ---- home --------------------------------------------------------------------------------
    void home(final MainAct.Nav n, final LinearLayout c) {
        // The effective city drives the chip, the pharmacy card, the city query and the city
        // section. pickCity changes it and renders again.
        final String city = S.effCity();
        // search bar + city choice
        LinearLayout top = Ui.row(a); top.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(4));
        TextView sb = Ui.tv(a, "🔍 ابحث في سوق الريف…", 14, Ui.M, false);
        sb.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
        sb.setBackground(Ui.box(Color.WHITE, 8, Ui.B));
        sb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.go("search", null); } });
        top.addView(sb, Ui.lpw(1));
        TextView cityChip = Ui.chip(a, "📍 " + city + " ▾", true, new View.OnClickListener() { public void onClick(View v) { pickCity(); } });
        top.addView(cityChip, Ui.mar(Ui.lp(-2, -2), 8, 0, 0, 0));
        c.addView(top);

        // The promo banner is added only when Promo.on() is true.
        if (Promo.on()) c.addView(promo());

        // category strip
        c.addView(sec("الأقسام", "عرض الكل", new View.OnClickListener() { public void onClick(View v) { a.go("cats", null); } }));
        HorizontalScrollView hs = new HorizontalScrollView(a); hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = Ui.row(a); strip.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        for (final S.Cat k : S.CATS)
            strip.addView(Ui.chip(a, k.icon + " " + k.name, false, new View.OnClickListener() { public void onClick(View v) { a.go("list", k.id); } }),
                    Ui.mar(Ui.lp(-2, -2), 3, 2, 3, 2));
        hs.addView(strip); c.addView(hs);

        // While the feed is not loaded, the one-try flags for prices and pharmacies are reset, so
        // a fresh feed load also gives those two fetches another chance.
        if (!S.feedLoaded) { prTry = false; phTry = false; }
        // Both cards draw from what is already cached, or start their own fetch. They are added
        // before the feed spinner, so they show while the feed loads.
        pricesCard(n, c);
        pharmCard(n, c, city);

        if (!S.feedLoaded) {
            // The work has no throws clause and returns true whatever happens. Feed problems are
            // read from S.feedErr on the next render, in the check below.
            later(n, c, new Bg.Work<Boolean>() { public Boolean run() { S.loadFeed(false); return true; } });
            return;
        }
        // An empty feed with an error shows the retry state. A spinner is added first only so that
        // retry has one to remove. The retry invalidates the feed so the next render loads it
        // again.
        if (S.feed.isEmpty() && S.feedErr.length() > 0) {
            c.addView(spin()); retry(c, S.feedErr, new Runnable() { public void run() { S.invalidateFeed(); a.render(); } });
            return;
        }
        // featured ads on top
        List<Ad> feat = new ArrayList<>();
        // Sold featured ads are kept out of this strip but still appear in the grids below.
        for (Ad x : S.feed) if (x.featured() && !x.sold) feat.add(x);
        if (!feat.isEmpty()) {
            c.addView(sec("⭐ إعلانات مميزة", null, null));
            HorizontalScrollView fs = new HorizontalScrollView(a); fs.setHorizontalScrollBarEnabled(false);
            LinearLayout fr = Ui.row(a); fr.setGravity(Gravity.TOP); fr.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
            // Strip cards get a fixed 160dp width instead of the half-width weight that grid uses.
            for (Ad x : feat) fr.addView(card(x), Ui.mar(Ui.lp(Ui.dp(160), -2), 4, 4, 4, 4));
            fs.addView(fr); c.addView(fs);
            Ui.autoScroll(fs);
        }
        // the city's ads: those in the feed plus one city query per fresh feed
        if (!S.cityTry.contains(city)) {
            // The city is marked before its query starts, so renders while it runs don't start
            // another. No failure callback is passed, so a failed query is neither shown nor
            // repeated while the mark stays.
            S.cityTry.add(city);
            // The result is stored in S.cityAds under this city, then the screen re-renders if the
            // home Nav is still current.
            Bg.run(new Bg.Work<List<Ad>>() { public List<Ad> run() throws Exception { return S.query("city", city, false, S.LIST_PAGE, 0L); } },
                new Bg.Ok<List<Ad>>() { public void ok(List<Ad> r) { S.cityAds.put(city, r); if (a.still(n)) a.render(); } }, null);
        }
        List<Ad> mine = new ArrayList<>(), rest = new ArrayList<>();
        // The feed is split by exact city match: ads for this city go to mine, all others to rest.
        for (Ad x : S.feed) if (x.city.equals(city)) mine.add(x); else rest.add(x);
        List<Ad> more = S.cityAds.get(city);
        // Query results are merged in only if mine doesn't already contain them, a test that
        // relies on Ad.equals. The merged list is then sorted newest first.
        if (more != null) for (Ad x : more) if (!mine.contains(x)) mine.add(x);
        byTs(mine);
        c.addView(sec("📍 إعلانات " + city, null, null));
        // The city heading is always drawn, with an empty message when neither the feed nor the
        // query gave ads for the city.
        if (mine.isEmpty()) c.addView(empty("لا توجد إعلانات في " + city + " بعد"));
        else grid(c, mine);
        if (!rest.isEmpty()) { c.addView(sec("🆕 أحدث الإعلانات", null, null)); grid(c, rest); }
        // The load-more button is offered only while S.feedEnd is false.
        if (!S.feedEnd) {
            final TextView mb = Ui.btn(a, "المزيد من الإعلانات", Color.WHITE, Ui.P, null);
            mb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The button is disabled and shows an hourglass while a page loads, so repeated
                // taps don't start parallel loads. The render that follows replaces it.
                mb.setEnabled(false); mb.setText("⏳");
                Bg.run(new Bg.Work<Boolean>() { public Boolean run() { S.loadFeed(true); return true; } },
                    new Bg.Ok<Boolean>() { public void ok(Boolean r) {
                        // A page-load error is toasted even if the user has moved on, but the
                        // render only happens while the home Nav is current.
                        if (S.feedErr.length() > 0) toast(S.feedErr);
                        // The scroll offset is read before render and restored in a post, after
                        // the rebuilt column is laid out, so the user doesn't jump back to the
                        // top.
                        if (a.still(n)) { final int y = a.sv.getScrollY(); a.render(); a.sv.post(new Runnable() { public void run() { a.sv.scrollTo(0, y); } }); } } }, null);
            } });
            c.addView(mb, Ui.mar(Ui.lp(-1, -2), 40, 8, 40, 16));
        }
    }

    void pickCity() {
        // The items are the entries of S.CITIES, so index i of the tap maps straight back to
        // cs[i].
        final String[] cs = S.CITIES.toArray(new String[0]);
        new AlertDialog.Builder(a, Ui.dlgTheme()).setTitle("اختر مدينتك")
            .setItems(cs, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                // S.setCity, Ui.theme and a.applyTheme all run before render, so the rebuilt views
                // are created after the city and theme change.
                S.setCity(cs[i]); Ui.theme(cs[i]); a.applyTheme(); a.render();
            } }).show();
    }

    /** The promo banner; a tap lists the plans and opens a support chat. */
    View promo() {
        // Colours, title, subtitle and optional image all come from Promo. The whole row is
        // clickable and opens plans().
        LinearLayout p = Ui.row(a);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, Promo.colors());
        g.setCornerRadius(Ui.dp(20));
        p.setBackground(g);
        p.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        LinearLayout tx = Ui.col(a);
        tx.addView(Ui.tv(a, Promo.title(), 16, Promo.text(), true));
        tx.addView(Ui.tv(a, Promo.sub(), 12, Promo.subText(), false));
        p.addView(tx, Ui.lpw(1));
        if (Promo.img().length() > 0) {
            ImageView iv = new ImageView(a); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); Ui.clip(iv, 12);
            Img.set(iv, Promo.img(), 200);
            p.addView(iv, Ui.mar(Ui.lp(Ui.dp(56), Ui.dp(56)), 8, 0, 0, 0));
        }
        p.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { plans(); } });
        p.setLayoutParams(Ui.mar(Ui.lp(-1, -2), 12, 8, 12, 4));
        return p;
    }

    void plans() {
        LinearLayout c = Ui.col(a);
        c.addView(Ui.tv(a, Promo.ptitle(), 17, Ui.T, true));
        c.addView(Ui.tv(a, Promo.pnote(), 13, Ui.M, false), Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 8));
        // The sheet exists only after Ui.sheet returns, so the chips reach it through a
        // one-element array that is filled at the end. The null check skips dismissal if it was
        // never set.
        final Dialog[] d = new Dialog[1];
        for (final String[] pl : Promo.plans()) {
            LinearLayout r = Ui.row(a);
            r.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
            r.setBackground(Ui.box(Ui.PL, 14, Ui.PLB));
            // Each plan is a pair. pl[0] is shown with a star and pl[1] at the end of the row, and
            // both go into the support message.
            r.addView(Ui.tv(a, "⭐ " + pl[0], 15, Ui.T, true), Ui.lpw(1));
            r.addView(Ui.tv(a, pl[1], 15, Ui.P, true));
            r.addView(Ui.chip(a, "تواصل", true, new View.OnClickListener() { public void onClick(View v) {
                if (d[0] != null) d[0].dismiss();
                String w = Promo.welcome(S.effCity());
                // The message is Promo.welcome for the current city plus a newline when that text
                // is non-empty, then the chosen plan. With an empty welcome, only the plan line is
                // sent.
                Chats.startSupport(Screens.this, (w.length() > 0 ? w + "\n" : "") + "أريد إعلاناً مميزاً: " + pl[0] + " (" + pl[1] + ")");
            } }), Ui.mar(Ui.lp(-2, -2), 8, 0, 0, 0));
            c.addView(r, Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        }
        d[0] = Ui.sheet(a, c);
    }

    /** Today's prices from settings/prices, fuel rows then exchange rows. */
    void pricesCard(final MainAct.Nav n, LinearLayout c) {
        // prTry is set before the fetch starts, so renders during the fetch, or after a failure,
        // don't start it again. home clears the flag whenever the feed is not loaded.
        if (!S.pricesLoaded && !prTry) {
            prTry = true;
            Bg.run(new Bg.Work<Boolean>() { public Boolean run() throws Exception { S.loadPrices(false); return true; } },
                new Bg.Ok<Boolean>() { public void ok(Boolean r) { if (S.prices != null && a.still(n)) a.render(); } }, null);
        }
        Map<String, Object> p = S.prices;
        if (p == null) return;
        LinearLayout b = Ui.col(a);
        b.addView(Ui.tv(a, "💰 أسعار اليوم" + (Fs.s(p, "cur").length() > 0 ? " (" + Fs.s(p, "cur") + ")" : ""), 15, Ui.T, true));
        int k = 0;
        // Fuel rows come before exchange rows. A key whose value is missing or not a Number is
        // skipped, and k counts the rows actually drawn.
        for (String[][] rows : new String[][][]{PF, PR}) for (String[] f : rows) {
            if (!(p.get(f[0]) instanceof Number)) continue;
            LinearLayout r = Ui.row(a); r.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
            r.addView(Ui.tv(a, f[1], 14, Ui.M, false), Ui.lpw(1));
            r.addView(Ui.tv(a, S.nf(((Number) p.get(f[0])).doubleValue()), 14, Ui.T, true));
            b.addView(r); k++;
        }
        // With no numeric row the whole card is dropped, even when a note, source or currency is
        // set.
        if (k == 0) return;
        if (Fs.s(p, "note").length() > 0) b.addView(Ui.tv(a, Fs.s(p, "note"), 12, Ui.M, false));
        // updatedAt counts only when positive. Source and age share one line, which is omitted
        // when both are empty.
        String src = Fs.s(p, "source"), at = Fs.n(p, "updatedAt") > 0 ? S.ago((long) Fs.n(p, "updatedAt")) : "";
        if (src.length() + at.length() > 0) b.addView(Ui.tv(a, (src.length() > 0 ? "المصدر: " + src + "  " : "") + at, 11, Ui.M, false));
        c.addView(box(b));
    }

    /** Pharmacies on duty now in the city; a tap opens the pharm screen. */
    void pharmCard(final MainAct.Nav n, LinearLayout c, String city) {
        // phTry gives the same one-try rule as prices. Unlike pricesCard, the success callback
        // re-renders without checking S.pharm.
        if (S.pharm == null && !phTry) {
            phTry = true;
            Bg.run(new Bg.Work<Boolean>() { public Boolean run() throws Exception { S.loadPharm(); return true; } },
                new Bg.Ok<Boolean>() { public void ok(Boolean r) { if (a.still(n)) a.render(); } }, null);
        }
        if (S.pharm == null) return;
        // At most the first two entries from S.pNow(city) are listed. The card always ends with
        // the see-all line, even when no entry exists.
        List<Map<String, Object>> on = S.pNow(city);
        LinearLayout b = Ui.col(a);
        b.addView(Ui.tv(a, "💊 الصيدليات المناوبة في " + city, 15, Ui.T, true));
        if (on.isEmpty()) b.addView(Ui.tv(a, "لا توجد صيدلية مناوبة مسجلة الآن", 13, Ui.M, false));
        for (int i = 0; i < Math.min(2, on.size()); i++)
            b.addView(Ui.tv(a, "• " + Fs.s(on.get(i), "name") + (Fs.s(on.get(i), "area").length() > 0 ? " — " + Fs.s(on.get(i), "area") : ""), 14, Ui.P, false));
        b.addView(Ui.tv(a, "عرض الكل ›", 12, Ui.M, true));
        View bx = box(b);
        // The tap resets pcity to the current effective city before navigating, so the pharm
        // screen opens on the home city even if another city chip was picked there earlier.
        bx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pcity = S.effCity(); a.go("pharm", null); } });
        c.addView(bx);
    }

    // ---- cats / list -------------------------------------------------------------------------
    void cats(LinearLayout c) {
        // Tiles go three to a row. Each shows k.img when set, otherwise the icon, and opens the
        // list screen for its id.
        a.title.setText("الأقسام");
        LinearLayout row = null; int i = 0;
        for (final S.Cat k : S.CATS) {
            if (i % 3 == 0) { row = Ui.row(a); row.setGravity(Gravity.TOP); row.setPadding(Ui.dp(8), 0, Ui.dp(8), 0); c.addView(row, Ui.lp(-1, -2)); }
            LinearLayout t = Ui.col(a); t.setGravity(Gravity.CENTER_HORIZONTAL);
            t.setPadding(Ui.dp(6), Ui.dp(10), Ui.dp(6), Ui.dp(10));
            t.setBackground(Ui.box(Color.WHITE, 14, Ui.B));
            if (k.img.length() > 0) {
                ImageView iv = new ImageView(a); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); Ui.clip(iv, 12);
                Img.set(iv, k.img, 160);
                t.addView(iv, Ui.lp(Ui.dp(48), Ui.dp(48)));
            } else { TextView ic = Ui.tv(a, k.icon, 30, Ui.T, false); ic.setGravity(Gravity.CENTER); t.addView(ic); }
            TextView nm = Ui.tv(a, k.name, 13, Ui.T, true); nm.setGravity(Gravity.CENTER); nm.setMaxLines(2);
            t.addView(nm, Ui.mar(Ui.lp(-1, -2), 0, 6, 0, 0));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.go("list", k.id); } });
            row.addView(t, Ui.mar(Ui.lpw(1), 4, 4, 4, 4));
            i++;
        }
        // The last row is padded with empty weighted views so its tiles keep a third of the width.
        // Seven categories leave i at 7, and two fillers bring it to 9. With no categories the
        // loop doesn't run.
        while (i % 3 != 0) { row.addView(new View(a), Ui.mar(Ui.lpw(1), 4, 4, 4, 4)); i++; }
    }

    void list(final MainAct.Nav n, LinearLayout c) {
        // n.arg is the category id that the home strip and cats tiles pass to a.go("list", id).
        final S.Cat k = S.cat(n.arg);
        a.title.setText(k.name);
        c.addView(sec(k.icon + " " + k.name, null, null));
        HorizontalScrollView hs = new HorizontalScrollView(a); hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = Ui.row(a); strip.setPadding(Ui.dp(10), 0, Ui.dp(10), Ui.dp(4));
        for (final String s : k.subs)
            strip.addView(Ui.chip(a, s, false, new View.OnClickListener() { public void onClick(View v) {
                // Every filter is reset first, and only the category and subcategory are set, so
                // earlier search choices don't carry into this search.
                clearFilters(); a.fCat = k.id; a.fSub = s; a.go("search", null); } }), Ui.mar(Ui.lp(-2, -2), 3, 2, 3, 2));
        hs.addView(strip); c.addView(hs);
        List<Ad> l = S.catData.get(k.id);
        // catData is keyed by category id. A cached empty list counts as loaded and shows the
        // empty message below, instead of starting another load.
        if (l == null) {
            later(n, c, new Bg.Work<Boolean>() { public Boolean run() throws Exception {
                // Up to twice S.LIST_PAGE ads are requested, sorted newest first and cached before
                // the render that later() triggers.
                List<Ad> r = S.query("category", k.id, false, S.LIST_PAGE * 2, 0L); byTs(r); S.catData.put(k.id, r); return true; } });
            return;
        }
        if (l.isEmpty()) c.addView(empty("لا توجد إعلانات في هذا القسم بعد"));
        else grid(c, l);
    }

    // ---- search ------------------------------------------------------------------------------
    static final String ALL = "الكل";

    /**
     * Every search field on a returns to neutral: empty strings, zero bounds (no bound in filter),
     * both checkboxes off and the newest-first sort.
     */
    void clearFilters() {
        a.fQ = ""; a.fCat = ""; a.fSub = ""; a.fCity = ""; a.fCur = ""; a.fCond = ""; a.fSc = "";
        a.fMin = 0; a.fMax = 0; a.fPhotos = false; a.fTrusted = false; a.fSort = "new";
    }

    /**
     * The form is rebuilt from a's filter fields on each render. The widgets write back only when
     * go runs, so changes not yet submitted are gone after any render.
     */
    void search(final MainAct.Nav n, final LinearLayout c) {
        a.title.setText("البحث");
        LinearLayout f = Ui.col(a);
        final EditText q = Ui.edit(a, "ماذا تبحث عنه؟", 1);
        q.setText(a.fQ); q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        f.addView(q);
        // category, then its subcategories
        final List<String> cn = new ArrayList<>(); cn.add(ALL);
        for (S.Cat k : S.CATS) cn.add(k.name);
        String curCat = ALL;
        // The category spinner shows the name of the category whose id equals a.fCat, or ALL when
        // none matches.
        for (S.Cat k : S.CATS) if (k.id.equals(a.fCat)) curCat = k.name;
        f.addView(Ui.label(a, "القسم"));
        final Spinner sCat = spinner(cn, curCat); f.addView(sCat);
        final List<String> sn = new ArrayList<>(); sn.add(ALL);
        // Subcategories come from the category already applied. Picking another category in the
        // spinner doesn't refresh this list until a search runs.
        if (a.fCat.length() > 0) sn.addAll(S.cat(a.fCat).subs);
        // sSub is always built, so go can read it. When a.fCat is empty it is not added to the
        // form and holds only ALL, so go reads position 0.
        final Spinner sSub = spinner(sn, a.fSub.length() > 0 ? a.fSub : ALL);
        if (a.fCat.length() > 0) { f.addView(Ui.label(a, "القسم الفرعي")); f.addView(sSub); }
        final List<String> ci = new ArrayList<>(); ci.add(ALL); ci.addAll(S.CITIES);
        f.addView(Ui.label(a, "المدينة"));
        final Spinner sCity = spinner(ci, a.fCity.length() > 0 ? a.fCity : ALL); f.addView(sCity);
        f.addView(Ui.label(a, "السعر"));
        LinearLayout pr = Ui.row(a);
        final EditText mn = Ui.edit(a, "من", 1), mx = Ui.edit(a, "إلى", 1);
        mn.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mx.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Bounds are filled in only when positive, with any commas in the S.nf text removed so the
        // value parses again through num.
        if (a.fMin > 0) mn.setText(S.nf(a.fMin).replace(",", ""));
        if (a.fMax > 0) mx.setText(S.nf(a.fMax).replace(",", ""));
        final List<String> cu = new ArrayList<>(); cu.add(ALL); cu.addAll(S.CUR.keySet());
        final Spinner sCur = spinner(cu, a.fCur.length() > 0 ? a.fCur : ALL);
        pr.addView(mn, Ui.mar(Ui.lpw(1), 0, 0, 4, 0)); pr.addView(mx, Ui.mar(Ui.lpw(1), 4, 0, 4, 0)); pr.addView(sCur, Ui.mar(Ui.lpw(1), 4, 0, 0, 0));
        f.addView(pr);
        final List<String> co = new ArrayList<>(); co.add(ALL); for (String s : S.COND) co.add(s);
        f.addView(Ui.label(a, "الحالة"));
        final Spinner sCond = spinner(co, a.fCond.length() > 0 ? a.fCond : ALL); f.addView(sCond);
        final CheckBox ph = new CheckBox(a); ph.setText("مع صور فقط"); ph.setTextColor(Ui.T); ph.setChecked(a.fPhotos);
        final CheckBox tr = new CheckBox(a); tr.setText("بائعون موثوقون فقط"); tr.setTextColor(Ui.T); tr.setChecked(a.fTrusted);
        // The titles-only box maps to fSc "t". Any other value means descriptions are searched as
        // well.
        final CheckBox sc = new CheckBox(a); sc.setText("البحث في العناوين فقط"); sc.setTextColor(Ui.T); sc.setChecked(a.fSc.equals("t"));
        f.addView(ph); f.addView(tr); f.addView(sc);
        // sort chips
        final String[][] so = {{"new", "الأحدث"}, {"low", "الأرخص"}, {"high", "الأغلى"}};
        // The chosen sort lives in a one-element array, so chip taps change it without a render.
        // It reaches a.fSort only when go runs.
        final String[] sort = {a.fSort};
        LinearLayout sr = Ui.row(a);
        final List<TextView> chips = new ArrayList<>();
        for (final String[] s : so) {
            final TextView ch = Ui.chip(a, s[1], s[0].equals(sort[0]), null);
            ch.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                sort[0] = s[0];
                // All three chips are restyled by comparing so[i][0] with the choice. chips is
                // filled in the order of so, so index i matches.
                for (int i = 0; i < chips.size(); i++) { boolean on = so[i][0].equals(sort[0]);
                    chips.get(i).setTextColor(on ? Color.WHITE : Ui.T); chips.get(i).setBackground(Ui.box(on ? Ui.P : Color.WHITE, 8, on ? Ui.P : Ui.B)); }
            } });
            chips.add(ch); sr.addView(ch, Ui.mar(Ui.lp(-2, -2), 3, 8, 3, 0));
        }
        f.addView(sr);
        final Runnable go = new Runnable() { public void run() {
            a.fQ = q.getText().toString().trim();
            // cn is ALL followed by the names in S.CATS order, so position minus one is the S.CATS
            // index. Position 0 (ALL), or a name not found, gives an empty category.
            int ic = cn.indexOf(sCat.getSelectedItem());
            String nc = ic > 0 ? S.CATS.get(ic - 1).id : "";
            // The subcategory is kept only if the category is unchanged and a non-ALL item is
            // picked. This reads the old a.fCat, so it must run before a.fCat is reassigned.
            a.fSub = nc.equals(a.fCat) && sSub.getSelectedItemPosition() > 0 ? (String) sSub.getSelectedItem() : "";
            a.fCat = nc;
            a.fCity = sCity.getSelectedItemPosition() > 0 ? (String) sCity.getSelectedItem() : "";
            a.fCur = sCur.getSelectedItemPosition() > 0 ? (String) sCur.getSelectedItem() : "";
            a.fCond = sCond.getSelectedItemPosition() > 0 ? (String) sCond.getSelectedItem() : "";
            // num turns empty or unparsable text into 0, which filter reads as no bound.
            a.fMin = num(mn); a.fMax = num(mx);
            a.fPhotos = ph.isChecked(); a.fTrusted = tr.isChecked(); a.fSc = sc.isChecked() ? "t" : "";
            a.fSort = sort[0];
            // The render applies the new fields and chooses the result key below from the new
            // category and city.
            a.render();
        } };
        // Any editor action, not only the search key, runs go, and the event is consumed.
        q.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView v, int id, android.view.KeyEvent e) { go.run(); return true; } });
        LinearLayout br = Ui.row(a);
        br.addView(Ui.btn(a, "🔍 بحث", Ui.P, Color.WHITE, new View.OnClickListener() { public void onClick(View v) { go.run(); } }), Ui.mar(Ui.lpw(2), 0, 0, 4, 0));
        // Clear resets the fields and renders, but found keeps its entries, so the unfiltered base
        // may come straight from cache.
        br.addView(Ui.btn(a, "مسح", Color.WHITE, Ui.T, new View.OnClickListener() { public void onClick(View v) { clearFilters(); a.render(); } }), Ui.mar(Ui.lpw(1), 4, 0, 0, 0));
        f.addView(br, Ui.mar(Ui.lp(-1, -2), 0, 10, 0, 0));
        c.addView(box(f));

        // The base list comes from one query (by category, else city, else newest); the rest of
        // the filters apply here.
        final String key = a.fCat.length() > 0 ? "c:" + a.fCat : a.fCity.length() > 0 ? "t:" + a.fCity : "all";
        // a refresh (S.invalidateFeed) drops the results too
        if (seenFeed && !S.feedLoaded) found.clear();
        // Keeping S.feedLoaded from the last search render lets the check above see a
        // loaded-to-unloaded change, which clears every cached result in found.
        seenFeed = S.feedLoaded;
        List<Ad> base = found.get(key);
        if (base == null) {
            // cat and city are copied before the work starts, so the query always matches key even
            // if the filters change while it runs.
            final String cat = a.fCat, city = a.fCity;
            later(n, c, new Bg.Work<Boolean>() { public Boolean run() throws Exception {
                // Each base query asks for up to 100 ads. A category takes precedence over a city,
                // and with neither the null-field query is used.
                List<Ad> r = cat.length() > 0 ? S.query("category", cat, false, 100, 0L)
                        : city.length() > 0 ? S.query("city", city, false, 100, 0L) : S.query(null, null, true, 100, 0L);
                found.put(key, r); return true; } });
            return;
        }
        // The count in the heading is taken after filtering, not from the base size.
        List<Ad> out = filter(base);
        c.addView(sec("النتائج (" + out.size() + ")", null, null));
        if (out.isEmpty()) c.addView(empty("🔍\nلا توجد نتائج مطابقة.\nجرّب كلمات أخرى أو خفّف الفلاتر"));
        else grid(c, out);
    }

    /**
     * Any parse failure, including empty text, gives 0. A negative number parses as given, and
     * since it is not above 0 it also disables the bound in filter.
     */
    static double num(EditText e) { try { return Double.parseDouble(e.getText().toString().trim()); } catch (Exception x) { return 0; } }

    /** Applies the text, sub, city, price, currency, condition, photo and trusted filters, then the sort. */
    List<Ad> filter(List<Ad> base) {
        // Query and fields are lowercased with Locale.ROOT, so matching ignores case without
        // locale-specific rules.
        String q = a.fQ.toLowerCase(Locale.ROOT);
        List<Ad> out = new ArrayList<>();
        for (Ad x : base) {
            // An ad passes if its title contains q or, when not limited to titles, its description
            // does. With q "bike" and fSc "t", an ad naming a bike only in its description is
            // dropped.
            if (q.length() > 0 && !x.title.toLowerCase(Locale.ROOT).contains(q)
                    && (a.fSc.equals("t") || !x.desc.toLowerCase(Locale.ROOT).contains(q))) continue;
            if (a.fCat.length() > 0 && !x.cat.equals(a.fCat)) continue;
            if (a.fSub.length() > 0 && !x.sub.equals(a.fSub)) continue;
            if (a.fCity.length() > 0 && !x.city.equals(a.fCity)) continue;
            if (a.fCur.length() > 0 && !x.cur.equals(a.fCur)) continue;
            if (a.fCond.length() > 0 && !x.cond.equals(a.fCond)) continue;
            // Both bounds are inclusive and are skipped when 0: min 100 and max 500 keep prices of
            // exactly 100 and 500.
            if (a.fMin > 0 && x.price < a.fMin) continue;
            if (a.fMax > 0 && x.price > a.fMax) continue;
            if (a.fPhotos && x.thumb.length() == 0) continue;
            if (a.fTrusted && !Rate.isTrusted(x.seller)) continue;
            out.add(x);
        }
        // For low and high, s sets the price order to ascending or descending. Any other sort
        // value, new included, gives newest first.
        if (a.fSort.equals("low") || a.fSort.equals("high")) {
            final int s = a.fSort.equals("low") ? 1 : -1;
            Collections.sort(out, new Comparator<Ad>() { public int compare(Ad x, Ad y) { return s * Double.compare(x.price, y.price); } });
        } else byTs(out);
        return out;
    }

    // ---- ad ----------------------------------------------------------------------------------
    void ad(final MainAct.Nav n, final LinearLayout c) {
        // A null arg becomes an empty id, which goes through the same cache lookup and load.
        final String id = n.arg == null ? "" : n.arg;
        final Ad ad = S.cache.get(id);
        // An entry not marked full also triggers the load, so a partial cached ad never stands in
        // for the detail page.
        if (ad == null || !ad.full) {
            c.addView(spin());
            // On success, fullAt records when this id was fetched in full, and the screen renders
            // again only while n is current.
            Bg.run(new Bg.Work<Ad>() { public Ad run() throws Exception { return S.loadAd(id, true); } },
                new Bg.Ok<Ad>() { public void ok(Ad r) { S.fullAt.put(id, System.currentTimeMillis()); if (a.still(n)) a.render(); } },
                new Bg.Fail() { public void err(Exception e) {
                    if (!a.still(n)) return;
                    // A 404 clears the whole column, spinner included, and shows a gone message
                    // with no retry. Any other error gets the retry button.
                    if (e instanceof Fs.Err && ((Fs.Err) e).code == 404) { c.removeAllViews(); c.addView(empty("هذا الإعلان لم يعد موجوداً")); }
                    else retry(c, Auth.arErr(e), new Runnable() { public void run() { a.render(); } });
                } });
            return;
        }
        // own requires a signed-in user whose uid equals the seller. staff, from S.isStaff,
        // enables the moderation row near the end.
        final boolean own = Auth.in() && ad.seller.equals(Auth.uid()), staff = S.isStaff();
        // A hidden ad is shown only to its owner and to staff.
        if (ad.hidden && !own && !staff) { c.addView(empty("هذا الإعلان غير متاح")); return; }
        // Views are counted once per Nav. Re-renders of the same Nav, such as after a reload, skip
        // countView and mark.
        if (viewed != n) { viewed = n; Account.countView(this, ad); Account.mark(ad.id); }
        a.title.setText(ad.title);

        // photos
        final List<String> pics = ad.pics.isEmpty() && ad.thumb.length() > 0 ? Collections.singletonList(ad.thumb) : ad.pics;
        if (!pics.isEmpty()) {
            HorizontalScrollView hs = new HorizontalScrollView(a); hs.setHorizontalScrollBarEnabled(false);
            LinearLayout r = Ui.row(a); r.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), 0);
            for (int i = 0; i < pics.size(); i++) {
                final int k = i;
                ImageView iv = new ImageView(a); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundColor(Ui.PL); Ui.clip(iv, 14);
                Img.set(iv, pics.get(i), 800);
                iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { lightbox(pics, k); } });
                // A single photo gets a 340dp frame, wider than the 280dp used when several share
                // the strip.
                r.addView(iv, Ui.mar(Ui.lp(Ui.dp(pics.size() == 1 ? 340 : 280), Ui.dp(230)), 4, 0, 4, 0));
            }
            hs.addView(r); c.addView(hs);
        }
        // title, price, facts
        LinearLayout h = Ui.col(a);
        h.addView(Ui.tv(a, ad.title, 19, Ui.T, true));
        h.addView(Ui.tv(a, S.fmtA(ad), 20, Ui.P, true), Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        if (ad.sold) h.addView(Ui.tv(a, "✅ تم البيع", 14, Ui.R, true));
        if (ad.hidden) h.addView(Ui.tv(a, "🙈 مخفي عن العامة", 13, Ui.M, true));
        S.Cat k = S.cat(ad.cat);
        h.addView(Ui.tv(a, k.icon + " " + k.name + (ad.sub.length() > 0 ? " › " + ad.sub : "") + (ad.cond.length() > 0 ? " · " + ad.cond : ""), 13, Ui.M, false));
        h.addView(Ui.tv(a, "📍 " + ad.city + " · " + S.ago(ad.ts) + " · 👁 " + ad.views, 13, Ui.M, false));
        // like, favourite, share, report
        LinearLayout act = Ui.row(a);
        // The chip is updated in place by the runnable passed to Account.like, which re-reads
        // Account.liked and ad.likes without a full render.
        final TextView lk = Ui.chip(a, (Account.liked(ad.id) ? "❤️ " : "🤍 ") + ad.likes, false, null);
        lk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Account.like(Screens.this, ad, new Runnable() { public void run() { lk.setText((Account.liked(ad.id) ? "❤️ " : "🤍 ") + ad.likes); } }); } });
        final TextView fv = Ui.chip(a, S.isFav(ad.id) ? "★ في المفضلة" : "☆ أضف للمفضلة", false, null);
        fv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The chip text is recomputed from S.isFav after the toggle, so it shows the stored
            // state rather than flipping blindly.
            S.toggleFav(ad); fv.setText(S.isFav(ad.id) ? "★ في المفضلة" : "☆ أضف للمفضلة"); } });
        act.addView(lk, Ui.mar(Ui.lp(-2, -2), 0, 8, 4, 0));
        act.addView(fv, Ui.mar(Ui.lp(-2, -2), 4, 8, 4, 0));
        act.addView(Ui.chip(a, "📤 مشاركة", false, new View.OnClickListener() { public void onClick(View v) {
            share(ad.title + " — " + S.fmtA(ad) + "\nhttps://market.example/ad/" + ad.id); } }), Ui.mar(Ui.lp(-2, -2), 4, 8, 4, 0));
        // The report chip, like the contact row below, is left out on the user's own ads.
        if (!own) act.addView(Ui.chip(a, "🚩", false, new View.OnClickListener() { public void onClick(View v) { Account.report(Screens.this, ad); } }), Ui.mar(Ui.lp(-2, -2), 4, 8, 0, 0));
        h.addView(act);
        c.addView(box(h));

        // contact
        if (!own) {
            LinearLayout ct = Ui.row(a);
            ct.addView(Ui.btn(a, "💬 واتساب", Ui.G, Color.WHITE, new View.OnClickListener() { public void onClick(View v) { contact(ad, true); } }), Ui.mar(Ui.lpw(1), 0, 0, 3, 0));
            ct.addView(Ui.btn(a, "📞 اتصال", Color.WHITE, Ui.T, new View.OnClickListener() { public void onClick(View v) { contact(ad, false); } }), Ui.mar(Ui.lpw(1), 3, 0, 3, 0));
            ct.addView(Ui.btn(a, "✉️ مراسلة", Ui.O, Color.WHITE, new View.OnClickListener() { public void onClick(View v) { Chats.startWith(Screens.this, ad); } }), Ui.mar(Ui.lpw(1), 3, 0, 0, 0));
            c.addView(ct, Ui.mar(Ui.lp(-1, -2), 12, 4, 12, 4));
        }
        // description, address, map, video
        if (ad.desc.length() > 0) {
            LinearLayout d = Ui.col(a);
            d.addView(Ui.tv(a, "الوصف", 15, Ui.T, true));
            TextView dt = Ui.tv(a, ad.desc, 14, Ui.T, false); dt.setTextIsSelectable(true);
            d.addView(dt, Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 0));
            c.addView(box(d));
        }
        // The box appears with an address or a latitude. The map and the open-in-maps chip need
        // both lat and lng, so an address alone shows only its text.
        if (ad.addr.length() > 0 || ad.lat != null) {
            LinearLayout m = Ui.col(a);
            m.addView(Ui.tv(a, "📍 " + (ad.addr.length() > 0 ? ad.addr : "الموقع على الخريطة"), 14, Ui.T, true));
            if (ad.lat != null && ad.lng != null) {
                final double la = ad.lat, ln = ad.lng;
                FrameLayout fr = new FrameLayout(a); Ui.clip(fr, 14);
                fr.addView(new MapV(a, la, ln, 15, false, false), new FrameLayout.LayoutParams(-1, -1));
                fr.addView(new MapV.PinV(a), new FrameLayout.LayoutParams(-1, -1));
                m.addView(fr, Ui.mar(Ui.lp(-1, Ui.dp(180)), 0, 8, 0, 6));
                m.addView(Ui.chip(a, "🗺 فتح في الخرائط", false, new View.OnClickListener() { public void onClick(View v) {
                    // The geo URI carries the coordinates as both the centre and the q query, the
                    // form map apps use to drop a pin at that point.
                    open("geo:" + la + "," + ln + "?q=" + la + "," + ln); } }), Ui.lp(-2, -2));
            }
            c.addView(box(m));
        }
        if (ad.video.length() > 0)
            c.addView(Ui.btn(a, "🎬 مشاهدة الفيديو", Color.WHITE, Ui.P, new View.OnClickListener() { public void onClick(View v) { open(ad.video); } }),
                    Ui.mar(Ui.lp(-1, -2), 12, 4, 12, 4));

        // seller
        LinearLayout sr = Ui.row(a);
        sr.addView(Av.make(a, ad.sname, ad.sphoto, 44, 18), Ui.mar(Ui.lp(Ui.dp(44), Ui.dp(44)), 0, 0, 0, 0));
        TextView sn = Ui.tv(a, ad.sname.length() > 0 ? ad.sname : "البائع", 15, Ui.T, true);
        LinearLayout sc = Ui.col(a);
        if (Rate.isTrusted(ad.seller)) sc.addView(Ui.trustRow(a, sn, "بائع موثوق"), Ui.lp(-2, -2)); else sc.addView(sn);
        sc.addView(Ui.tv(a, "عرض كل إعلانات البائع ›", 12, Ui.M, false));
        sr.addView(sc, Ui.mar(Ui.lpw(1), 10, 0, 10, 0));
        View sb = box(sr);
        sb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.go("seller", ad.seller); } });
        c.addView(sb);
        c.addView(Rate.card(this, ad.seller));

        // owner and staff tools
        if (own) {
            LinearLayout o = Ui.row(a);
            o.addView(Ui.btn(a, "✏️ تعديل", Ui.PL, Ui.P, new View.OnClickListener() { public void onClick(View v) { Account.edit(Screens.this, ad); } }), Ui.mar(Ui.lpw(1), 0, 0, 3, 0));
            o.addView(Ui.btn(a, ad.sold ? "↩️ إعادة للبيع" : "✅ تم البيع", Ui.PL, Ui.P, new View.OnClickListener() { public void onClick(View v) { Account.soldToggle(Screens.this, ad); } }), Ui.mar(Ui.lpw(1), 3, 0, 3, 0));
            o.addView(Ui.btn(a, "🗑 حذف", Color.WHITE, Ui.R, new View.OnClickListener() { public void onClick(View v) { Account.delete(Screens.this, ad, false); } }), Ui.mar(Ui.lpw(1), 3, 0, 0, 0));
            c.addView(o, Ui.mar(Ui.lp(-1, -2), 12, 6, 12, 6));
        }
        // The staff row is skipped on a staff member's own ad, which already has the owner row.
        // Its delete passes true to Account.delete, where the owner's passes false.
        if (staff && !own) {
            LinearLayout o = Ui.row(a);
            o.addView(Ui.btn(a, ad.hidden ? "👁 إظهار" : "🙈 إخفاء", Ui.PL, Ui.P, new View.OnClickListener() { public void onClick(View v) { Admin.hide(Screens.this, ad); } }), Ui.mar(Ui.lpw(1), 0, 0, 3, 0));
            o.addView(Ui.btn(a, "⛔ حظر البائع", Color.WHITE, Ui.R, new View.OnClickListener() { public void onClick(View v) { Admin.ban(Screens.this, ad.seller); } }), Ui.mar(Ui.lpw(1), 3, 0, 3, 0));
            o.addView(Ui.btn(a, "🗑 حذف", Color.WHITE, Ui.R, new View.OnClickListener() { public void onClick(View v) { Account.delete(Screens.this, ad, true); } }), Ui.mar(Ui.lpw(1), 3, 0, 0, 0));
            c.addView(o, Ui.mar(Ui.lp(-1, -2), 12, 6, 12, 6));
        }
    }

    /** Reads the seller's number from contacts/<ad id>, then opens WhatsApp or the dialer. */
    void contact(final Ad ad, final boolean wa) {
        Bg.run(new Bg.Work<String>() { public String run() throws Exception {
                // Signed-in users read the contacts document through Auth.getAuthed, others
                // through Fs.getDoc. The whatsapp field then keeps digits only, so "+12 34-56"
                // becomes "123456".
                JSONObject d = Auth.in() ? Auth.getAuthed("contacts/" + Fs.enc(ad.id)) : Fs.getDoc("contacts/" + Fs.enc(ad.id));
                return Fs.s(Fs.fromDoc(d), "whatsapp").replaceAll("[^0-9]", ""); } },
            new Bg.Ok<String>() { public void ok(String num) {
                // An empty number shows the message-in-app hint and opens nothing.
                if (num.length() == 0) { toast("البائع لم يضف رقماً، راسله داخل التطبيق"); return; }
                // The same digits serve both actions: appended to the chat URL, or after "tel:+",
                // which restores the plus that the digit filter removed.
                open(wa ? "https://wa.me/" + num : "tel:+" + num); } },
            new Bg.Fail() { public void err(Exception e) {
                // 404 and 403 are both treated as no number shared and get the same hint as an
                // empty field. Any other error goes through fail.
                if (e instanceof Fs.Err && (((Fs.Err) e).code == 404 || ((Fs.Err) e).code == 403)) toast("البائع لم يضف رقماً، راسله داخل التطبيق");
                else fail(e); } });
    }

    void open(String url) {
        // Any URL string becomes an ACTION_VIEW intent. If starting it throws, for example when no
        // app can handle it, a toast is shown instead.
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { toast("لا يوجد تطبيق لفتح الرابط"); }
    }

    // ---- seller ------------------------------------------------------------------------------
    void seller(final MainAct.Nav n, LinearLayout c) {
        // A null arg becomes an empty uid. A missing selData entry starts one load of up to 60
        // ads, sorted newest first and cached for later renders.
        final String uid = n.arg == null ? "" : n.arg;
        final List<Ad> l = S.selData.get(uid);
        if (l == null) {
            later(n, c, new Bg.Work<Boolean>() { public Boolean run() throws Exception {
                List<Ad> r = S.query("uid", uid, false, 60, 0L); byTs(r); S.selData.put(uid, r); return true; } });
            return;
        }
        String name = "", photo = "";
        // Name and photo come from the first ads that carry a non-empty value; no separate profile
        // is read here. With no name, a generic seller label is used.
        for (Ad x : l) { if (name.length() == 0) name = x.sname; if (photo.length() == 0) photo = x.sphoto; }
        if (name.length() == 0) name = "البائع";
        a.title.setText(name);
        LinearLayout h = Ui.col(a); h.setGravity(Gravity.CENTER_HORIZONTAL);
        h.addView(Av.make(a, name, photo, 64, 26), Ui.lp(Ui.dp(64), Ui.dp(64)));
        TextView nm = Ui.tv(a, name, 18, Ui.T, true); nm.setGravity(Gravity.CENTER);
        if (Rate.isTrusted(uid)) h.addView(Ui.trustRow(a, nm, "بائع موثوق"), Ui.mar(Ui.lp(-2, -2), 0, 6, 0, 0));
        else h.addView(nm, Ui.mar(Ui.lp(-1, -2), 0, 6, 0, 0));
        // The header counts the loaded ads and those marked sold, so both numbers are limited to
        // the 60 requested.
        int sold = 0; for (Ad x : l) if (x.sold) sold++;
        TextView st = Ui.tv(a, l.size() + " إعلان · " + sold + " تم بيعه", 13, Ui.M, false); st.setGravity(Gravity.CENTER);
        h.addView(st, Ui.lp(-1, -2));
        c.addView(box(h));
        c.addView(Rate.card(this, uid));
        c.addView(sec("إعلانات البائع", null, null));
        if (l.isEmpty()) c.addView(empty("لا توجد إعلانات لهذا البائع"));
        else grid(c, l);
    }

    // ---- favs --------------------------------------------------------------------------------
    void favs(LinearLayout c) {
        // Both the count and the grid come straight from S.favs, with no load or spinner.
        c.addView(sec("⭐ المفضلة (" + S.favs.size() + ")", null, null));
        if (S.favs.isEmpty()) { c.addView(empty("☆\nلا توجد إعلانات مفضلة بعد.\nاضغط «أضف للمفضلة» في أي إعلان")); return; }
        // The values are copied before reversing, so the map itself is untouched. Last-added-first
        // holds only if S.favs iterates in insertion order.
        List<Ad> l = new ArrayList<>(S.favs.values());
        Collections.reverse(l);   // last added first
        grid(c, l);
    }

    // ---- pharm -------------------------------------------------------------------------------
    void pharm(LinearLayout c) {
        // pcity persists across renders and visits. It is filled from the effective city only when
        // empty, and each city chip changes it and renders again.
        a.title.setText("الصيدليات المناوبة");
        if (pcity.length() == 0) pcity = S.effCity();
        // show doesn't pass n to this method, so the current Nav is taken from a.cur for later(),
        // which re-renders only while that Nav is still current.
        final MainAct.Nav n = a.cur;
        HorizontalScrollView hs = new HorizontalScrollView(a); hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = Ui.row(a); strip.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(4));
        for (final String ct : S.CITIES)
            strip.addView(Ui.chip(a, ct, ct.equals(pcity), new View.OnClickListener() { public void onClick(View v) { pcity = ct; a.render(); } }),
                    Ui.mar(Ui.lp(-2, -2), 3, 0, 3, 0));
        hs.addView(strip); c.addView(hs);
        if (S.isStaff())
            c.addView(Ui.btn(a, "＋ إضافة صيدلية مناوبة", Ui.P, Color.WHITE, new View.OnClickListener() { public void onClick(View v) { Admin.pharmForm(Screens.this, null, pcity); } }),
                    Ui.mar(Ui.lp(-1, -2), 12, 6, 12, 6));
        if (S.pharm == null) {
            later(n, c, new Bg.Work<Boolean>() { public Boolean run() throws Exception { S.loadPharm(); return true; } });
            return;
        }
        // Only the entries S.pNow gives for the selected city are listed. Staff also get edit and
        // delete chips on each one.
        List<Map<String, Object>> on = S.pNow(pcity);
        c.addView(sec("💊 المناوبة الآن في " + pcity, null, null));
        if (on.isEmpty()) { c.addView(empty("لا توجد صيدلية مناوبة مسجلة الآن في " + pcity)); return; }
        // Dates show as day/month with Locale.US digits. fromDay and toDay are cast to long and
        // read as epoch milliseconds.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("d/M", Locale.US);
        for (final Map<String, Object> p : on) {
            LinearLayout b = Ui.col(a);
            b.addView(Ui.tv(a, "💊 " + Fs.s(p, "name"), 16, Ui.T, true));
            if (Fs.s(p, "area").length() > 0) b.addView(Ui.tv(a, "📍 " + Fs.s(p, "area"), 13, Ui.M, false));
            b.addView(Ui.tv(a, "🗓 من " + df.format(new java.util.Date((long) Fs.n(p, "fromDay"))) + " إلى " + df.format(new java.util.Date((long) Fs.n(p, "toDay"))), 13, Ui.M, false));
            if (Fs.s(p, "note").length() > 0) b.addView(Ui.tv(a, Fs.s(p, "note"), 13, Ui.T, false));
            final String tel = Fs.s(p, "phone");
            LinearLayout r = Ui.row(a);
            if (tel.length() > 0) {
                // The dial string keeps only digits and plus signs, so "+1 (555) 12" becomes
                // "+155512".
                TextView t = Ui.chip(a, "📞 " + tel, true, new View.OnClickListener() { public void onClick(View v) { open("tel:" + tel.replaceAll("[^0-9+]", "")); } });
                // The chip text is forced left to right, so an RTL layout doesn't reorder the
                // number's characters.
                t.setTextDirection(View.TEXT_DIRECTION_LTR);
                r.addView(t, Ui.mar(Ui.lp(-2, -2), 0, 6, 4, 0));
            }
            if (S.isStaff()) {
                r.addView(Ui.chip(a, "✏️ تعديل", false, new View.OnClickListener() { public void onClick(View v) { Admin.pharmForm(Screens.this, p, pcity); } }), Ui.mar(Ui.lp(-2, -2), 4, 6, 4, 0));
                // Only the entry's id field is passed to Admin.pharmDel.
                r.addView(Ui.chip(a, "🗑 حذف", false, new View.OnClickListener() { public void onClick(View v) { Admin.pharmDel(Screens.this, Fs.s(p, "id")); } }), Ui.mar(Ui.lp(-2, -2), 4, 6, 0, 0));
            }
            b.addView(r);
            c.addView(box(b));
        }
    }
}
