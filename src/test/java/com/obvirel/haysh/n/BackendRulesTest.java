/*
 * The app's jobs that rest on the backend's rules, run against the stand-in backend: the ad list
 * query (filter, newest first, limit, createdAt and name cursors, field selection), a missing
 * document, tokens the backend refuses or refreshes, and Ver's commit with a mask and transforms.
 */
package com.obvirel.haysh.n;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import haysh.stub.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
    static Backend b;

    @BeforeClass public static void up() throws Exception {
        b = Backend.start(0, null);
        System.setProperty("haysh.backend", b.url());
    }
    @AfterClass public static void down() { b.stop(); System.clearProperty("haysh.backend"); }

    @Before public void fresh() throws Exception {
        Store.init(RuntimeEnvironment.getApplication());
        Auth.logout();
        Auth.signIn("u" + System.nanoTime() + "@example.com", "secret-1", true);
    }

    static List<String> titles(List<Ad> l) { List<String> t = new ArrayList<>(); for (Ad a : l) t.add(a.title); return t; }

    /** S.query: city filter, newest first, limit, next page after the last createdAt; listed ads lack photos (select). */
    @Test public void adQueryFiltersOrdersPagesAndSelects() throws Exception {
        String city = "c" + System.nanoTime();
        String[] cities = {city, "other", city, city};
        for (int i = 0; i < 4; i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", Auth.uid()); m.put("title", "t" + i); m.put("city", cities[i]); m.put("status", "active");
            m.put("createdAt", 1_000_000L + i * 1000); m.put("photos", Arrays.asList("data:image/png;base64,AA"));
            Auth.create("ads", m);
        }
        List<Ad> p1 = S.query("city", city, true, 2, 0);
        assertEquals(Arrays.asList("t3", "t2"), titles(p1));
        assertFalse(p1.get(0).full);
        assertEquals(Arrays.asList("t0"), titles(S.query("city", city, true, 2, p1.get(1).ts)));
        // paging by document name walks every ad once
        Set<String> seen = new HashSet<>(); String last = null; String[] cur = new String[2];
        do {
            for (Ad a : S.query(null, null, false, 3, 0, last, cur)) assertTrue(seen.add(a.id));
            last = cur[0];
        } while (Integer.parseInt(cur[1]) == 3);
        assertEquals(4, seen.size());
    }

    /** A missing document answers 404; loadCities then records the attempt instead of retrying. */
    @Test public void missingDocumentIs404() throws Exception {
        try { Fs.getDoc("settings/none"); fail(); } catch (Fs.Err e) { assertEquals(404, e.code); }
        Store.putL("citiesAt", 0);
        S.loadCities();
        assertTrue(Store.getL("citiesAt", 0) > 0);
    }

    /** A token the backend never issued is refused (401, session message); none at all gets 403; an expired one is refreshed. */
    @Test public void tokensAreCheckedAndRefreshed() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>(); m.put("name", "x");
        String good = Auth.idToken;
        Auth.idToken = "forged";
        try { Auth.patch("users/" + Auth.uid(), m); fail(); }
        catch (Fs.Err e) { assertEquals(401, e.code); assertEquals("انتهت الجلسة، سجّل الدخول من جديد", Auth.arErr(e)); }
        try { Fs.http("PATCH", Fs.DOCS + "/users/" + Auth.uid(), Fs.toDoc(m).toString(), null); fail(); }
        catch (Fs.Err e) { assertEquals(403, e.code); }
        Auth.exp = 0;
        Auth.patch("users/" + Auth.uid(), m);
        assertNotEquals(good, Auth.idToken);
        assertEquals("x", Fs.s(Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid())), "name"));
    }

    /** Ver.check commits appvn under a mask (other fields stay) and appv through a maximum transform. */
    @Test public void versionCommitKeepsProfileFields() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>(); m.put("name", "n"); m.put("appv", 500L);
        Auth.patch("users/" + Auth.uid(), m);
        Store.del("verRec");
        Ver.check(RuntimeEnvironment.getApplication());
        ThreadPoolExecutor ex = (ThreadPoolExecutor) Bg.EX;
        for (int i = 0; i < 200 && (ex.getActiveCount() > 0 || !ex.getQueue().isEmpty() || Store.get("verRec", "").isEmpty()); i++) {
            Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, Object> d = Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid()));
        assertEquals("n", Fs.s(d, "name"));
        assertEquals("1.3.1", Fs.s(d, "appvn"));
        assertEquals(500, Fs.n(d, "appv"), 0);
        assertTrue(Fs.n(d, "appvAt") > 0);
    }
}
