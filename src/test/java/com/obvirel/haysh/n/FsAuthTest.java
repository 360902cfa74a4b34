/*
 * Runs Auth, Fs and S against a Backend that is started afresh for each test, with its URL handed
 * over through the haysh.backend system property. Each test starts signed out with an empty ad
 * cache and signs up with a new address from mail(). The tests cover the Arabic error text
 * Auth.arErr gives for each failure, how an ad is written and read back, how typed fields convert
 * to and from the document form, and how an expired token is refreshed and saved.
 */
package com.obvirel.haysh.n;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import haysh.stub.Backend;

/** Sign-up, sign-in, publishing and reading ads through Auth/Fs/S against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class FsAuthTest {
    Backend b;
    /**
     * Static, so the count keeps rising across the new instance JUnit makes for each test, and no
     * two mail() calls in one run give the same address.
     */
    static int n;

    /**
     * Auth and S.cache are static, so they are cleared here; otherwise one test's session or
     * cached ads would carry into the next.
     */
    @Before public void up() throws Exception {
        b = Backend.start(0, null);
        System.setProperty("haysh.backend", b.url());
        Store.init(RuntimeEnvironment.getApplication());
        Auth.logout(); S.cache.clear();
    }

    @After public void down() { System.clearProperty("haysh.backend"); b.stop(); }

    static String mail() { return "u" + (++n) + "@test.example"; }

    /**
     * Takes one address through sign-up, a wrong password, a repeat sign-up and a weak password,
     * and ends with a normal sign-in that gives back the same uid.
     */
    @Test public void signUpThenWrongPasswordGivesArabicError() throws Exception {
        String m = mail();
        Auth.signIn(m, "secret1", true);
        assertTrue(Auth.in());
        assertEquals(m, Store.get("lastEmail", ""));
        String uid = Auth.uid();
        Auth.load(); // the session survives a restart
        assertEquals(uid, Auth.uid());
        Auth.logout();
        try { Auth.signIn(m, "wrong-pass", false); fail(); }
        catch (Fs.Err e) { assertEquals(400, e.code); assertEquals("كلمة المرور غير صحيحة", Auth.arErr(e)); }
        assertFalse(Auth.in());
        // The true flag asks for a new account, so reusing an address that is already registered
        // fails.
        try { Auth.signIn(m, "secret1", true); fail(); }
        catch (Fs.Err e) { assertEquals("هذا البريد مسجّل مسبقاً، سجّل الدخول", Auth.arErr(e)); }
        try { Auth.signIn(mail(), "123", true); fail(); }
        catch (Fs.Err e) { assertEquals("كلمة المرور ضعيفة، 6 أحرف على الأقل", Auth.arErr(e)); }
        Auth.signIn(m, "secret1", false);
        assertEquals(uid, Auth.uid());
    }

    /**
     * With the backend stopped no HTTP answer comes back, so the error carries code 0 and arErr
     * gives its connection message.
     */
    @Test public void noBackendIsANetworkError() throws Exception {
        b.stop();
        try { Auth.signIn(mail(), "secret1", false); fail(); }
        catch (Fs.Err e) { assertEquals(0, e.code); assertEquals("تعذّر الاتصال، تحقق من الإنترنت وحاول مجدداً", Auth.arErr(e)); }
    }

    @Test public void publishedAdReadsBack() throws Exception {
        Auth.signIn(mail(), "secret1", true);
        Auth.me.put("name", "أبو أحمد");
        Account.Draft d = new Account.Draft();
        d.cat = "phones"; d.sub = "آيفون"; d.title = "آيفون 13"; d.cond = "جديد"; d.city = "حيش";
        d.lat = 35.1234567; d.lng = 36.0;
        String id = Auth.create("ads", Account.doc(d, 150.0, "وصف", Arrays.asList("data:image/png;base64,AA"), "t"));

        Ad a = S.loadAd(id, true);
        assertEquals(Auth.uid(), a.seller);
        assertEquals("أبو أحمد", a.sname);
        assertEquals("آيفون 13", a.title);
        assertEquals(150.0, a.price, 0);
        // 35.1234567 comes back as 35.123457, rounded to six decimal places somewhere between
        // Account.doc and S.loadAd.
        assertEquals(35.123457, a.lat, 1e-9);
        assertEquals(36.0, a.lng, 0);
        assertEquals(Arrays.asList("data:image/png;base64,AA"), a.pics);
        assertTrue(a.full && !a.sold);

        // a list query selects fewer fields; merging it keeps the photos of the full copy
        List<Ad> mine = S.query("uid", Auth.uid(), false, 10, 0L);
        assertEquals(1, mine.size());
        // The query gives back the ad object already cached by loadAd instead of a new one, so the
        // photos loaded earlier stay on it.
        assertSame(a, mine.get(0));
        assertEquals(1, a.pics.size());

        // the saved feed / favourites copy
        Ad j = Ad.fromJson(a.toJson());
        assertEquals(a.title, j.title); assertEquals(a.ts, j.ts); assertEquals(a.lat, j.lat);
        // A copy rebuilt from JSON counts as not full even when its source was.
        assertFalse(j.full);

        Auth.patchMasked("ads/" + Fs.enc(id), new LinkedHashMap<String, Object>(Map.of("status", "sold")), Arrays.asList("status"));
        // Clears the cache so loadAd has to fetch the patched document rather than return the old
        // object.
        S.cache.clear();
        assertTrue(S.loadAd(id, true).sold);
        // The title survives because the mask lists only status.
        assertEquals("آيفون 13", S.loadAd(id, true).title);

        Auth.delete("ads/" + Fs.enc(id));
        try { Fs.getDoc("ads/" + Fs.enc(id)); fail(); } catch (Fs.Err e) { assertEquals(404, e.code); }
    }

    @Test public void typedValuesRoundTrip() throws Exception {
        Auth.signIn(mail(), "secret1", true);
        long t = 1700000000123L;
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("at", new Fs.Ts(t));
        in.put("lat", new Fs.Dbl(35.0));
        in.put("whole", 150.0);
        in.put("half", 12.5);
        in.put("n", 7L);
        in.put("ok", true);
        in.put("none", null);
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("list", Arrays.asList("a", 2L, Arrays.asList("deep")));
        in.put("m", inner);

        JSONObject f = Fs.toDoc(in).getJSONObject("fields");
        assertTrue(f.getJSONObject("at").getString("timestampValue").endsWith("Z"));
        assertTrue(f.getJSONObject("lat").has("doubleValue"));
        // A plain double with no fraction, such as 150.0, is sent as the integer "150"; Fs.Dbl
        // keeps 35.0 as a double.
        assertEquals("150", f.getJSONObject("whole").getString("integerValue"));

        Auth.patch("users/" + Auth.uid(), in);
        Map<String, Object> out = Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid()));
        assertEquals(t, (long) Fs.n(out, "at"));
        assertEquals(Double.valueOf(35.0), out.get("lat"));
        assertEquals(150L, out.get("whole"));
        assertEquals(12.5, Fs.n(out, "half"), 0);
        assertEquals(7L, out.get("n"));
        assertEquals(Boolean.TRUE, out.get("ok"));
        assertTrue(out.containsKey("none") && out.get("none") == null);
        assertEquals(inner, out.get("m"));
        // fromDoc adds an "id" entry taken from the document name, here the uid.
        assertEquals(Auth.uid(), Fs.s(out, "id"));
        // Fs.s gives "" when the field is not a string, as with n = 7L.
        assertEquals("", Fs.s(out, "n"));
    }

    @Test public void expiredTokenIsRefreshed() throws Exception {
        Auth.signIn(mail(), "secret1", true);
        String old = Auth.idToken;
        // An expiry one second in the past makes the next write refresh the token first.
        Auth.exp = System.currentTimeMillis() - 1000;
        Map<String, Object> me = new LinkedHashMap<>(Map.of("name", "x"));
        Auth.patchMasked("users/" + Auth.uid(), me, Arrays.asList("name"));
        assertNotEquals(old, Auth.idToken);
        // The new expiry lies more than 3,000,000 ms (50 minutes) ahead.
        assertTrue(Auth.exp > System.currentTimeMillis() + 3_000_000);
        assertEquals("x", Fs.s(Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid())), "name"));
        Auth.load(); // the refreshed token was saved
        assertNotEquals(old, Auth.idToken);
    }
}
