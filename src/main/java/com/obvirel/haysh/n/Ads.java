/*
 * The banner slot under every screen. It shows the settings/banner document that S.loadBanner
 * fetches and caches: its image ("img") at the slot's width, and a tap opens its link ("url").
 * With no banner document the slot stays empty.
 */
package com.obvirel.haysh.n;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

public class Ads {
    static void start(final Activity a, final LinearLayout slot) {
        Bg.run(new Bg.Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception { S.loadBanner(false); return S.bnr; }
        }, new Bg.Ok<Map<String, Object>>() {
            public void ok(Map<String, Object> b) { show(a, slot, b); }
        }, null);
    }

    static void show(final Activity a, LinearLayout slot, Map<String, Object> b) {
        slot.removeAllViews();
        String img = b == null ? "" : Fs.s(b, "img");
        if (img.isEmpty()) return;
        final String url = Fs.s(b, "url");
        ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Img.set(iv, img, 800);
        if (url.startsWith("https://")) iv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {} }
        });
        slot.addView(iv, Ui.lp(-1, Ui.dp(60)));
    }
}
