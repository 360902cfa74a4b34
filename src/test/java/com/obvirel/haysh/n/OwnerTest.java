/*
 * Robolectric tests that log in with the two accounts listed in the stub backend's data directory
 * and then use the admin and support tools. up writes those accounts, starts the backend, points
 * the app at it through the haysh.backend system property and resets Store, Auth and the chat
 * list, so every test starts signed out. fields and exact walk a view tree depth first. sheet
 * combines them: it fills the latest dialog's EditTexts in tree order, clicks the view whose text
 * equals the button label, then waits through ScreensTest.settle.
 */
package com.obvirel.haysh.n;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import haysh.stub.Backend;

/** The owner's accounts, held by the stub backend from its data dir, reach the staff tools. */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {
    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so the accounts file
     * never carries over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Backend b;

    @Before public void up() throws Exception {
        File d = tmp.newFolder();
        // Each account is one line of three space-separated values: the email, the password and a
        // uid. The uids come from Auth.ADMIN and Chats.SUPPORT_UID, so these two logins get the
        // admin and support roles.
        Files.write(new File(d, "accounts.txt").toPath(), Arrays.asList(
            "admin@test.example admin-pass " + Auth.ADMIN, "support@test.example support-pass " + Chats.SUPPORT_UID));
        b = Backend.start(0, d);
        System.setProperty("haysh.backend", b.url());
        // Store.sp is set to null before init so the store binds to this test's application
        // instead of keeping the preferences left by the previous test.
        Store.sp = null; Store.init(RuntimeEnvironment.getApplication());
        Auth.logout(); Chats.chats.clear();
    }

    /**
     * Polling is stopped before the backend goes down, so no chat poll from this test reaches a
     * stopped server.
     */
    @After public void down() { Chats.stopPoll(); System.clearProperty("haysh.backend"); b.stop(); }

    /** The sign-in sheet's fields, in the order they are laid out. */
    static void fields(View v, java.util.List<EditText> out) {
        // The EditText check runs before the descent into children, so fields are collected in
        // pre-order, which is layout order; sheet relies on this to give values[i] to the i-th
        // field.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }
    static TextView exact(View v, String s) {
        // Buttons and Switches are TextViews too, so this finds them by label; the text must match
        // exactly, not as a substring. It returns null when nothing matches, and a caller that
        // clicks the result then fails with a NullPointerException.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = exact(((ViewGroup) v).getChildAt(i), s); if (t != null) return t; }
        return null;
    }
    /** Fills the open sign-in or sign-up sheet's fields with the values given and presses its button. */
    static void sheet(String button, String... values) throws Exception {
        View s = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.List<EditText> f = new java.util.ArrayList<>(); fields(s, f);
        // Fields beyond the supplied values are left as they are. Passing more values than there
        // are fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
        exact(s, button).performClick(); ScreensTest.settle();
    }

    @Test public void adminSignsInThroughTheSheetAndBansASellerAfterOneQuestion() throws Exception {
        // The seller's uid is read while still signed in, because the ban check at the end needs
        // it after the session has changed twice.
        Auth.signIn("s@test.example", "secret1", true); String seller = Auth.uid();
        String ad = ScreensTest.post("phones", "آيفون", "آيفون 13 برو", 1150, S.effCity(), "نظيف");
        Auth.logout();
        MainAct a = ScreensTest.launch();
        Account.authSheet(a.sc, "login");
        sheet("دخول", "admin@test.example", "admin-pass");
        assertTrue(Auth.isAdm());
        a.tab("me"); ScreensTest.settle();
        ScreensTest.tap(a, "لوحة الإشراف");
        // The assertion message is the whole page text, so a failure shows what the panel actually
        // displayed.
        assertTrue(ScreensTest.page(a), ScreensTest.page(a).contains("المدن والقرى ("));
        a.go("ad", ad); ScreensTest.settle();
        ScreensTest.tap(a, "⛔ حظر البائع");
        // The ban only happens once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ScreensTest.settle();
        assertEquals("تم حظر المستخدم ⛔", ShadowToast.getTextOfLatestToast());
        // A document under banned/ keyed by the seller's uid must now exist on the backend.
        assertNotNull(Auth.getAuthed("banned/" + seller));
    }

    @Test public void supportAccountSeesTheSupportChatAUserStarted() throws Exception {
        Auth.signIn("u@test.example", "secret1", true);
        MainAct a = ScreensTest.launch();
        Chats.startSupport(a.sc, "");
        a.chatIn.setText("كيف أميّز إعلاني؟"); a.chatSendBtn.performClick(); ScreensTest.settle();
        // The user's poll is stopped before the identity switch so it does not keep running under
        // the support session. The chat cache is cleared so the inbox is rebuilt from the backend.
        Chats.stopPoll();
        Auth.signIn("support@test.example", "support-pass", false); Chats.chats.clear();
        a.tab("inbox"); ScreensTest.settle();
        String p = ScreensTest.page(a);
        assertTrue(p, p.contains("رسالة إلى إدارة متجر الواحة") && p.contains("كيف أميّز إعلاني؟"));
    }
}
