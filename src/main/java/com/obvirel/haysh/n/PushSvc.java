/*
 * Receives FCM data messages and shows each one as a notification through Notify.show, reading
 * title, text, url and createdAt from the data map with defaults for missing entries. onNewToken
 * passes each new token to Fcm.saveTok.
 */
package com.obvirel.haysh.n;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** FCM receiver: shows pushed notifications, respecting the notifications toggle. */
public class PushSvc extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        try { Fcm.saveTok(this, token); } catch (Throwable ignored) {}
    }

    @Override public void onMessageReceived(RemoteMessage m) {
        try {
            Map<String, String> d = m.getData();
            String title = d.get("title") == null ? "سوق الريف" : d.get("title");
            String text = d.get("text") == null ? "" : d.get("text");
            String url = d.get("url") == null ? "https://market.example/" : d.get("url");
            // As with the admin notice, a URL outside the app's site is replaced by the site root.
            if (!url.startsWith("https://market.example/")) url = "https://market.example/";
            long createdAt = 0;
            try { createdAt = Long.parseLong(d.get("createdAt") == null ? "0" : d.get("createdAt")); } catch (Exception ignored) {}
            SharedPreferences s = Notify.prefs(this);
            // Moves the shared "last" timestamp forward, never back, so Notify.W does not alert
            // again for an ad already pushed; this happens even when notifications are off.
            if (createdAt > 0 && createdAt > s.getLong("last", 0)) s.edit().putLong("last", createdAt).apply();
            if (!Notify.on(this)) return; // the user disabled notifications: show nothing
            // Ids 2000 to 2999 come from the clock's milliseconds, so pushes usually stack instead
            // of replacing one another, and they never collide with 1001 or 1002.
            Notify.show(this, 2000 + (int) (System.currentTimeMillis() % 1000), title, text, url);
        } catch (Throwable ignored) {}
    }
}
