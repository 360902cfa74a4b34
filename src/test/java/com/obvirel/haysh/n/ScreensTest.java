/*
 * Tests of MainAct's screens against a stub backend. Each test resets Store, Auth and S's static
 * caches; seed then signs in two sellers, writes ads, a contact record, prices and an on-duty
 * pharmacy, and signs out. launch builds the activity. settle waits until the Bg pool has been
 * quiet for four checks in a row. page gathers every TextView's text under a.sv, and click and tap
 * find a view by text and click its nearest clickable ancestor. Tests navigate with a.go, a.tab,
 * a.render and the filter fields fQ, fSc, fMax and fSort, then check a.cur's screen and arg.
 * OwnerTest, SlipsTest and PushTest's neighbours reuse post, launch, settle, page and tap.
 */
package com.obvirel.haysh.n;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import haysh.stub.Backend;

/** Each screen opened through MainAct's navigation shows what the stub backend holds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Backend b;
    String city, sellerA, phone, car, cheap;

    @Before public void up() throws Exception {
        b = Backend.start(0, null);
        System.setProperty("haysh.backend", b.url());
        Store.sp = null; Store.init(RuntimeEnvironment.getApplication()); // a fresh store per test
        Auth.logout();
        // S's caches are static and outlive a test. Without this reset, one test's feed,
        // favourites or prices would show up in the next.
        S.cache.clear(); S.feed.clear(); S.invalidateFeed(); S.catData.clear(); S.selData.clear(); S.favs.clear();
        S.pharm = null; S.prices = null; S.pricesLoaded = false;
        // city is read after S.init; seed posts to it, and the assertions look for it in section
        // headings.
        S.init(); city = S.effCity();
    }

    @After public void down() { System.clearProperty("haysh.backend"); b.stop(); }

    /** Two sellers: A posts a phone in the home city and a car elsewhere, B a cheaper phone. */
    void seed() throws Exception {
        // The name is stored on Auth.me before posting; the ad screen test later expects this
        // seller name on A's phone ad.
        Auth.signIn("a@test.example", "secret1", true); Auth.me.put("name", "أبو محمد"); sellerA = Auth.uid();
        phone = post("phones", "آيفون", "آيفون 13 برو", 1150, city, "نظيف جداً مع الشاحن");
        car = post("cars", "سيدان", "هيونداي النترا", 6500, "كفرنبل", "فحص كامل");
        // 86,400,000 ms is one day, so the car stays featured for the whole test and lands in the
        // featured section.
        Map<String, Object> f = new LinkedHashMap<>(); f.put("featuredUntil", System.currentTimeMillis() + 86_400_000L);
        // The mask lists the only field this write changes on the ad.
        Auth.patchMasked("ads/" + car, f, Arrays.asList("featuredUntil"));
        Map<String, Object> ct = new LinkedHashMap<>(); ct.put("whatsapp", "963900000111"); ct.put("uid", sellerA);
        // Only the phone ad gets a contact record keyed by its id. The cheaper phone gets none,
        // which is what the no-contact WhatsApp case depends on.
        Auth.patch("contacts/" + phone, ct);
        Auth.signIn("b@test.example", "secret1", true); Auth.me.put("name", "متجر الأمل");
        cheap = post("phones", "سامسونج", "سامسونج A54", 320, city, "جديد بالكرتونة");
        Map<String, Object> pr = new LinkedHashMap<>(); pr.put("benzin", 12500L); pr.put("usd", 11000L); pr.put("cur", "ليرة");
        Auth.patch("settings/prices", pr);
        long now = System.currentTimeMillis();
        Map<String, Object> ph = new LinkedHashMap<>(); ph.put("city", city); ph.put("name", "صيدلية الشفاء");
        // The duty window runs from one hour before to one hour after now, so the pharmacy counts
        // as on duty while the test runs.
        ph.put("area", "الحي الشرقي"); ph.put("phone", "+963111"); ph.put("fromDay", now - 3600_000L); ph.put("toDay", now + 3600_000L);
        Auth.create("pharmacies", ph);
        Auth.logout();
    }

    static String post(String cat, String sub, String title, double price, String c, String desc) throws Exception {
        Account.Draft d = new Account.Draft();
        d.cat = cat; d.sub = sub; d.title = title; d.cond = "جديد"; d.city = c;
        // The ad document gets a fixed condition and one inline image string; the id returned by
        // Auth.create is what tests pass to a.go("ad", …).
        return Auth.create("ads", Account.doc(d, price, desc, Arrays.asList("data:image/png;base64,AA"), ""));
    }

    static MainAct launch() throws Exception {
        // setup runs the activity through create, start and resume, and settle then lets the first
        // screen's background loads finish.
        MainAct a = Robolectric.buildActivity(MainAct.class).setup().get(); settle();
        shadowOf(a).clearNextStartedActivities(); // the notification permission request
        return a;
    }

    /**
     * Start.settle, but a push-service wait of Fcm's start-up task (it never answers under
     * Robolectric and would hold a Bg thread 25 s per step, one task per launch) is cut short.
     */
    static void settle() throws InterruptedException {
        // This assumes Bg.EX is a ThreadPoolExecutor; any other executor makes the cast throw
        // ClassCastException.
        ThreadPoolExecutor ex = (ThreadPoolExecutor) Bg.EX;
        // The loop ends after four quiet passes in a row (about 200 ms) or after 400 passes (about
        // 20 s), whichever comes first, and never fails on its own.
        for (int quiet = 0, i = 0; quiet < 4 && i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement e : t.getValue()) if (e.getClassName().startsWith("com.obvirel.haysh.n.Fcm")) { t.getKey().interrupt(); break; }
            // Any running or queued task resets the quiet count to zero.
            quiet = ex.getActiveCount() > 0 || !ex.getQueue().isEmpty() ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Each TextView's text ends with a newline, so neighbouring views stay separate and one
        // assertion can match two adjacent texts joined by "\n".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
    static String page(MainAct a) { return text(a.sv); }

    /** Clicks the nearest clickable view around the first text that contains s. */
    static boolean click(View v, String s) {
        // A substring match is enough. Once a text matches, the walk goes up from that view,
        // including the view itself, to the first one with a click listener.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) { p.performClick(); return true; }
        }
        // The first successful click ends the search. A matching text with no clickable ancestor
        // returns false, so the search goes on in later siblings.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }
    /**
     * The failure message names the missing text; a successful tap is followed by settle so the
     * next screen has loaded.
     */
    static void tap(MainAct a, String s) throws Exception { assertTrue("no " + s, click(a.sv, s)); settle(); }

    @Test public void homeShowsCityFeedFeaturedPricesAndPharmacies() throws Exception {
        seed();
        MainAct a = launch();
        String p = page(a);
        assertTrue(p, p.contains("⭐ إعلانات مميزة"));
        assertTrue(p.contains("هيونداي النترا") && p.contains("آيفون 13 برو") && p.contains("سامسونج A54"));
        // the city's section comes before the other cities' ads
        assertTrue(p.indexOf("📍 إعلانات " + city) < p.lastIndexOf("هيونداي النترا"));
        // A's phone is in the home city, so it must come after that city's heading.
        assertTrue(p.indexOf("آيفون 13 برو") > p.indexOf("📍 إعلانات " + city));
        // Prices appear with thousands separators: 12500 becomes "12,500" and 11000 becomes
        // "11,000".
        assertTrue(p.contains("بنزين (لتر)") && p.contains("12,500") && p.contains("11,000"));
        assertTrue(p.contains("صيدلية الشفاء"));
        tap(a, "الصيدليات المناوبة في");
        // Tapping the pharmacy heading switches a.cur to the pharmacy screen.
        assertEquals("pharm", a.cur.screen);
        p = page(a);
        assertTrue(p, p.contains("💊 صيدلية الشفاء") && p.contains("الحي الشرقي"));
    }

    @Test public void catsThenListShowTheCategorysAds() throws Exception {
        seed();
        MainAct a = launch();
        tap(a, "عرض الكل");
        assertEquals("cats", a.cur.screen);
        // The category is tapped by the name S.cat gives it, not by a fixed label.
        tap(a, S.cat("phones").name);
        assertEquals("list", a.cur.screen);
        String p = page(a);
        assertTrue(p, p.contains("آيفون 13 برو") && p.contains("سامسونج A54"));
        assertFalse(p.contains("هيونداي النترا"));
        // a subcategory chip narrows the list through the search filters
        tap(a, "سامسونج");
        assertEquals("search", a.cur.screen);
        p = page(a);
        // Only B's phone has that subcategory, so the search shows a single result.
        assertTrue(p, p.contains("النتائج (1)") && p.contains("سامسونج A54"));
    }

    @Test public void searchAppliesTextPriceAndSortFilters() throws Exception {
        seed();
        MainAct a = launch();
        // The query matches only the word in A's phone title.
        a.fQ = "برو"; a.go("search", null); settle();
        String p = page(a);
        assertTrue(p, p.contains("النتائج (1)") && p.contains("آيفون 13 برو"));
        // the description matches unless the search is titles only
        a.fQ = "بالكرتونة"; a.render(); settle();
        assertTrue(page(a).contains("سامسونج A54"));
        // With fSc set to "t", only titles are searched, so the same query finds nothing.
        a.fSc = "t"; a.render(); settle();
        assertTrue(page(a).contains("🔍\nلا توجد نتائج"));
        // A maximum of 2000 drops the car (6500) and keeps 1150 and 320. Sorting "low" must then
        // put 320 before 1150, and "high" reverses them.
        a.fQ = ""; a.fSc = ""; a.fMax = 2000; a.fSort = "low"; a.render(); settle();
        p = page(a);
        assertTrue(p, p.contains("النتائج (2)") && !p.contains("هيونداي النترا"));
        assertTrue(p.indexOf("سامسونج A54") < p.indexOf("آيفون 13 برو"));
        a.fSort = "high"; a.render(); settle();
        p = page(a);
        assertTrue(p.indexOf("آيفون 13 برو") < p.indexOf("سامسونج A54"));
    }

    @Test public void adScreenShowsTheAdAndItsContactsAndFavourite() throws Exception {
        seed();
        MainAct a = launch();
        tap(a, "آيفون 13 برو");
        assertEquals("ad", a.cur.screen); assertEquals(phone, a.cur.arg);
        String p = page(a);
        // The price 1150 is shown with a separator as "1,150 $", along with the description and
        // the seller name from seed.
        assertTrue(p, p.contains("1,150 $") && p.contains("نظيف جداً مع الشاحن") && p.contains("أبو محمد") && p.contains("تقييمات البائع"));
        tap(a, "واتساب");
        Intent w = shadowOf(a).getNextStartedActivity();
        // The started intent's address carries the WhatsApp number from the phone's contact
        // record.
        assertEquals("https://wa.me/963900000111", w.getData().toString());
        tap(a, "أضف للمفضلة");
        // Favouriting updates S's in-memory set, and the favourites tab then counts one ad.
        assertTrue(S.isFav(phone));
        a.tab("favs"); settle();
        p = page(a);
        assertTrue(p, p.contains("المفضلة (1)") && p.contains("آيفون 13 برو"));
        // an ad without a contact record says so instead of opening anything
        a.go("ad", cheap); settle();
        tap(a, "واتساب");
        // No activity is started for the cheaper phone, which has no contact record; only the
        // toast appears.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("البائع لم يضف رقماً، راسله داخل التطبيق", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sellerScreenListsOnlyThatSellersAds() throws Exception {
        seed();
        MainAct a = launch();
        a.go("ad", phone); settle();
        tap(a, "عرض كل إعلانات البائع");
        assertEquals("seller", a.cur.screen); assertEquals(sellerA, a.cur.arg);
        String p = page(a);
        // A posted two ads, the phone and the car, so the seller screen counts 2 and leaves out
        // B's phone.
        assertTrue(p, p.contains("2 إعلان") && p.contains("آيفون 13 برو") && p.contains("هيونداي النترا"));
        assertFalse(p.contains("سامسونج A54"));
    }

    @Test public void aMessageFromTheAdReachesTheSellersInboxAndThread() throws Exception {
        seed();
        // B signs in without the true flag that the seeding calls used, and the cached chats are
        // cleared so the thread is created fresh.
        Auth.signIn("b@test.example", "secret1", false); Chats.chats.clear();
        MainAct a = launch();
        a.go("ad", phone); settle();
        tap(a, "مراسلة");
        assertEquals("chat", a.cur.screen);
        a.chatIn.setText("هل السعر قابل للتفاوض؟"); a.chatSendBtn.performClick(); settle();
        assertTrue(page(a).contains("هل السعر قابل للتفاوض؟"));
        // B's poll is stopped before switching to A, so the inbox that follows reflects only A's
        // session.
        Chats.stopPoll();
        Auth.signIn("a@test.example", "secret1", false); Chats.chats.clear();
        a.tab("inbox"); settle();
        String p = page(a);
        assertTrue(p, p.contains("آيفون 13 برو") && p.contains("هل السعر قابل للتفاوض؟"));
        // The inbox lists the thread under the ad's title, and tapping it reopens the same chat.
        tap(a, "آيفون 13 برو");
        assertEquals("chat", a.cur.screen);
        assertTrue(page(a).contains("هل السعر قابل للتفاوض؟"));
        Chats.stopPoll();
    }

    /** B opens a thread on A's phone and sends one message; the poll and sends run from here. */
    MainAct thread() throws Exception {
        seed();
        Auth.signIn("b@test.example", "secret1", false); Chats.chats.clear();
        MainAct a = launch();
        a.go("ad", phone); settle(); tap(a, "مراسلة");
        a.chatIn.setText("مرحبا"); a.chatSendBtn.performClick(); settle();
        return a;
    }
    static void message(String chat, String sender, String text, long at) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>(); m.put("sender", sender); m.put("text", text); m.put("createdAt", at);
        // The message is written straight into the chat's messages collection, with the chat id
        // encoded by Fs.enc, so the test sets createdAt itself instead of going through the UI.
        Auth.create("chats/" + Fs.enc(chat) + "/messages", m);
    }

    @Test public void aPeerMessageStampedBeforeMySendStillArrives() throws Exception {
        MainAct a = thread();
        Auth.signIn("a@test.example", "secret1", false);
        // The peer's message is stamped now, while signed in as A, the sender in this test.
        message(a.chat.id, sellerA, "نعم متوفر", System.currentTimeMillis());
        // After switching back to B, the 5 ms sleep makes B's next send carry a later stamp than
        // the peer's message.
        Auth.signIn("b@test.example", "secret1", false); Thread.sleep(5);
        a.chatIn.setText("كم السعر؟"); a.chatSendBtn.performClick(); settle();
        // Moving the main looper forward 10 seconds fires the scheduled polls, which must still
        // fetch the message stamped before B's send.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); settle();
        assertTrue(page(a), page(a).contains("نعم متوفر"));
        Chats.stopPoll();
    }

    @Test public void aLongThreadOpensOnItsNewestMessages() throws Exception {
        MainAct a = thread();
        Chats.stopPoll();
        long t = System.currentTimeMillis();
        // Stamps run from t+1 to t+100, so "رسالة 100" is the newest, and it must be on the page
        // when the thread opens.
        for (int i = 1; i <= 100; i++) message(a.chat.id, Auth.uid(), "رسالة " + i, t + i);
        a.tab("inbox"); settle(); tap(a, "آيفون 13 برو");
        assertTrue(page(a).contains("رسالة 100"));
        Chats.stopPoll();
    }

    @Test public void aHiddenAdInAFeedPageLeavesTheNextPageToLoad() throws Exception {
        Auth.signIn("a@test.example", "secret1", true);
        for (int i = 0; i < 11; i++) {
            // The 2 ms sleep gives each ad a different stamp, so the feed order is fixed. The
            // sixth ad (i == 5) is hidden right after it is posted.
            String id = post("phones", "آيفون", "هاتف " + i, 100 + i, city, "مستعمل"); Thread.sleep(2);
            if (i == 5) { Map<String, Object> h = new LinkedHashMap<>(); h.put("hidden", true); Auth.patchMasked("ads/" + id, h, Arrays.asList("hidden")); }
        }
        Auth.logout();
        // The first call loads the first page and the second loads the next one. Together they
        // must give ten visible titles, so the hidden ad neither shows nor stops the next page
        // from loading.
        S.loadFeed(false); S.loadFeed(true);
        java.util.List<String> t = BackendRulesTest.titles(S.feed);
        assertTrue(t.toString(), t.size() == 10 && t.contains("هاتف 0") && !t.contains("هاتف 5"));
    }

    @Test public void aReportReachesTheModeratorsPanelFromMe() throws Exception {
        seed();
        Auth.signIn("b@test.example", "secret1", false);
        MainAct a = launch();
        a.tab("me"); settle();
        // B's own ad is listed on B's me tab.
        assertTrue(page(a).contains("سامسونج A54"));
        a.go("ad", phone); settle();
        tap(a, "🚩");
        // The report is sent from the dialog's button rather than from the ad page.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "إرسال البلاغ")); settle();
        assertEquals("وصل بلاغك، شكراً لك ✓", ShadowToast.getTextOfLatestToast());
        Auth.signIn("m@test.example", "secret1", true);
        Map<String, Object> mod = new LinkedHashMap<>(); mod.put("at", 1L);
        // A document under mods/ keyed by the new user's uid grants the moderator role;
        // Account.checkStatus then reads it so the panel entry appears on the me tab.
        Auth.patch("mods/" + Auth.uid(), mod);
        Account.checkStatus(a); settle();
        a.tab("me"); settle();
        tap(a, "لوحة الإشراف");
        assertEquals("admin", a.cur.screen);
        String p = page(a);
        // The panel lists the reported ad with the first entry of Account.REASONS, the default
        // reason because none was picked.
        assertTrue(p, p.contains("آيفون 13 برو") && p.contains("🚩 " + Account.REASONS[0]));
    }

    @Test public void missingAdAndUnreachableBackendShowTheirMessages() throws Exception {
        MainAct a = launch();
        // No seed runs here, so the home feed for the city is empty.
        assertTrue(page(a).contains("لا توجد إعلانات في " + city));
        a.go("ad", "gone1"); settle();
        assertTrue(page(a).contains("هذا الإعلان لم يعد موجوداً"));
        a.tab("favs"); settle();
        assertTrue(page(a).contains("لا توجد إعلانات مفضلة"));
        // The backend is stopped and the cached feed invalidated, so the home tab has to fetch
        // again and fails into the error and retry views.
        b.stop();
        S.invalidateFeed(); a.tab("home"); settle();
        String p = page(a);
        assertTrue(p, p.contains("⚠️ تعذّر الاتصال") && p.contains("↻ إعادة المحاولة"));
    }

    @Test public void resultsGoBackToWhoeverAsked() throws Exception {
        MainAct a = launch();
        Intent d = new Intent().setData(Uri.parse("content://nowhere/1"));
        Account.draft = new Account.Draft();
        Admin.imgCat = "cars";
        // A category image result clears Admin.imgCat once it is handled.
        a.onActivityResult(Admin.RQ_CATIMG, Activity.RESULT_OK, d);
        assertEquals("⏳ جاري الحفظ…", ShadowToast.getTextOfLatestToast());
        assertEquals("", Admin.imgCat);
        // A photo pick result needs Account.draft, which is why one is set above.
        a.onActivityResult(Account.RQ_PICK, Activity.RESULT_OK, d);
        assertEquals("⏳ جاري تجهيز الصور…", ShadowToast.getTextOfLatestToast());
        // The content address never resolves; settle lets the background tasks started by both
        // results finish before teardown stops the backend.
        settle();
    }
}
