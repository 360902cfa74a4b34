/*
 * Records the installed app version on the signed-in user's Firestore document once per user and
 * version code. check() builds a user:versionCode tag and returns early when the stored verRec
 * already holds it; otherwise Bg.run performs the write, and only its success callback saves the
 * tag, so a failed write is retried on a later call.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.content.pm.PackageInfo;

public class Ver {
    static void check(Context c) {
        if (Demo.ON || c.getPackageName().endsWith(".test") || !Auth.in()) return; // skipped in demo mode, test builds and when signed out
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            final int vc = pi.versionCode;
            // Quotes and backslashes are stripped because the name is spliced into a JSON string
            // literal.
            final String vn = (pi.versionName == null ? "" : pi.versionName).replace("\"", "").replace("\\", "");
            final String tag = Auth.uid() + ":" + vc;
            if (tag.equals(Store.get("verRec", ""))) return;
            final String uid = Auth.uid();
            Bg.run(new Bg.Work<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    String url = "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID"
                            + "/databases/(default)/documents:commit";
                    // updateMask limits the write to appvn, while the maximum transforms keep appv
                    // and appvAt from ever decreasing.
                    String body = "{\"writes\":[{\"update\":{\"name\":\"projects/YOUR_PROJECT_ID/databases/(default)/documents/users/" + uid
                            + "\",\"fields\":{\"appvn\":{\"stringValue\":\"" + vn + "\"}}},"
                            + "\"updateMask\":{\"fieldPaths\":[\"appvn\"]},"
                            + "\"updateTransforms\":[{\"fieldPath\":\"appv\",\"maximum\":{\"integerValue\":\"" + vc + "\"}},"
                            + "{\"fieldPath\":\"appvAt\",\"maximum\":{\"integerValue\":\"" + System.currentTimeMillis() + "\"}}]}]}";
                    Auth.authed(url, "POST", body);
                    return Boolean.TRUE;
                }
            }, new Bg.Ok<Boolean>() {
                @Override
                public void ok(Boolean r) { Store.put("verRec", tag); }
            }, null);
        } catch (Throwable ignored) { }
    }

}
