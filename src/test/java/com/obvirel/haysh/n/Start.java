/*
 * The start command (mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false; surefire's
 * default pattern leaves it out). Starts the stand-in backend (stubs/, port from -Dport or a free
 * one, data dir from -Ddata or a new one), points the app at it, launches MainAct under
 * Robolectric and, while the backend holds no ads, posts a few through the app's own sign-up and
 * publish code. Then it draws the home screen and saves it as start.png in the build dir, printing
 * the path.
 */
package com.obvirel.haysh.n;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import haysh.stub.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
public class Start {
    /** seller, email, [category, sub, title, price, condition, colour] */
    static final Object[][] ADS = {
        {"أبو محمد", "abu.mohammad@example.com", new String[][]{
            {"cars", "سيدان", "هيونداي النترا 2016 فل", "6500", "مستعمل - جيد", "#6366f1"},
            {"solar", "ألواح", "لوح شمسي 550 واط", "85", "جديد", "#f59e0b"},
            {"tools", "مولدات", "مولد كهرباء 5 كيلو بنزين", "430", "مستعمل - ممتاز", "#0891b2"}}},
        {"متجر الأمل", "amal.store@example.com", new String[][]{
            {"phones", "آيفون", "آيفون 13 برو 128GB", "1150", "مستعمل - ممتاز", "#16a34a"},
            {"appliances", "غسالات", "غسالة أتوماتيك LG 8 كغ", "240", "مستعمل - ممتاز", "#dc2626"},
            {"furniture", "صالونات", "صالون ركنة 7 مقاعد", "520", "جديد", "#db2777"}}}};

    @Test public void start() throws Exception {
        Backend b = Backend.start(Integer.getInteger("port", 0), System.getProperty("data") == null ? null : new File(System.getProperty("data")));
        System.setProperty("haysh.backend", b.url());
        try {
            MainAct a = Robolectric.buildActivity(MainAct.class).setup().get();
            settle();
            if (S.query(null, null, true, 1, 0).isEmpty()) seed(a);
            S.invalidateFeed();
            a.tab("home");
            settle();
            View v = a.getWindow().getDecorView();
            Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bm));
            File out = new File(System.getProperty("build.dir", "target"), "start.png").getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(out)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("Start: backend " + b.url() + ", home screen saved to " + out);
            assertTrue(S.feed.size() > 0 && out.length() > 0);
        } finally { b.stop(); }
    }

    /** Registers each seller and publishes their ads as the app's forms do, then signs out. */
    static void seed(MainAct a) throws Exception {
        for (Object[] s : ADS) {
            Auth.signIn((String) s[1], "secret-123", true);
            Map<String, Object> c = new HashMap<>(); // the profile the registration form writes
            c.put("uid", Auth.uid()); c.put("name", s[0]); c.put("whatsapp", ""); c.put("city", S.CITIES.get(0));
            c.put("createdAt", System.currentTimeMillis());
            Auth.patch("users/" + Auth.uid(), c);
            Auth.me.put("name", s[0]); Auth.me.put("city", S.CITIES.get(0)); Auth.save();
            for (String[] ad : (String[][]) s[2]) {
                Account.Draft d = new Account.Draft();
                d.cat = ad[0]; d.sub = ad[1]; d.title = ad[2]; d.price = ad[3]; d.cond = ad[4];
                d.city = S.CITIES.get(0); d.desc = ad[2] + " — بحالة جيدة، السعر قابل للتفاوض.";
                d.pics.add(photo(Color.parseColor(ad[5]), ad[2]));
                Account.draft = d;
                Account.publish(a.sc, new TextView(a));
                settle();
            }
            Auth.logout();
        }
    }

    /** A photo as the gallery picker hands it over: a JPEG data URI. */
    static String photo(int col, String label) {
        Bitmap bm = Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(col);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.argb(90, 255, 255, 255));
        c.drawCircle(300, 210, 150, p);
        p.setColor(Color.WHITE); p.setTextSize(40); p.setTextAlign(Paint.Align.CENTER);
        c.drawText(label, 300, 420, p);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, o);
        return "data:image/jpeg;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
    }

    /** Runs the main looper until the app's background work is done and nothing new is posted. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor ex = (ThreadPoolExecutor) Bg.EX;
        for (int quiet = 0, i = 0; quiet < 4 && i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = ex.getActiveCount() > 0 || !ex.getQueue().isEmpty() ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }
}
