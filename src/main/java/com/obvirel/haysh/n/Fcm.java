/*
 * Registers the device for push in a background job: it creates the Firebase app from fixed
 * options if none exists, subscribes to a shared topic and fetches the push token. Along the way
 * it builds a compact status report such as "reg=2[..] i=ok;sub=ok;tok=ok142". flush commits that
 * report, plus a changed token, to the signed-in user's Firestore document through a REST commit.
 * toast shows the report to the user once per distinct value. Three Store keys carry state between
 * calls: pushToast, pushState and pushTok, each used to skip repeating a toast, report or token
 * already handled.
 */
package com.obvirel.haysh.n;

import android.content.ComponentName;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

/**
 * Push notifications through Firebase Cloud Messaging.
 *
 * Firebase is initialised in code from the constants below. The device is
 * subscribed to a common topic and its push token is fetched. A short status
 * report and the token are written to the signed-in user's Firestore document.
 * Push is best-effort: failures are reported, never thrown.
 */
public class Fcm {

    /**
     * PROJECT feeds both the Firebase options and the Firestore URL and document name built in
     * flush.
     */
    static final String SENDER = "YOUR_SENDER_ID";
    static final String PROJECT = "YOUR_PROJECT_ID";
    static final String KEY = "YOUR_API_KEY";
    // everyone hears every broadcast (one user base)
    static final String TOPIC = "all";

    // Firebase application ids: one for the ".test" package, one for the release package.
    static final String APPID_TEST = "YOUR_FIREBASE_APP_ID_TEST";
    static final String APPID_REAL = "YOUR_FIREBASE_APP_ID_RELEASE";

