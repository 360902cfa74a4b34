/*
 * Posts new-ad alerts in the background: schedule registers one unique 30-minute WorkManager job
 * that runs W only while a network is connected. Each W run first handles the admin notice, then
 * reads meta/latest through the Firestore REST endpoint. It compares that document's createdAt
 * with the stored "last" value, and if the ad is newer and not the user's own, it posts a
 * notification through show. All state lives in the "haysh" preferences: the toggle "notif", the
 * user id "uid", the "last" timestamp and "noticeId". The helpers here write these values and the
 * worker reads them.
 */
package com.obvirel.haysh.n;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** New-ad alerts: a WorkManager job polls meta/latest every 30 minutes
 *  and posts a notification for ads from other users.               */
public class Notify {
    /**
     * Every key used in this class lives in this one private preferences file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("haysh", Context.MODE_PRIVATE);
    }

    /**
     * The default is true, so notifications stay on until setOn(false) has been stored.
     */
    static boolean on(Context c) {
        return prefs(c).getBoolean("notif", true);
    }

    static void setOn(Context c, boolean v) {
        prefs(c).edit().putBoolean("notif", v).apply();
    }

    /**
     * The worker compares this stored id with the ad's uid to skip the user's own ads, so it has
     * to be called again after the signed-in user changes.
     */
    static void setUid(Context c) {
        prefs(c).edit().putString("uid", Auth.uid()).apply();
    }

    static void schedule(Context c) {
        // In demo mode no job is scheduled at all.
        if (Demo.ON) return;
        try {
            PeriodicWorkRequest w = new PeriodicWorkRequest.Builder(
                    W.class, 30, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // UPDATE replaces an existing job named haysh_notify instead of adding a second one,
            // so repeated calls keep a single job; any failure is swallowed.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork("haysh_notify",
                    ExistingPeriodicWorkPolicy.UPDATE, w);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null in demo mode or on any non-200 status; connection errors are thrown, and doWork
     * turns them into a retry for meta/latest but ignores them for the notice.
     */
    static String get(String path) throws Exception {
        if (Demo.ON) return null;
        URL u = new URL(Fs.url("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/" + path + "?key=YOUR_API_KEY"));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        try { if (c.getResponseCode() != 200) return null;
            return Fs.readAll(c.getInputStream()); } finally { c.disconnect(); }
    }

    /**
     * Firestore REST wraps each field by type, e.g. {"city":{"stringValue":"x"}}; a missing field
     * or a value of another type gives "".
     */
    static String sf(JSONObject f, String k) {
        JSONObject o = f.optJSONObject(k);
        return o == null ? "" : o.optString("stringValue", "");
    }

    /**
     * Firestore sends integers as text in integerValue, hence the parse: {"integerValue":"1700"}
     * gives 1700, while a missing field, another type or unparsable text gives 0.
     */
    static long nf(JSONObject f, String k) {
        JSONObject o = f.optJSONObject(k);
        if (o == null) return 0;
        try {
            return Long.parseLong(o.optString("integerValue", "0"));
        } catch (Exception e) {
            return 0;
        }
    }

    static void show(Context ctx, int nid, String title, String body, String url) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing, so it is safe to do on every call;
        // the id "ads" must match the builder below.
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("ads", "إعلانات جديدة", NotificationManager.IMPORTANCE_DEFAULT));
        // Restrict the VIEW intent to this app so it opens here instead of a chooser.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // nid doubles as the PendingIntent request code, so each notification id keeps its own
        // intent and a repost with the same id updates it.
        i.setPackage(ctx.getPackageName());
        PendingIntent pi = PendingIntent.getActivity(ctx, nid, i,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(ctx, "ads");
        else {
            //noinspection deprecation
            nb = new Notification.Builder(ctx);
        }

        // The app's own launcher icon serves as the small icon; auto-cancel dismisses the
        // notification once it is tapped.
        nb.setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body).setContentIntent(pi).setAutoCancel(true);
        nm.notify(nid, nb.build());
    }

