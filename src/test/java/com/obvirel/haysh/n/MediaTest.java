/*
 * Builds MainAct under Robolectric against a Backend started for each test and drives its screens
 * by hand. It covers the banner slot, picking a photo and a map point for a new ad, then
 * publishing that ad and reading it back. It also checks the MapV centre arithmetic while dragging
 * and zooming, and how ZoomIv tells a swipe apart from a two-finger touch. Img.shrink is checked
 * on its own, both on pixel data and on a plain link.
 */
package com.obvirel.haysh.n;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import haysh.stub.Backend;

/** The banner slot, a new ad's photo and map point, the map's lat/lng arithmetic and photo shrinking. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    Backend b;

    /**
     * Sets Store.sp to null so init builds it again, and resets the banner fields so each test
     * loads the banner anew.
     */
    @Before public void up() throws Exception {
        b = Backend.start(0, null);
        System.setProperty("haysh.backend", b.url());
        Store.sp = null; Store.init(RuntimeEnvironment.getApplication());
        S.bnr = null; S.bnrLoaded = false;
    }
    @After public void down() { System.clearProperty("haysh.backend"); b.stop(); }

    /**
     * Builds a fresh activity and waits in ScreensTest.settle, so the banner load has finished
     * before the slot is read.
     */
    LinearLayout slot() throws Exception {
        MainAct a = Robolectric.buildActivity(MainAct.class).setup().get();
        ScreensTest.settle();
        return a.bannerSlot;
    }

    @Test public void bannerDocumentShowsInTheSlotAndNoneLeavesItEmpty() throws Exception {
        assertEquals(0, slot().getChildCount());
        Auth.signIn("adm@test.example", "secret1", true);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("img", "data:image/png;base64,AA"); m.put("url", "https://market.example/ad/1");
        Auth.patch("settings/banner", m);
        // Resets the loaded flag and removes bnrcn, so the next activity reads the new banner
        // document instead of the remembered state.
        S.bnrLoaded = false; Store.del("bnrcn");
        LinearLayout s = slot();
        assertEquals(1, s.getChildCount());
        assertTrue(s.getChildAt(0) instanceof ImageView && s.getChildAt(0).hasOnClickListeners());
    }

    /**
     * Searches depth-first in child order, v first, and returns the first view of type c, or null
     * if none is found.
     */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c); if (t != null) return t;
        }
        return null;
    }

    @Test public void photoAndMapPointPickedForANewAdArePublishedAndShown() throws Exception {
        Auth.signIn("p@test.example", "secret1", true);
        Account.draft = new Account.Draft();
        MainAct a = Robolectric.buildActivity(MainAct.class).setup().get();
        a.tab("new"); ScreensTest.settle();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 60×40 PNG, serves it at a content URI, and passes that URI back as if a
        // gallery pick had returned it.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri u = Uri.parse("content://gallery/1");
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(png.toByteArray()));
        a.onActivityResult(Account.RQ_PICK, Activity.RESULT_OK, new Intent().setData(u)); ScreensTest.settle();
        assertEquals(1, Account.draft.pics.size());
        assertNotNull(find(Account.picsRow, ImageView.class).getDrawable());

        assertTrue(ScreensTest.click(a.sv, "تثبيت الموقع"));
        View dv = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        MapV m = find(dv, MapV.class);
        // With a 400×400 layout the centre is at (200, 200); the drag to (150, 260) moves the
        // point before it is confirmed.
        m.layout(0, 0, 400, 400);
        m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        m.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 150, 260, 0));
        assertTrue(ScreensTest.click(dv, "تأكيد الموقع"));
        assertTrue(ScreensTest.page(a).contains("تم تثبيت الموقع على الخريطة ✓"));

        Account.dTitle.setText("دراجة هوائية"); Account.dPrice.setText("75");
        assertTrue(ScreensTest.click(a.sv, "نشر الإعلان")); ScreensTest.settle();
        // Publishing opens the ad screen, and its arg is the new document id.
        assertEquals("ad", a.cur.screen);
        Map<String, Object> d = Fs.fromDoc(Fs.getDoc("ads/" + a.cur.arg));
        assertEquals(m.lat, (Double) d.get("lat"), 1e-6); assertEquals(m.lng, (Double) d.get("lng"), 1e-6);
        MapV shown = find(a.sv, MapV.class);
        assertEquals(m.lat, shown.lat, 1e-6); assertEquals(m.lng, shown.lng, 1e-6);
        ImageView photo = find(a.sv, ImageView.class);
        // The tag begins with data:image/jpeg, so the picked PNG was stored as JPEG.
        assertTrue(String.valueOf(photo.getTag()).startsWith("data:image/jpeg"));
        assertNotNull(photo.getDrawable());
    }

    @Test public void draggingTheMapMovesTheCentreAndBackReturnsIt() {
        MapV m = new MapV(RuntimeEnvironment.getApplication(), 35.3, 36.6, 11, true, true);
        // Gives the map a parent before it is laid out and touched.
        new android.widget.FrameLayout(RuntimeEnvironment.getApplication()).addView(m);
        m.layout(0, 0, 400, 400);
        m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // A drag of (−100, +100) px moves the centre east and north.
        m.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertTrue(m.lng > 36.6 && m.lat > 35.3); // the map dragged left and down: the centre goes east and north
        // Moving back to the start point restores the centre exactly, so the centre is worked out
        // from where the drag began rather than added up move by move.
        m.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 200, 200, 0));
        assertEquals(35.3, m.lat, 1e-9); assertEquals(36.6, m.lng, 1e-9);
        // moved is taken before the zoom, so the assert measures only the pan; at zoom 12, 256 px
        // covers 360/2^12 ≈ 0.0879 degrees.
        double moved = m.lng; m.zoomBy(1);
        m.panBy(256, 0); // one tile at zoom 12 is half the longitude of one at zoom 11
        assertEquals(360.0 / 4096, m.lng - moved, 1e-9);
    }

    /**
     * Builds one event with a pointer for each x, ids 0 to n−1, all at y = 200.
     */
    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = xs[i]; pc[i].y = 200;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void aSwipeTurnsThePhotoButATwoFingerTouchEndingApartDoesNot() throws Exception {
        MainAct a = Robolectric.buildActivity(MainAct.class).setup().get();
        a.sc.lightbox(java.util.Arrays.asList("data:image/png;base64,AA", "data:image/png;base64,AB"), 0);
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ZoomIv z = find(d, ZoomIv.class);
        z.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400));
        // The pointer index 1 is shifted into the action, so the second finger lands at x = 100.
        z.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400, 100));
        z.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 400, 100)); // the first finger lifts
        // The finger that lifts last went down at 100, so the movement from 400 to 100 spans two
        // fingers and the photo stays at 1 / 2.
        z.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        assertTrue(ScreensTest.text(d).contains("1 / 2"));
        z.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400));
        // One finger moving from 400 to 100 counts as a swipe and turns to the second photo.
        z.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        assertTrue(ScreensTest.text(d).contains("2 / 2"));
    }

    @Test public void shrinkCapsTheLongestSideAndKeepsLinks() throws Exception {
        Bitmap big = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        String small = Img.shrink(Img.jpeg(big, 80), 300, 60);
        Bitmap r = Img.decode(Img.bytes(small), 5000);
        // A 1200×600 bitmap shrunk to a longest side of 300 comes out 300×150.
        assertEquals(300, Math.max(r.getWidth(), r.getHeight()));
        // A link that is not a data URI comes back unchanged.
        assertEquals("https://res.example/p.jpg", Img.shrink("https://res.example/p.jpg", 300, 60));
    }
}
