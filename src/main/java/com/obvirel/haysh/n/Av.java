/*
 * Builds round avatar views and handles picking and removing the account's avatar and cover
 * images. Picked images are decoded from a content URI with power-of-two subsampling, then
 * center-cropped to a square or a fixed aspect ratio. They are drawn over white, JPEG-compressed
 * and turned into base64 data URLs. Each change is patched to the user document and then mirrored
 * into the cached Auth.me and saved. Avatar changes also push a 48-pixel thumbnail into the user's
 * ads. All network work runs through Bg, and the callbacks show a toast and re-render on the main
 * thread.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Av {
    /**
     * Layers two full-size children in a FrameLayout. The first is a round badge showing the first
     * character of name, or a fallback mark when name is null or empty. The second is an ImageView
     * that is added only for data:image URLs, so it draws on top of the badge. Img.set receives
     * 128.
     */
    static View make(Context c, String name, String photo, int sizeDp, int fontSp) {
        FrameLayout circle = new FrameLayout(c);
        String letter = (name != null && name.length() > 0) ? name.substring(0, 1) : "؟";
        TextView t = Ui.tv(c, letter, fontSp, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.box(Ui.P, 999, 0));
        circle.addView(t, new FrameLayout.LayoutParams(-1, -1));
        if (photo != null && photo.startsWith("data:image")) {
            ImageView img = new ImageView(c);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The oval is taken from the view's current width and height, so the clip follows
            // whatever size layout gives it; setClipToOutline makes the outline actually clip.
            img.setOutlineProvider(new android.view.ViewOutlineProvider() { @Override public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); } });
            img.setClipToOutline(true);
            circle.addView(img, new FrameLayout.LayoutParams(-1, -1));
            Img.set(img, photo, 128);
        }
        return circle;
    }

    // ========= إعدادات الحساب: الصور (مربعة للرمز الشخصي، عريضة للغلاف) =========
    /** يفك ترميز الصورة من URI مع تصغير أولي لقوفها في الذاكرة */
    static android.graphics.Bitmap decode(Context c, Uri uri, int maxSide) throws Exception {
        // First pass reads only the dimensions into bo, allocating no pixels.
        BitmapFactory.Options bo = new BitmapFactory.Options(); bo.inJustDecodeBounds = true;
        InputStream is = c.getContentResolver().openInputStream(uri); BitmapFactory.decodeStream(is, null, bo); is.close();
        // Doubles the sample while both halved dimensions still reach maxSide. For a 4000×3000
        // image and maxSide 1000, sample 2 gives 2000×1500 and passes, but 1000×750 fails, so the
        // image decodes at 2000×1500.
        int sample=1; while (bo.outWidth/(sample*2)>=maxSide && bo.outHeight/(sample*2)>=maxSide) sample*=2;
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = sample;
        is = c.getContentResolver().openInputStream(uri); android.graphics.Bitmap source = BitmapFactory.decodeStream(is, null, o); is.close();
        // The "IMG" message is what the fail handlers of onPick and onPickCover match to report an
        // unreadable image.
        if(source==null) throw new Exception("IMG");
        return source;
    }
    /** يقص من المنتصف مربعاً ويحوّل لـ data URL JPEG بالحجم المطلوب */
    static String square(android.graphics.Bitmap source, int side, int quality) {
        // Center square crop: a 1200×800 source gives s=800 and offset (200,0), keeping the middle
        // 800×800.
        int s = Math.min(source.getWidth(), source.getHeight());
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(source, (source.getWidth()-s)/2, (source.getHeight()-s)/2, s, s);
        android.graphics.Bitmap out = android.graphics.Bitmap.createScaledBitmap(cropped, side, side, true);
        // JPEG has no alpha, so the scaled image is drawn over an opaque white bitmap; transparent
        // areas become white instead of black.
        android.graphics.Bitmap flat = android.graphics.Bitmap.createBitmap(side, side, android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(flat).drawColor(Color.WHITE);
        new android.graphics.Canvas(flat).drawBitmap(out, 0, 0, null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); flat.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, bos);
        // NO_WRAP keeps the base64 on one line, so the data URL is a single unbroken string.
        return "data:image/jpeg;base64,"+android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
    }
    /** يقص من المنتصف بنسبة الأبعاد المطلوبة ويحوّل لـ data URL JPEG بتلك الأبعاد */
    static String wide(android.graphics.Bitmap source, int targetW, int targetH, int quality) {
        // قصّ من المنتصف للنسبة المطلوبة بدل تشويه الصورة عند تصغيرها لأبعاد ثابتة
        float wantRatio = (float)targetW/targetH;
        int sw = source.getWidth(), sh = source.getHeight();
        float srcRatio = (float)sw/sh;
        int cw, ch;
        // Crops the side that is too long. For a 2000×1500 source and an 800×360 target, srcRatio
        // 1.33 is below wantRatio 2.22, so cw=2000 and ch=round(2000/2.222)=900. The crop starts
        // at y=(1500-900)/2=300.
        if (srcRatio > wantRatio) { ch = sh; cw = Math.round(sh*wantRatio); } else { cw = sw; ch = Math.round(sw/wantRatio); }
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(source, (sw-cw)/2, (sh-ch)/2, cw, ch);
        android.graphics.Bitmap out = android.graphics.Bitmap.createScaledBitmap(cropped, targetW, targetH, true);
        // Same white flattening as square, for the same JPEG reason.
        android.graphics.Bitmap flat = android.graphics.Bitmap.createBitmap(out.getWidth(), out.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(flat).drawColor(Color.WHITE);
        new android.graphics.Canvas(flat).drawBitmap(out, 0, 0, null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); flat.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, bos);
        return "data:image/jpeg;base64,"+android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
    }
    /**
     * Returns early when the picker gave no URI. Otherwise it decodes at up to about 1000 pixels,
     * encodes the cover, patches only the cover field, and then updates the local cache.
     */
    static void onPickCover(Screens s, Intent data) {
        final Uri uri = data.getData(); if (uri == null) return;
        s.toast("⏳ جاري تجهيز الغلاف…");
        final Context c = s.a;
        Bg.run(new Bg.Work<String>() { public String run() throws Exception {
            // ~800×360 (نسبة 20:9)، ومقاس أصغر إن تجاوز الناتج 90000 حرف
            android.graphics.Bitmap src = decode(c, uri, 1000);
            String datum = wide(src, 800, 360, 68);
            // The retry reuses the already decoded src at a smaller size and lower quality; its
            // result is kept whatever its length.
            if (datum.length() > 90000) datum = wide(src, 640, 288, 60);
            Map<String,Object> f = new LinkedHashMap<>(); f.put("cover", datum);
            // The server patch comes first. If it throws, Auth.me is left unchanged and the Fail
            // callback runs instead.
            Auth.patchMasked("users/"+Auth.uid(), f, Arrays.asList("cover"));
            Auth.me.put("cover", datum); Auth.save();
            return datum;
        }}, new Bg.Ok<String>() { public void ok(String v) { s.toast("تم تحديث الغلاف ✓"); s.a.render(); } },
            new Bg.Fail() { public void err(Exception e) {
                // A null message becomes "" so the equals checks below cannot throw.
                String m = e.getMessage()==null?"":e.getMessage();
                // 403 or PERMISSION_DENIED gets a rules-rejection message, "IMG" gets the
                // unreadable-image message, and anything else is passed to Auth.arErr.
                s.toast(m.equals("403")||m.equals("PERMISSION_DENIED") ? "رفع الغلاف غير مفعّل على الخادم بعد (القواعد ترفض الحقل)" : m.equals("IMG") ? "تعذّر قراءة الصورة" : Auth.arErr(e)); } });
    }
    static void removeCover(Screens s) {
        Bg.run(new Bg.Work<Boolean>() { public Boolean run() throws Exception {
            // Removal writes an empty string to cover rather than deleting the field, both on the
            // server and in Auth.me.
            Map<String,Object> f = new LinkedHashMap<>(); f.put("cover", ""); Auth.patchMasked("users/"+Auth.uid(), f, Arrays.asList("cover"));
            Auth.me.put("cover", ""); Auth.save(); return true; } }, new Bg.Ok<Boolean>() { public void ok(Boolean v) { s.toast("تمت إزالة الغلاف"); s.a.render(); } }, new Bg.Fail() { public void err(Exception e) { s.toast(Auth.arErr(e)); } });
    }

    /** يضغط الصورة ويصغرها لتناسب حقل في مستند الإعلان/المستخدم */
    static String small(String dataUrl) {
        try {
            byte[] raw = android.util.Base64.decode(dataUrl.substring(dataUrl.indexOf(',')+1), android.util.Base64.DEFAULT);
            android.graphics.Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            return square(bmp, 48, 70);
        } catch (Exception e) { return ""; }
    }
    /** الرمز المصغّر الحالي للمستخدم (أو "" إن لم توجد صورة) */
    static String mine() { return Auth.me!=null ? Auth.me.optString("sphoto","") : ""; }
    /** يضع الرمز المصغّر المعطى في إعلانات المستخدم (حتى 60 إعلاناً)، إعلاناً إعلاناً */
    static void syncAds(String newPhoto) {
        try {
            // Fetches up to 60 of the user's ads and patches each one separately. A failing ad is
            // skipped without stopping the rest, and a failed query ends the sync silently.
            for (Ad a : S.query("uid", Auth.uid(), false, 60, 0L)) try { Map<String,Object> f=new LinkedHashMap<>(); f.put("sphoto", newPhoto); Auth.patchMasked("ads/"+Fs.enc(a.id), f, Arrays.asList("sphoto")); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }
    /** يختم إعلاناً برمز المستخدم الحالي */
    static void tagAd(String adId) {
        // Does nothing when the user has no thumbnail.
        String p = Av.mine(); if (p.length()==0) return;
        try { Map<String,Object> f=new LinkedHashMap<>(); f.put("sphoto", p); Auth.patchMasked("ads/"+Fs.enc(adId), f, Arrays.asList("sphoto")); } catch (Exception ignored) {}
    }

    // ========= إعدادات الحساب: الصورة الرمزية =========
    static void onPick(Screens s, Intent data) {
        // Decodes at up to about 600 pixels and makes a 128-pixel photo and a 48-pixel thumbnail.
        // Only photo is sent to the user document; sphoto is stored locally and copied into the
        // ads. On success the callback clears S.selData, the feed and S.catData before rendering.
        final Uri uri = data.getData(); if (uri == null) return;
        s.toast("⏳ جاري تجهيز الصورة…");
        final Context c = s.a;
        Bg.run(new Bg.Work<String[]>() { public String[] run() throws Exception {
            android.graphics.Bitmap src = decode(c, uri, 600);
            String dataUrl = square(src, 128, 72);
            String tiny = square(src, 48, 70);
            Map<String,Object> f = new LinkedHashMap<>(); f.put("photo", dataUrl);
            Auth.patchMasked("users/"+Auth.uid(), f, Arrays.asList("photo"));
            Auth.me.put("photo", dataUrl); Auth.me.put("sphoto", tiny); Auth.save();
            // The ad sync runs inside the same background job, so the success toast waits until
            // every ad patch has been tried.
            Av.syncAds(tiny); return new String[]{dataUrl, tiny};
        }}, new Bg.Ok<String[]>() { public void ok(String[] r) { S.selData.clear(); S.invalidateFeed(); S.catData.clear(); s.toast("تم تحديث الصورة ✓"); s.a.render(); } },
            new Bg.Fail() { public void err(Exception e) { String m=e.getMessage()==null?"":e.getMessage(); s.toast(m.equals("403")||m.equals("PERMISSION_DENIED") ? "رفع الصورة غير مفعّل على الخادم بعد (القواعد ترفض الحقل)" : m.equals("IMG") ? "تعذّر قراءة الصورة" : Auth.arErr(e)); } });
    }
    /**
     * Clears photo on the server and both photo and sphoto locally, then blanks sphoto on the
     * user's ads.
     */
    static void remove(Screens s) {
        Bg.run(new Bg.Work<Boolean>() { public Boolean run() throws Exception {
            Map<String,Object> f = new LinkedHashMap<>(); f.put("photo", "");
            Auth.patchMasked("users/"+Auth.uid(), f, Arrays.asList("photo"));
            Auth.me.put("photo", ""); Auth.me.put("sphoto", ""); Auth.save();
            Av.syncAds("");
            return true;
        }}, new Bg.Ok<Boolean>() { public void ok(Boolean r) { S.selData.clear(); S.invalidateFeed(); S.catData.clear(); s.toast("تمت إزالة الصورة"); s.a.render(); } },
            new Bg.Fail() { public void err(Exception e) { s.toast(Auth.arErr(e)); } });
    }

}
