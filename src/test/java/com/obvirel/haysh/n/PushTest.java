/*
 * Tests, run against a stub backend with no data directory, of the three push pieces: PushSvc
 * turning an FCM data message into a notification, Notify's periodic WorkManager job and its
 * worker, and Fcm's registration report. posted reads every notification from the shadow
 * NotificationManager. until polls a condition while running the main looper. latest writes the
 * meta/latest document that the worker reads. work builds WorkerParameters by hand and calls
 * Notify.W.doWork directly on the test thread, so each worker run finishes before the next
 * assertion.
 */
package com.obvirel.haysh.n;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import haysh.stub.Backend;

/** Push messages, the new-ad worker and Fcm's registration report, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Backend b;
    Application app;

    @Before public void up() throws Exception {
        b = Backend.start(0, null);
        System.setProperty("haysh.backend", b.url());
        app = RuntimeEnvironment.getApplication();
        Store.sp = null; Store.init(app);
        Auth.logout();
    }

    @After public void down() { System.clearProperty("haysh.backend"); b.stop(); }

    /**
     * This is every notification posted in the test so far, so the counts below add up across
     * worker runs.
     */
    List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static void until(Callable<Boolean> c) throws Exception {
        // It gives up after 800 tries of 50 ms, about 40 seconds, without failing; the assertions
        // that follow then report the failure. The main looper is idled on each pass so posted
        // runnables such as toasts get to run.
        for (int i = 0; i < 800 && !c.call(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    @Test public void dataMessageBecomesANotification() {
        PushSvc svc = Robolectric.setupService(PushSvc.class);
        // The url extra names a foreign host. The test expects the tap intent to open the app's
        // own home address instead, and the createdAt string to be saved as the long value under
        // "last".
        svc.onMessageReceived(new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("title", "عرض").addData("text", "سيارة جديدة").addData("url", "https://evil.example/x")
                .addData("createdAt", "5000").build());
        List<Notification> ns = posted();
        assertEquals(1, ns.size());
        assertEquals("عرض", ns.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سيارة جديدة", ns.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://market.example/", shadowOf(ns.get(0).contentIntent).getSavedIntent().getDataString());
        assertEquals(5000, Notify.prefs(app).getLong("last", 0));
    }

    /**
     * The ad id comes from the stamp, so latest("other", 2000) gives "ad_2000", which the
     * notification's tap address in the worker test ends with.
     */
    void latest(String uid, long createdAt) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", uid); m.put("adId", "ad_" + createdAt); m.put("category", "cars"); m.put("city", "إدلب");
        m.put("createdAt", createdAt);
        Auth.patch("meta/latest", m);
    }

    ListenableWorker.Result work() {
        // Runnable::run as the background executor runs anything handed to it inline. The nulls
        // stand for the task executor, factory and updaters, which are not needed because doWork
        // is called directly rather than through WorkManager.
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new Notify.W(app, p).doWork();
    }

    @Test public void scheduleEnqueuesOnePeriodicJob() throws Exception {
        // WorkManager starts as the manifest's androidx.startup provider has it (Robolectric creates no providers)
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obvirel.haysh.androidx-startup");
        Notify.schedule(app);
        // The second call must not add a second job: the unique name "haysh_notify" still maps to
        // exactly one entry.
        Notify.schedule(app);
        List<WorkInfo> w = WorkManager.getInstance(app).getWorkInfosForUniqueWork("haysh_notify").get();
        assertEquals(1, w.size());
        assertEquals(WorkInfo.State.ENQUEUED, w.get(0).getState());
        // 30 × 60,000 ms is 1,800,000 ms, a thirty-minute period.
        assertEquals(30 * 60_000L, w.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test public void workerAlertsNewerAdsButNotOwn() throws Exception {
        Auth.signIn("w@test.example", "secret1", true);
        // The worker compares the uid of the latest ad against this stored uid to skip the user's
        // own ads, which is why "me" is used later.
        Notify.prefs(app).edit().putString("uid", "me").apply();
        latest("other", 1000);
        assertEquals(ListenableWorker.Result.success(), work()); // first run only seeds "last"
        assertEquals(0, posted().size());
        latest("other", 2000);
        work();
        // The stamp 2000 is newer than the seeded 1000 and comes from "other", so exactly one
        // notification is posted.
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("إعلان جديد في قسم سيارات · إدلب", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://market.example/ad/ad_2000", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        latest("me", 3000);
        work();
        // The ad stamped 3000 belongs to "me", so no notification is added, but "last" still moves
        // forward to 3000.
        assertEquals(1, posted().size());
        assertEquals(3000, Notify.prefs(app).getLong("last", 0));
    }

    @Test public void failedTokenFetchIsReportedNotThrown() throws Exception {
        Auth.signIn("f@test.example", "secret1", true);
        Fcm.start(app); // no Google Play services here: subscribe and token fail
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        String r = Store.get("pushState", "");
        // The report must start with "reg=7[", show that the i step succeeded, and include sub and
        // tok entries where tok is not "ok".
        assertTrue(r, r.startsWith("reg=7[") && r.contains(" i=ok;sub=") && r.contains(";tok=") && !r.contains("tok=ok"));
        assertEquals("تعذّر تسجيل الإشعارات: " + r, ShadowToast.getTextOfLatestToast());
        assertEquals(r.substring(0, Math.min(200, r.length())), // flush keeps 200 characters
                Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid())).get("pushState"));
    }

    @Test public void tappingAChatNotificationOpensTheApp() {
        Robolectric.setupService(PushSvc.class).onMessageReceived(new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("title", "رسالة جديدة").addData("url", "https://market.example/chat/c1").build());
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        // Resolving the tap intent through the package manager checks that the manifest's intent
        // filters send a chat address to MainAct.
        ResolveInfo r = app.getPackageManager().resolveActivity(tap, 0);
        assertNotNull(r);
        assertEquals(MainAct.class.getName(), r.activityInfo.name);
    }
}