    /** Start registering + subscribing in the background. */
    static void start(final Context context) {
        // Returning here skips everything, including the report and the toast.
        if (Demo.ON) return;                  // no real push in demo
        // The background job keeps only the application context, never the caller's context.
        final Context ctx = context.getApplicationContext();
        // Everything — including initialising Firebase — runs on a
        // background thread, so it can NEVER block or crash the app.
        Bg.run(new Bg.Work<String>() {
            @Override
            public String run() throws Exception {
                // Each step appends a short tag to this report, and a failing step records its
                // error text instead of stopping the later steps.
                StringBuilder s = new StringBuilder();
                // 0) Did Firebase auto-register its components?
                //    Dump the reg=N + list of registrars actually present.
                try {
                    // The metadata keys on the discovery service name the component registrars
                    // that are present; a missing service or any lookup error ends up as "reg=x".
                    ComponentName cn = new ComponentName(ctx,
                            "com.google.firebase.components.ComponentDiscoveryService");
                    android.content.pm.ServiceInfo si = ctx.getPackageManager()
                            .getServiceInfo(cn, android.content.pm.PackageManager.GET_META_DATA);
                    android.os.Bundle md = si.metaData;
                    // The count is -1 when the service has no metadata. Each key is cut to the
                    // text after its last ':' and has "Registrar" removed, so "p:a.b.XRegistrar"
                    // becomes "a.b.X".
                    s.append("reg=").append(md == null ? -1 : md.size()).append('[');
                    if (md != null) for (String k : md.keySet())
                        s.append(k.substring(k.lastIndexOf(':') + 1).replace("Registrar", "")).append(',');
                    s.append("] ");
                } catch (Throwable t) { s.append("reg=x "); }
                // 1) Init Firebase from the constants above; the application id
                //    depends on whether this is the ".test" package.
                try {
                    // Locking on the class stops two start calls in this process from both seeing
                    // an empty app list and both initialising.
                    synchronized (Fcm.class) {
                        if (FirebaseApp.getApps(ctx).isEmpty()) {
                            String pkg = ctx.getPackageName();
                            FirebaseOptions opts = new FirebaseOptions.Builder()
                                    .setApplicationId(pkg.endsWith(".test") ? APPID_TEST : APPID_REAL)
                                    .setGcmSenderId(SENDER)
                                    .setApiKey(KEY)
                                    .setProjectId(PROJECT)
                                    .build();
                            try {
                                // If initialisation throws IllegalStateException, the code waits
                                // 400 ms and checks again. It rethrows only if there is still no
                                // app, because an app created meanwhile counts as success.
                                FirebaseApp.initializeApp(ctx, opts);
                            } catch (IllegalStateException raced) {
                                // another thread may have initialised it meanwhile
                                Thread.sleep(400);
                                if (FirebaseApp.getApps(ctx).isEmpty()) throw raced;
                            }
                        }
                    }
                    s.append("i=ok");
                } catch (Throwable t) {
                    // If initialisation fails, the report is still written, with no token.
                    // Returning null makes toast ignore the result.
                    s.append("i=").append(etxt(t));
                    flush(ctx, s.toString(), null, false);   // report even on failure
                    return null;
                }
                // 2) subscribe to the everyone-topic (time-boxed — can't hang)
                try { Tasks.await(FirebaseMessaging.getInstance().subscribeToTopic(TOPIC), 25L, TimeUnit.SECONDS); s.append(";sub=ok"); }
                catch (Throwable t) { s.append(";sub=").append(etxt(t)); }
                // 3) fetch this install's push token
                String token = null;
                // Tasks.await throws after 25 s, or wraps a task failure in ExecutionException;
                // etxt unwraps that wrapper. Only the token length goes into the report, never the
                // token itself.
                try { token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 25L, TimeUnit.SECONDS);
                      s.append(";tok=").append(token == null ? "null" : "ok" + token.length()); }
                catch (Throwable t) { s.append(";tok=").append(etxt(t)); }
                // The token, which may be null, is handed over here so that flush can store it
                // alongside the report.
                flush(ctx, s.toString(), token, true);       // save token + report
                // The returned report reaches the Ok callback, which passes it to toast.
                return s.toString();
            }
        }, new Bg.Ok<String>() {
            @Override
            public void ok(String r) { toast(ctx, r); }
        }, new Bg.Fail() {
            // An exception that escapes run is shown as a toast prefixed with "ex|".
            @Override
            public void err(Exception e) { toast(ctx, "ex|" + etxt(e)); }
        });
    }

    /** Show the registration result as a toast, once per distinct result. */
    static void toast(Context ctx, String r) {
        if (r == null) return;
        try {
            // The last report shown is kept under pushToast, so the same result is never toasted
            // twice in a row.
            if (r.equals(Store.get("pushToast", ""))) return;
            Store.put("pushToast", r);
            // The success message is used whenever the report contains "tok=ok". Otherwise the
            // failure message is followed by the whole report.
            String msg = (r.indexOf("tok=ok") >= 0)
                    ? "الإشعارات جاهزة ✓"
                    : ("تعذّر تسجيل الإشعارات: " + r);
            android.widget.Toast.makeText(ctx, msg,
                    android.widget.Toast.LENGTH_LONG).show();
        } catch (Throwable ig) {}
    }

    /** short readable exception: Class:msg (unwraps one level of cause). */
    static String etxt(Throwable t) {
        if (t == null) return "null";
        // Only one level of cause is unwrapped. For an ExecutionException from Tasks.await that
        // wraps an IOException with message "m", the result is "IOException:m".
        Throwable c = (t.getCause() != null) ? t.getCause() : t;
        String m = c.getMessage(); if (m == null) m = "";
        // The message is capped at 110 characters, so the report stays short enough for a toast.
        if (m.length() > 110) m = m.substring(0, 110);
        return c.getClass().getSimpleName() + ":" + m;
    }

    /** Make a string safe for embedding in the JSON body: quotes, backslashes and control chars become spaces, max 200 chars. */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Input past 200 characters is dropped. Each character maps to exactly one output
        // character, so the output is never longer than 200.
        for (int i = 0; i < s.length() && i < 200; i++) {
            char c = s.charAt(i);
            // Replacing these characters with spaces, rather than escaping them, keeps the JSON
            // string valid without any escape sequences.
            if (c == '"' || c == '\\') b.append(' ');
            else if (c < 32) b.append(' ');
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Write the status report (and a new push token) to the signed-in user's
     * Firestore document. Best-effort, never throws:
     *  • a signed-in user only
     *  • ONCE per distinct report; a repeated report only saves a new token
     *  • the token is sent only when it differs from the last one saved
     */
    static void flush(Context ctx, String diag, String tok, boolean withToken) {
        boolean signedIn;
        // If Auth itself throws, that counts as not signed in, and nothing is written.
        try {
            signedIn = Auth.in();
        } catch (Throwable t) {
            return;
        }
        if (!signedIn) return;
        try {
            if (diag != null) {
                // A report equal to the last committed one sends no commit. Only a new token can
                // still go out, through saveTok, which calls back here with a null diag to bypass
                // this check.
                if (diag.equals(Store.get("pushState", ""))) {
                    if (tok != null) saveTok(ctx, tok);   // same report — still save a new token
                    return;
                }
                // The report is recorded before the request is made, so an identical later report
                // is skipped even if this commit throws.
                Store.put("pushState", diag);
            }
            String uid = Auth.uid();
            StringBuilder f = new StringBuilder();
            if (diag != null) f.append("\"pushState\":{\"stringValue\":\"").append(esc(diag)).append("\"}");
            java.util.List<String> mask = new java.util.ArrayList<String>();
            if (diag != null) mask.add("pushState");
            // The token joins the write only if it is longer than 40 characters and differs from
            // the one last saved under pushTok.
            if (tok != null && tok.length() > 40
                    && !tok.equals(Store.get("pushTok", ""))) {
                f.append(f.length() > 0 ? "," : "").append("\"pushToken\":{\"stringValue\":\"").append(esc(tok)).append("\"}");
                mask.add("pushToken");
            }
            StringBuilder mb = new StringBuilder();
            // This yields a quoted, comma-separated list such as "pushState","pushToken" for the
            // updateMask.
            for (int i = 0; i < mask.size(); i++) {
                if (i > 0) mb.append(",");
                mb.append("\"").append(mask.get(i)).append("\"");
            }
            String base = "https://firestore.googleapis.com/v1/projects/" + PROJECT
                    + "/databases/(default)/documents";
            StringBuilder wb = new StringBuilder();
            // The commit body has one update write with an updateMask, so Firestore changes only
            // the listed fields of users/{uid} and leaves its other fields as they are.
            wb.append("{\"writes\":[{\"update\":{\"name\":\"projects/").append(PROJECT)
                    .append("/databases/(default)/documents/users/").append(uid)
                    .append("\",\"fields\":{").append(f.toString()).append("}},")
                    .append("\"updateMask\":{\"fieldPaths\":[").append(mb.toString()).append("]}}]}");
            // The body is POSTed through Auth.authed to the documents:commit endpoint.
            Auth.authed(base + ":commit", "POST", wb.toString());
            // pushTok advances only when the token was part of this write and Auth.authed returned
            // without throwing.
            if (mask.contains("pushToken")) Store.put("pushTok", tok);   // don't re-send while it holds
        } catch (Throwable ignored) {}
    }

    /** Save a push token that differs from the last one saved. */
    static void saveTok(Context ctx, String tok) {
        try {
            // Tokens shorter than 40 characters are rejected here; flush itself further requires a
            // length above 40.
            if (tok == null || tok.length() < 40) return;
            if (tok.equals(Store.get("pushTok", ""))) return;   // unchanged
            // A null diag means flush skips the repeat-report check and goes straight to sending
            // the token.
            flush(ctx, null, tok, false);
        } catch (Throwable ig) {}
    }
}
