/*
 * Regression tests, each running one app path against a fresh stub backend: deleting the WhatsApp
 * number, routing picked images through a.sc.onResult, the trusted-seller toggle with the backend
 * gone, PushSvc.onNewToken after a report was flushed, a second MainAct launch, and sign-up
 * followed by a fresh sign-in. up resets Store and signs out, and down clears the backend property
 * and stops the backend. Launching, waiting, reading the page and filling sheets are done with
 * ScreensTest's and OwnerTest's helpers.
 */
package com.obvirel.haysh.n;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import haysh.stub.Backend;

/** The slips found in the code (issue 10) and by use (issue 16), each through the path that had it. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    Backend b;

    @Before public void up() throws Exception {
        b = Backend.start(0, null);
        System.setProperty("haysh.backend", b.url());
        Store.sp = null; Store.init(RuntimeEnvironment.getApplication());
        Auth.logout();
    }

    @After public void down() { System.clearProperty("haysh.backend"); b.stop(); }

    @Test public void deletingTheNumberTurnsNowaOff() throws Exception {
        Auth.signIn("n@test.example", "secret1", true);
        // The number is saved to the account first, so the delete has a stored number to remove.
        Auth.me.put("whatsapp", "963900000111"); Auth.save();
        MainAct a = ScreensTest.launch();
        Account.deleteMyNumber(a.sc);
        // Nothing is deleted until the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreensTest.settle();
        assertEquals("تم حذف رقمك ✓", ShadowToast.getTextOfLatestToast());
        assertEquals("off", Auth.me.optString("nowa")); // what waOn and the profile sheet read
    }

    @Test public void avatarPickReachesTheAvatarAndACategoryImageIsTakenOnce() throws Exception {
        MainAct a = ScreensTest.launch();
        Intent pick = new Intent().setData(Uri.parse("content://nowhere/img"));
        Admin.imgCat = "cars";
        // An avatar result must not use up Admin.imgCat; only the category image request clears it
        // to "".
        a.sc.onResult(Account.RQ_AVATAR, Activity.RESULT_OK, pick);
        assertEquals("⏳ جاري تجهيز الصورة…", ShadowToast.getTextOfLatestToast());
        assertEquals("cars", Admin.imgCat);
        a.sc.onResult(Admin.RQ_CATIMG, Activity.RESULT_OK, pick);
        assertEquals("⏳ جاري الحفظ…", ShadowToast.getTextOfLatestToast());
        assertEquals("", Admin.imgCat);
        ScreensTest.settle();
    }

    @Test public void trustedLabelStaysOnAFailedToggle() throws Exception {
        MainAct a = ScreensTest.launch();
        // apply marks seller1 as trusted, so the button starts with the label for removing the
        // badge.
        Rate.apply(Arrays.asList("seller1"));
        b.stop(); // the toggle's fetch fails
        TextView btn = new TextView(a);
        Rate.toggleTrusted(a.sc, new LinearLayout(a), "seller1", btn);
        ScreensTest.settle();
        // After the failed fetch, the button must be enabled again with its label unchanged, not
        // switched to the add-badge text.
        assertTrue(btn.isEnabled());
        assertEquals("إزالة شارة «بائع موثوق»", btn.getText().toString());
    }

    @Test public void newPushTokenKeepsTheReport() throws Exception {
        Auth.signIn("t@test.example", "secret1", true);
        // A report is flushed to the user's document first, so the check below can see whether the
        // token handler overwrites it.
        Fcm.flush(RuntimeEnvironment.getApplication(), "reg=7[] i=ok;sub=ok;tok=x", null, true);
        String tok = "tok-0123456789-0123456789-0123456789-0123456789";
        Robolectric.setupService(PushSvc.class).onNewToken(tok);
        java.util.Map<String, Object> u = Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid()));
        // The new token is stored under pushToken, and the flushed pushState report must be left
        // exactly as it was.
        assertEquals("reg=7[] i=ok;sub=ok;tok=x", u.get("pushState"));
        assertEquals(tok, u.get("pushToken"));
    }

    @Test public void aSecondStartKeepsOneCopyOfCitiesCodesAndFeed() throws Exception {
        Auth.signIn("s@test.example", "secret1", true);
        MainAct a = ScreensTest.launch();
        ScreensTest.post("phones", "آيفون", "آيفون 13 برو", 1150, S.effCity(), "نظيف");
        // Invalidating the feed and opening home loads the feed with the new ad, and that loaded
        // feed is saved before the second launch.
        S.invalidateFeed(); a.tab("home"); ScreensTest.settle(); // the loaded feed is saved
        int cities = S.CITIES.size(), codes = S.CC.size();
        a = ScreensTest.launch();
        // A second launch must not append the city and code lists again; their sizes stay the
        // same.
        assertEquals(cities, S.CITIES.size());
        assertEquals(codes, S.CC.size());
        String p = ScreensTest.page(a);
        // The first and last index of the title match, so the saved feed has not been shown twice.
        assertEquals(p, p.indexOf("آيفون 13 برو"), p.lastIndexOf("آيفون 13 برو"));
    }

    @Test public void theWhatsappChoiceMadeAtSignUpSurvivesSigningInAgain() throws Exception {
        MainAct a = ScreensTest.launch();
        Account.authSheet(a.sc, "reg");
        ((android.widget.Switch) OwnerTest.exact(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
            "إظهار زر واتساب في إعلاناتي (الرقم يظهر للمشترين)")).setChecked(false);
        // The sign-up fields are filled in layout order: email, password, name and phone number;
        // the WhatsApp switch was turned off just before.
        OwnerTest.sheet("إنشاء الحساب", "w@test.example", "secret1", "سلمى", "0933123456");
        Auth.logout();
        Account.authSheet(a.sc, "login");
        // A fresh sign-in after logout must restore the account's stored settings.
        OwnerTest.sheet("دخول", "w@test.example", "secret1");
        assertTrue(Auth.in() && Auth.wa().length() > 0);
        // The phone number is kept, as the previous check shows, but the WhatsApp button choice
        // made at sign-up is still off.
        assertFalse(Account.waOn());
    }
}