    /**
     * WorkManager builds this worker through this two-argument constructor and calls doWork on a
     * background thread.
     */
    public static class W extends Worker {
        public W(Context ctx, WorkerParameters p) {
            super(ctx, p);
        }

        @Override
        public Result doWork() {
            Context ctx = getApplicationContext();
            try {
                SharedPreferences s = prefs(ctx);
                // Admin notice is checked first; its failures don't stop the new-ad check
                try { notice(ctx, s); } catch (Throwable ignored) {}
                String raw = get("meta/latest");
                if (raw == null) return Result.success();
                // The REST response nests the values under "fields"; without them there is nothing
                // to compare.
                JSONObject f = new JSONObject(raw).optJSONObject("fields");
                if (f == null) return Result.success();
                long ca = nf(f, "createdAt");
                long last = s.getLong("last", 0);
                // A createdAt of 0 or less, meaning the field is missing or unparsable, is treated
                // as no data.
                if (ca <= 0) return Result.success();
                if (last == 0) { // first run: seed, send no notifications
                    s.edit().putLong("last", ca).apply();
                    return Result.success();
                }
                // Only a strictly newer ad goes on: with last=500, ca=500 stops here, while ca=501
                // continues and stores 501.
                if (ca <= last) return Result.success();
                // "last" moves forward before the toggle and own-ad checks, so an ad skipped for
                // those reasons is never reconsidered.
                s.edit().putLong("last", ca).apply();
                if (!s.getBoolean("notif", true)) return Result.success();
                // Skip ads I published myself
                String ouid = sf(f, "uid");
                // An empty uid on the document never matches, so ads without an owner id still
                // notify.
                if (ouid.length() > 0 && ouid.equals(s.getString("uid", ""))) return Result.success();
                String aid = sf(f, "adId");
                // The adId must be 5 to 80 letters, digits, '_' or '-'; anything else stops here,
                // which keeps the URL built below well formed.
                if (!Pattern.matches("[A-Za-z0-9_-]{5,80}", aid)) return Result.success();
                S.Cat cat = null;
                String ck = sf(f, "category");
                // Matches the category key against the first column of each Data.BASE row; if
                // several rows match, the last one wins, and no match leaves the category out of
                // the text.
                for (String[] r : Data.BASE)
                    if (r[0].equals(ck)) cat = S.baseCat(r);
                String city = sf(f, "city");
                // The fixed id 1001 makes a newer ad replace the previous alert instead of
                // stacking.
                show(ctx, 1001, "سوق الريف", "إعلان جديد"
                                + (cat != null ? " في قسم " + cat.name : "")
                                + (city.length() > 0 ? " · " + city : ""),
                        "https://market.example/ad/" + aid);
            } catch (Throwable ignored) {
                // Any failure, including a network error from get, asks WorkManager to retry later
                // with its backoff.
                return Result.retry();
            }
            return Result.success();
        }

        /** Admin notice (meta/notice): notification not shown again unless the admin creates a new one */
        void notice(Context ctx, SharedPreferences s) throws Exception {
            String raw = get("meta/notice");
            if (raw == null) return;
            JSONObject f = new JSONObject(raw).optJSONObject("fields");
            if (f == null) return;
            long id = nf(f, "id");
            // Notice ids must increase: an id not above the stored one, including 0 when the field
            // is missing, is ignored.
            if (id <= s.getLong("noticeId", 0)) return;
            s.edit().putLong("noticeId", id).apply(); // remember regardless, so it doesn't repeat
            long below = nf(f, "targetBelow");
            // Only shown when this build (131) is below the target version
            if (below > 0 && 131 >= below) return;
            if (!s.getBoolean("notif", true)) return;
            String t = sf(f, "title");
            String x = sf(f, "text");
            String u = sf(f, "url");
            // Any URL outside the app's site is replaced by the site root before it reaches the
            // VIEW intent.
            if (!u.startsWith("https://market.example/")) u = "https://market.example/";
            // The id 1002 keeps the notice separate from the ad alert 1001.
            show(ctx, 1002, t.length() > 0 ? t : "سوق الريف", x, u);
        }
    }
}
