/*
 * Drives the account and ad-posting screens: a sign-in, register and edit-profile form, the user's
 * own profile page with their listings, a create-or-edit ad form, and reporting, likes, view
 * counts and a map location picker. Form state lives in static fields. draft keeps the entered
 * values across re-renders, and newAd recreates the d* widgets on every render, so keep() must
 * copy the widgets into draft before anything re-renders or leaves the form. Gallery pickers start
 * with the RQ_* codes and onResult routes each result. publish validates draft, builds the
 * document with doc(), writes it, then mirrors the WhatsApp number into contacts only when waOn()
 * is true.
 */
package com.obvirel.haysh.n;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** الحساب والنشر: تسجيل الدخول/إنشاء حساب، صفحتي، نموذج نشر/تعديل الإعلان،
 *  بلاغ، إعجاب ومشاهدات. */
public class Account {

    /**
     * The one form state shared by newAd, keep, publish, the pickers and pickMap. It is replaced
     * by a fresh Draft after a successful publish, when an edit is cancelled and when the first ad
     * is started, and edit() swaps in one filled from an existing listing.
     */
    static Draft draft = new Draft();
    /**
     * Label in the current form that shows whether a pin is set. pickMap rewrites its text
     * directly instead of re-rendering, which is why it is null-checked there.
     */
    static TextView pinTv;
    /**
     * Holds the photo tiles, so drawPics can redraw just this row after an add or remove without
     * rebuilding the whole form.
     */
    static LinearLayout picsRow;
    /**
     * Holds the video controls, so drawVid can switch between its idle, uploading and attached
     * states on its own, including from upload callbacks.
     */
    static LinearLayout vidBox;
    static String meFilter = ""; // '' | sold | active

    /**
     * Endpoint that uploadVid posts the multipart form to.
     */
    static final String CLD = "https://api.cloudinary.com/v1_1/CLOUD_NAME/video/upload";
    /**
     * 28 × 1024 × 1024 = 29,360,128 bytes. It is checked against the reported file size before the
     * upload and, with 1 MiB of slack, against the bytes actually streamed.
     */
    static final long VID_MAX = 28L * 1024 * 1024;
    /**
     * Compared in milliseconds as VID_SEC * 1000 = 41,000, so a clip reported at 40.9 s still
     * passes even though the button text says 40 seconds.
     */
    static final long VID_SEC = 41L;
    /**
     * Distinct codes let onResult tell the ad-photo, avatar, cover and video pickers apart, since
     * all of them return through the same callback.
     */
    static final int RQ_PICK = 11, RQ_AVATAR = 12, RQ_COVER = 13, RQ_VID = 14;

    /**
     * Field values are stored as form text, and price stays a string until publish parses it.
     * Empty strings mean "not chosen" throughout.
     */
    static class Draft {
        List<String> pics = new ArrayList<>();
        String video = "";
        String cat = "", sub = "", title = "", price = "", cur = "USD";
        String cond = "", city = "", desc = "", addr = "";
        /**
         * Null means no map pin. doc() writes lat and lng only when both are set.
         */
        Double lat, lng;
        boolean wanted;
        /**
         * editId is empty for a new ad and otherwise holds the id of the listing being edited,
         * which switches publish from create to patch. status carries sold or active through an
         * edit.
         */
        String editId = "", status = "active";
        /**
         * Zero for a new ad, so doc() stamps the current time. An edit keeps the listing's
         * original timestamp.
         */
        long createdAt;
        /**
         * Trip from, to and departure-time fields. For the trips category publish folds them into
         * title and description instead of storing them separately.
         */
        String tripFrom = "", tripTo = "", tripTime = ""; // حقول رحلة
        /**
         * Set once the trip fields have been split out of title and description, so re-renders do
         * not parse them again and overwrite the user's edits.
         */
        boolean tripInit;
    }

    // ═══ رمز الدولة ═══
    static String cc(String w) {
        // Longest-prefix match over the codes in S.CC, falling back to "+90" for null or unmatched
        // input. For example, if the table held both "+96" and "+963", then "+9631234" would pick
        // "+963" because it is longer.
        String best = "+90"; int bestLen = 0;
        for (String[] c : S.CC)
            if (w != null && w.startsWith(c[0]) && c[0].length() > bestLen) { best = c[0]; bestLen = c[0].length(); }
        return best;
    }

    static void checkStatus(final MainAct act) {
        // Clearing both flags first means a signed-out user, or one whose check has not finished,
        // never inherits the previous account's status.
        S.banned = false; S.mod = false;
        if (!Auth.in()) return;
        Bg.run(new Bg.Work<boolean[]>() {
            public boolean[] run() {
                boolean banned = false, mod = false;
                // A flag is true only when the read of banned/<uid> or mods/<uid> succeeds. Any
                // exception, whether a missing document or a network error, leaves it false, so a
                // failed check treats the user as neither banned nor a moderator.
                try { Auth.getAuthed("banned/" + Auth.uid()); banned = true; } catch (Exception ignored) {}
                try { Auth.getAuthed("mods/" + Auth.uid()); mod = true; } catch (Exception ignored) {}
                return new boolean[]{banned, mod};
            }
        }, new Bg.Ok<boolean[]>() {
            public void ok(boolean[] r) {
                // r[0] is the banned result and r[1] the moderator result, in the order the Work
                // built the array.
                S.banned = r[0]; S.mod = r[1];
                if (r[0]) Ui.toast(act, "⛔ حسابك محظور من النشر والمراسلة");
            }
        }, null);
    }

    // ═══ شاشة الدخول / التسجيل / تعديل البيانات ═══
    static void authSheet(final Screens s, String mode) {
        // Any mode other than "reg" or "edit" is treated as sign-in.
        final MainAct a = s.a;
        final boolean reg = mode.equals("reg"), ed = mode.equals("edit");
        final LinearLayout c = Ui.col(a);
        c.addView(Ui.tv(a, ed ? "تعديل البيانات" : reg ? "إنشاء حساب جديد" : "تسجيل الدخول", 17, Ui.T, true));
        final EditText em = Ui.edit(a, "name@example.com", 1);
        final EditText pw = Ui.edit(a, "6 أحرف على الأقل", 1);
        // Email and password appear only for sign-in and registration. Sign-in prefills the
        // address saved under "lastEmail".
        if (!ed) {
            c.addView(Ui.label(a, "البريد الإلكتروني"));
            em.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            em.setTextDirection(EditText.TEXT_DIRECTION_LTR);
            if (!reg) em.setText(Store.get("lastEmail", ""));
            c.addView(em);
            c.addView(Ui.label(a, "كلمة المرور"));
            pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pw.setTextDirection(EditText.TEXT_DIRECTION_LTR);
            c.addView(pw);
        }
        final EditText nm = Ui.edit(a, "مثال: أبو أحمد", 1);
        final EditText wa = Ui.edit(a, "5xx xxx xxxx", 1);
        // One-slot arrays let the click handler read views that exist only in register or edit
        // mode. In sign-in mode they stay null, which the handler checks before reading them.
        final Spinner[] sp = new Spinner[2]; // 0: الدولة 1: المدينة
        final Switch[] showWa = new Switch[1];
        if (reg || ed) {
            c.addView(Ui.label(a, "الاسم الظاهر للمشترين"));
            if (ed) nm.setText(Auth.name());
            c.addView(nm);
            c.addView(Ui.label(a, "رقم الواتساب (اختياري)"));
            // دولة + رقم في صف واحد؛ يُخزَّن الرقم مع رمز الدولة في بدايته
            LinearLayout rowWa = Ui.row(a);
            // When editing, the country code is recovered from the stored number through cc().
            // Registration passes "", so cc() returns its default.
            String curCode = cc(ed ? Auth.wa() : "");
            List<String> names = new ArrayList<>(); String curName = null;
            for (String[] country : S.CC) {
                String label = country[1] + " " + country[0]; names.add(label);
                if (country[0].equals(curCode) && curName == null) curName = label;
            }
            sp[0] = s.spinner(names, curName);
            wa.setInputType(InputType.TYPE_CLASS_PHONE);
            if (ed) wa.setText(Auth.wa().startsWith(curCode) ? Auth.wa().substring(curCode.length()) : Auth.wa());
            rowWa.addView(sp[0], Ui.mar(Ui.lpw(1.2f), 0, 0, 4, 0));
            rowWa.addView(wa, Ui.mar(Ui.lpw(2f), 4, 0, 0, 0));
            c.addView(rowWa);
            // إظهار الواتساب: مفعّل افتراضياً عند التسجيل، وعند التعديل حسب الإعداد الحالي
            showWa[0] = new Switch(a);
            showWa[0].setText("إظهار زر واتساب في إعلاناتي (الرقم يظهر للمشترين)");
            showWa[0].setTextSize(13);
            showWa[0].setTextColor(Ui.M);
            showWa[0].setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
            // New accounts start with the number shown. Editing reflects the current setting
            // through waOn().
            showWa[0].setChecked(!ed || waOn());
            c.addView(showWa[0], Ui.mar(Ui.lp(-1, -2), 0, 6, 0, 0));
            c.addView(Ui.tv(a, ed ? "إذا فعّلته يظهر رقمك للمشترين على إعلاناتك، وتقدر توقفه بأي وقت من هنا. بدونه يتواصلون معك بالمراسلة داخل التطبيق."
                    : "يظهر رقمك للمشترين افتراضياً ليتواصلوا معك، وتقدر توقفه الآن أو لاحقاً من «تعديل البيانات».", 12, Ui.M, false));
            c.addView(Ui.label(a, "المدينة"));
            // Edit preselects the saved city, and registration preselects S.effCity().
            c.addView(sp[1] = s.spinner(S.CITIES, ed ? Auth.city() : S.effCity()));
        }
        final TextView go = Ui.btn(a, ed ? "حفظ" : reg ? "إنشاء الحساب" : "دخول", Ui.P, Color.WHITE, null);
        c.addView(go, Ui.mar(Ui.lp(-1, -2), 0, 14, 0, 0));
        final Dialog[] d = new Dialog[1];
        if (!ed) {
            TextView alt = Ui.tv(a, reg ? "لدي حساب، تسجيل الدخول" : "ليس لدي حساب، إنشاء حساب", 14, Ui.P, true);
            alt.setGravity(Gravity.CENTER);
            alt.setPadding(0, Ui.dp(14), 0, 0);
            // Switching between sign-in and registration dismisses this sheet and opens a new one
            // in the other mode instead of changing fields in place.
            alt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { d[0].dismiss(); authSheet(s, reg ? "login" : "reg"); } });
            c.addView(alt);
        }
        go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            final String name = nm.getText().toString().trim();
            // الرقم المحلي بلا أصفار بادئة؛ يُضاف إليه رمز الدولة. يقبل: 50... أو 050...
            String wchosen = wa.getText().toString().replaceAll("\\D", "").replaceFirst("^0+", "");
            String wnum = ""; // تُحسب بعد حلّ كود الدولة
            final String cityName = sp[1] == null ? "" : (String) sp[1].getSelectedItem();
            // كود الدولة من المختار + الرقم (إن وُجد) ينتج الرقم الدولي كاملاً
            String ccVal = sp[0] == null ? "" : ((String) sp[0].getSelectedItem());
            // Takes the text after the last space. "Name +963" gives "+963". In sign-in mode ccVal
            // is "", lastIndexOf returns -1 and the code is "", but the number is empty there too.
            String ccCode = ccVal.substring(ccVal.lastIndexOf(' ') + 1);
            // Example: code "+90" with local "5551112233" gives "+905551112233". An empty local
            // number gives an empty full number, not a bare code.
            wnum = wchosen.length() == 0 ? "" : (ccCode + wchosen);
            // The switch counts only when a number exists, so saving with an empty number records
            // "off".
            final boolean showWaOn = showWa[0] != null && showWa[0].isChecked() && wnum.length() > 0;
            if (reg || ed) {
                if (name.length() == 0) { s.toast("اكتب اسمك"); return; }
                // An empty number is allowed because it is optional, but 1 to 6 digits is rejected
                // as too short.
                if (wchosen.length() > 0 && wchosen.length() < 7) { s.toast("رقم الواتساب غير صحيح"); return; }
            }
            final String email = em.getText().toString().trim(), pass = pw.getText().toString();
            if (!ed && (email.length() == 0 || pass.length() == 0)) { s.toast("اكتب البريد وكلمة المرور"); return; }
            // Disabled during the request to stop double submits. The Fail handler restores it and
            // its label.
            go.setEnabled(false); go.setText("⏳");
            final String wFull = wnum;
            Bg.run(new Bg.Work<Boolean>() {
                public Boolean run() throws Exception {
                    // Edit keeps the original createdAt from the cached profile and falls back to
                    // now if it is missing. The masked write names exactly the five profile
                    // fields.
                    if (ed) {
                        Map<String, Object> c = new LinkedHashMap<>();
                        c.put("uid", Auth.uid()); c.put("name", name);
                        c.put("whatsapp", wFull); c.put("city", cityName);
                        c.put("createdAt", Auth.me.optLong("createdAt", System.currentTimeMillis()));
                        Auth.patchMasked("users/" + Auth.uid(), c,
                                Arrays.asList("uid", "name", "whatsapp", "city", "createdAt"));
                        Map<String, Object> cf = new LinkedHashMap<>();
                        cf.put("nowa", showWaOn ? "" : "off");
                        // The visibility flag is written separately; its failure fails the save
                        // before the local copy below records the chosen value.
                        Auth.patchMasked("users/" + Auth.uid(), cf, Arrays.asList("nowa"));
                        Auth.me.put("name", name); Auth.me.put("whatsapp", wFull);
                        Auth.me.put("city", cityName); Auth.me.put("nowa", showWaOn ? "" : "off");
                        Auth.save();
                        // بدون الإظهار تُحذف أرقام الإعلانات، ومعه يُزامَن الرقم الجديد
                        if (!showWaOn) { wipeContacts(); }
                        else if (wFull.length() > 0) { backfillContacts(); }
                        return true;
                    }
                    // signIn runs in both sign-in and registration. Registration then writes the
                    // new profile document, with createdAt set to the same "now" both remotely and
                    // locally.
                    Auth.signIn(email, pass, reg);
                    if (reg) {
                        long now = System.currentTimeMillis();
                        Map<String, Object> c = new LinkedHashMap<>();
                        c.put("uid", Auth.uid()); c.put("name", name);
                        c.put("whatsapp", wFull); c.put("city", cityName); c.put("createdAt", now);
                        c.put("nowa", showWaOn ? "" : "off");
                        Auth.patch("users/" + Auth.uid(), c);
                        Auth.me.put("name", name); Auth.me.put("whatsapp", wFull);
                        Auth.me.put("city", cityName); Auth.me.put("createdAt", now);
                        Auth.me.put("nowa", showWaOn ? "" : "off"); Auth.save();
                    } else {
                        try {
                            // On sign-in the remote profile is copied into the local cache,
                            // including photo, cover and the nowa flag. sphoto stays empty when
                            // there is no photo.
                            Map<String, Object> d = Fs.fromDoc(Auth.getAuthed("users/" + Auth.uid()));
                            Auth.me.put("name", Fs.s(d, "name"));
                            Auth.me.put("whatsapp", Fs.s(d, "whatsapp"));
                            Auth.me.put("city", Fs.s(d, "city"));
                            Auth.me.put("createdAt", (long) Fs.n(d, "createdAt"));
                            String photo = Fs.s(d, "photo");
                            Auth.me.put("photo", photo);
                            Auth.me.put("sphoto", photo.length() == 0 ? "" : Av.small(photo));
                            Auth.me.put("cover", Fs.s(d, "cover"));
                            Auth.me.put("nowa", Fs.s(d, "nowa"));
                        } catch (Exception e) {
                            // Only a missing profile gets the defaults; any other failed read
                            // ends the sign-in rather than show them as the user's data.
                            if (!(e instanceof Fs.Err && ((Fs.Err) e).code == 404)) { Auth.logout(); throw e; }
                            Auth.me.put("name", email.split("@")[0]);
                            Auth.me.put("whatsapp", "");
                            Auth.me.put("city", S.CITIES.get(0));
                        }
                    }
                    Auth.save();
                    return true;
                }
            }, new Bg.Ok<Boolean>() {
                public void ok(Boolean r) {
                    // Clearing S.selData forces the profile page to reload its listings. After a
                    // real sign-in, the status check, notification and chat state are reset for
                    // the new user before the screen re-renders.
                    d[0].dismiss(); S.selData.clear();
                    if (!ed) { checkStatus(a); Notify.setUid(a); Fcm.start(a);
                        a.startBadge(); Chats.chats = new ArrayList<>(); S.invalidateFeed(); }
                    s.toast(ed ? "تم الحفظ ✓" : "أهلاً " + Auth.name() + " ✓");
                    a.render();
                }
            }, new Bg.Fail() {
                public void err(Exception e) {
                    go.setEnabled(true);
                    go.setText(ed ? "حفظ" : reg ? "إنشاء الحساب" : "دخول");
                    // فُتحت الجلسة لكن حفظ الملف فشل → حساب بلا اسم؛ نسجّل الخروج ليُعاد التسجيل كاملاً
                    if (reg && Auth.in() && Auth.name().length() == 0) Auth.logout();
                    s.toast(Auth.arErr(e));
                }
            });
        } });
        // The sheet is created from the finished column, and d[0] is filled here for the dismiss
        // calls above.
        d[0] = Ui.sheet(a, c);
    }

    // ═══ صفحتي ═══
    static TextView profTag(Context c, String t) {
        // Small rounded tag used for the city and number under the profile name.
        TextView tag = Ui.tv(c, t, 13, Ui.P, false);
        tag.setPadding(Ui.dp(12), Ui.dp(5), Ui.dp(12), Ui.dp(5));
        tag.setBackground(Ui.box(Ui.PL, 8, 0));
        return tag;
    }

    /**
     * Signed-out users get only the prompts and the contact button, and the method returns before
     * touching Auth.me.
     */
    static void me(final Screens s, final MainAct.Nav n, final LinearLayout wrap) {
        final MainAct a = s.a;
        if (!Auth.in()) {
            wrap.addView(s.empty("👤\nسجّل دخولك لتنشر إعلاناتك وتظهر صفحتك الخاصة للجميع"));
            wrap.addView(Ui.btn(a, "إنشاء حساب جديد", Ui.O, Color.WHITE,
                    new View.OnClickListener() { @Override public void onClick(View v) { authSheet(s, "reg"); } }),
                    Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            wrap.addView(Ui.btn(a, "تسجيل الدخول", Color.WHITE, Ui.T,
                    new View.OnClickListener() { @Override public void onClick(View v) { authSheet(s, "login"); } }),
                    Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            wrap.addView(Ui.btn(a, "✉️ تواصل مع المطوّر واقتراحاتكم", Color.WHITE, Ui.T,
                    new View.OnClickListener() { @Override public void onClick(View v) { contactDev(s); } }),
                    Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            return;
        }
        // بطاقة الملف
        LinearLayout card = Ui.col(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // Cover and photo come from the cached profile, so changes show after the next render
        // without a network read.
        String cov = Auth.me.optString("cover", ""), pho = Auth.me.optString("photo", "");
        FrameLayout head = new FrameLayout(a);
        ImageView hero = new ImageView(a); hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.clip(hero, 14);
        hero.setBackground(Ui.sticker(Ui.PL, 14));
        // With no cover, a placeholder glyph fills the header, and the hero view added next still
        // gets the tinted background.
        if (cov.length() > 0) Img.set(hero, cov, 800);
        else {
            TextView cm = Ui.tv(a, "🖼", 26, Ui.M, false);
            cm.setGravity(Gravity.CENTER);
            head.addView(cm, new FrameLayout.LayoutParams(-1, -1));
        }
        head.addView(hero, new FrameLayout.LayoutParams(-1, -1));
        // Tapping the header picks a cover and tapping the avatar picks a profile photo. Both
        // return through onResult with their own request codes.
        head.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickCover(s); } });
        View av = Av.make(a, Auth.name(), pho, 60, 24);
        av.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickAvatar(s); } });
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(Ui.dp(60), Ui.dp(60), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        ap.bottomMargin = Ui.dp(6);
        head.addView(av, ap);
        card.addView(head, Ui.mar(Ui.lp(-1, Ui.dp(92)), 0, 2, 0, 6));
        TextView nmT = Ui.tv(a, Auth.name(), 18, Ui.T, true);
        nmT.setGravity(Gravity.CENTER);
        // The trusted badge wraps the name in a row. Otherwise the name spans the full width.
        if (Rate.isTrusted(Auth.uid())) card.addView(Ui.trustRow(a, nmT, "بائع موثوق"), Ui.lp(-2, -2));
        else card.addView(nmT, Ui.lp(-1, -2));
        LinearLayout rowT = Ui.row(a);
        rowT.setGravity(Gravity.CENTER);
        if (Auth.city().length() > 0) rowT.addView(profTag(a, "📍 " + Auth.city()), Ui.mar(Ui.lp(-2, -2), 3, 0, 3, 0));
        if (Auth.wa().length() > 0) {
            TextView wt = profTag(a, "💬 " + Auth.wa()); wt.setTextDirection(View.TEXT_DIRECTION_LTR);
            rowT.addView(wt, Ui.mar(Ui.lp(-2, -2), 3, 0, 3, 0));
        }
        card.addView(rowT, Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 0));
        LinearLayout tools = Ui.row(a);
        TextView btnE = Ui.btn(a, "✏️ البيانات", Ui.PL, Ui.P,
                new View.OnClickListener() { @Override public void onClick(View v) { authSheet(s, "edit"); } });
        TextView btnPh = Ui.btn(a, "📷 الصور", Ui.PL, Ui.P,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // labs and acts are parallel lists: the tapped index i maps to an action code
                    // (0 change photo, 1 remove photo, 2 change cover, 3 remove cover). With no
                    // photo but a cover, the lists are [add photo, change cover, remove cover] and
                    // [0,2,3], so tapping index 1 runs action 2.
                    List<String> labs = new ArrayList<>(); final List<Integer> acts = new ArrayList<>();
                    labs.add(pho.length() > 0 ? "📷 تغيير الصورة الشخصية" : "📷 إضافة صورة شخصية"); acts.add(0);
                    if (pho.length() > 0) { labs.add("إزالة الصورة الشخصية"); acts.add(1); }
                    labs.add(cov.length() > 0 ? "🖼 تغيير الغلاف" : "🖼 إضافة غلاف"); acts.add(2);
                    if (cov.length() > 0) { labs.add("إزالة الغلاف"); acts.add(3); }
                    new AlertDialog.Builder(s.a, Ui.dlgTheme())
                        .setItems(labs.toArray(new String[0]), new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int i) {
                            int k = acts.get(i);
                            if (k == 0) pickAvatar(s);
                            else if (k == 1) Av.remove(s);
                            else if (k == 2) pickCover(s);
                            else Av.removeCover(s);
                        } }).show();
                } });
        tools.addView(btnE, Ui.mar(Ui.lpw(1), 0, 0, 4, 0));
        tools.addView(btnPh, Ui.mar(Ui.lpw(1), 4, 0, 0, 0));
        card.addView(tools, Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 2));
        wrap.addView(s.box(card));

        // S.selData caches listings per uid, and null means not yet loaded. A spinner is shown,
        // the load stores the list and re-renders, and the second pass finds it and draws the
        // page.
        final List<Ad> mine = S.selData.get(Auth.uid());
        if (mine == null) {
            wrap.addView(s.spin());
            Bg.run(new Bg.Work<List<Ad>>() {
                public List<Ad> run() throws Exception {
                    // Loads up to 60 of the user's ads and sorts them newest first by ts. The
                    // comparator returns -1 when b1 is newer.
                    List<Ad> rr = S.query("uid", Auth.uid(), false, 60, 0L);
                    Collections.sort(rr, new java.util.Comparator<Ad>() { public int compare(Ad b1, Ad b2) { return b2.ts < b1.ts ? -1 : (b2.ts > b1.ts ? 1 : 0); } });
                    return rr;
                }
            }, new Bg.Ok<List<Ad>>() {
                public void ok(List<Ad> rr) {
                    S.selData.put(Auth.uid(), rr);
                    // a.still(n) skips the re-render and the retry view if the user has left this
                    // screen meanwhile.
                    if (a.still(n)) a.render();
                }
            }, new Bg.Fail() {
                public void err(Exception e) { if (a.still(n)) s.retry(wrap, Auth.arErr(e), new Runnable() { public void run() { a.render(); } }); }
            });
            return;
        }
        // sc counts sold ads and nc counts the rest, feeding the first two stat cards.
        int sc = 0, nc = 0;
        for (Ad b : mine) if (b.sold) sc++; else nc++;
        // التمرير إلى قسم الإعلانات بعد التصفية: موضعه يُحسب نسبةً إلى حاوية التمرير
        final int[] secY = new int[]{0};
        View.OnClickListener[] so = new View.OnClickListener[]{
            new View.OnClickListener() { @Override public void onClick(View v) { meFilter = "active"; a.render(); a.sv.postDelayed(new Runnable() { public void run() { a.sv.smoothScrollTo(0, Math.max(0, secY[0] - Ui.dp(8))); } }, 350); } },
            new View.OnClickListener() { @Override public void onClick(View v) { meFilter = "sold"; a.render(); a.sv.postDelayed(new Runnable() { public void run() { a.sv.smoothScrollTo(0, Math.max(0, secY[0] - Ui.dp(8))); } }, 350); } },
            new View.OnClickListener() { @Override public void onClick(View v) { a.tab("favs"); } }
        };
        // The stat labels line up with so by index: active, sold, then favourites, which switches
        // tab instead of filtering.
        wrap.addView(s.statsC(so, new String[][]{{String.valueOf(nc), "إعلاناتي"}, {String.valueOf(sc), "تم بيعه"}, {String.valueOf(S.favs.size()), "المفضلة"}}));
        // تنبيهات الإعلانات الجديدة
        Switch sw = new Switch(a);
        sw.setText("🔔 إشعارات الإعلانات الجديدة");
        sw.setTextSize(15);
        sw.setTextColor(Ui.T);
        // The switch starts from the saved notification setting and writes each change straight
        // back through Notify.setOn.
        sw.setChecked(Notify.on(a));
        sw.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        sw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on) { Notify.setOn(a, on); }
        });
        LinearLayout nb = Ui.col(a);
        nb.addView(sw);
        nb.addView(Ui.tv(a, "يفحص التطبيق الإعلانات الجديدة كل 30 دقيقة تقريباً (ليس فورياً). إذا لم تصلك إشعارات، اسمح لسوق الريف بالعمل في الخلفية من إعدادات الجوال.", 12, Ui.M, false));
        wrap.addView(s.box(nb));
        LinearLayout acc = Ui.col(a); acc.setPadding(Ui.dp(16), Ui.dp(6), Ui.dp(16), Ui.dp(6));
        // The moderation panel is for staff, the prices form only for admins, and the
        // delete-number button only when a number is stored.
        if (S.isStaff()) acc.addView(Ui.btn(a, "🛡️ لوحة الإشراف", Ui.P, Color.WHITE,
                new View.OnClickListener() { @Override public void onClick(View v) { Admin.reset(); a.go("admin", null); } }),
                Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        if (Auth.isAdm()) acc.addView(Ui.btn(a, "💱 تحديث الأسعار", Ui.PL, Ui.P,
                new View.OnClickListener() { @Override public void onClick(View v) { Admin.pricesForm(s); } }),
                Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        if (Auth.wa().length() > 0) acc.addView(Ui.btn(a, "🗑 حذف رقمي", Ui.PL, Ui.R,
                new View.OnClickListener() { @Override public void onClick(View v) { deleteMyNumber(s); } }),
                Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        acc.addView(Ui.btn(a, "✉️ تواصل مع المطوّر واقتراحاتكم", Ui.PL, Ui.P,
                new View.OnClickListener() { @Override public void onClick(View v) { contactDev(s); } }),
                Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        acc.addView(Ui.btn(a, "تسجيل الخروج", Color.WHITE, Ui.R,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    new AlertDialog.Builder(a, Ui.dlgTheme())
                        .setMessage("تسجيل الخروج؟")
                        .setPositiveButton("خروج", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int i) {
                            // Sign-out clears the role flags, chat list, unread count and cached
                            // feeds, so nothing from the old account shows on the re-rendered
                            // screen.
                            S.banned = false; S.mod = false; Auth.logout(); Notify.setUid(a);
                            Chats.chats = new ArrayList<>(); Chats.unread = 0; a.updateBadge();
                            S.selData.clear(); S.invalidateFeed(); s.toast("تم تسجيل الخروج"); a.render();
                        } }).setNegativeButton("إلغاء", null).show();
                } }), Ui.mar(Ui.lp(-1, -2), 0, 4, 0, 4));
        wrap.addView(acc);

        String ttl = "إعلاناتي";
        // The section title follows meFilter: "" for all ads, "sold" or "active" for the filtered
        // views.
        if (meFilter.equals("sold")) ttl = "إعلاناتي المباعة"; else if (meFilter.equals("active")) ttl = "إعلاناتي النشطة";
        final View sec = s.sec(ttl, null, null);
        wrap.addView(sec);
        List<Ad> show = new ArrayList<>();
        // An empty filter shows all ads. Otherwise an ad is included when (filter is "sold")
        // equals b.sold, so "active" keeps only unsold ads.
        for (Ad b : mine) { if (meFilter.length() == 0 || meFilter.equals("sold") == b.sold) show.add(b); }
        // Sums getTop() up the parent chain until the scroll view, giving the section's offset
        // inside the scroll content. For example, top 40 inside a wrap at 600 gives 640. It runs
        // on every layout, so the value stays current.
        sec.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() { @Override public void onGlobalLayout() {
            // Once a later render has replaced this section, the listener removes itself.
            if (!sec.isAttachedToWindow()) { a.sv.getViewTreeObserver().removeOnGlobalLayoutListener(this); return; }
            View v = sec; int yy = 0;
            while (v != null && v != a.sv && v.getParent() instanceof View) { yy += v.getTop(); v = (View) v.getParent(); }
            secY[0] = yy;
        } });
        // Three cases: the filter hides every ad, there are no ads at all (with a button to start
        // one), or the grid of matching ads.
        if (show.isEmpty() && !mine.isEmpty()) wrap.addView(s.empty(meFilter.equals("sold") ? "ما عندك إعلانات مباعة" : "ما عندك إعلانات نشطة"));
        else if (mine.isEmpty()) { wrap.addView(s.empty("ما عندك إعلانات بعد"));
            wrap.addView(Ui.btn(a, "＋ أضف أول إعلان", Ui.O, Color.WHITE,
                new View.OnClickListener() { @Override public void onClick(View v) { draft = new Draft(); a.go("new", null); } }),
                Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8)); }
        else s.grid(wrap, show);
    }

    /** يحذف أرقام واتساب إعلانات المستخدم من contacts — يرجع عدد السجلات المحذوفة */
    static int wipeContacts() {
        // Counts only the deletions that succeed. A failure on one ad skips it, and a failed query
        // returns 0. It covers up to 100 of the user's ads.
        int n = 0;
        try {
            for (Ad b : S.query("uid", Auth.uid(), false, 100, 0L)) {
                try { Auth.delete("contacts/" + Fs.enc(b.id)); n++; } catch (Exception ign) {}
            }
        } catch (Exception ign) {}
        return n;
    }

    /** حذف رقم الواتساب من الحساب ومن كل الإعلانات */
    static void deleteMyNumber(final Screens s) {
        new AlertDialog.Builder(s.a, Ui.dlgTheme())
            .setMessage("حذف رقمك من حسابك ومن كل إعلاناتك؟ بعدها يتواصل المشترون معك بالمراسلة داخل التطبيق فقط.")
            .setPositiveButton("احذف رقمي", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int i) {
                    s.toast("⏳ جاري الحذف…");
                    Bg.run(new Bg.Work<Boolean>() {
                        public Boolean run() throws Exception {
                            // Clears the number in the profile with a masked write, updates the
                            // local copy, then removes the number from every ad's contact record.
                            Map<String, Object> c = new LinkedHashMap<>();
                            c.put("whatsapp", "");
                            Auth.patchMasked("users/" + Auth.uid(), c, Arrays.asList("whatsapp"));
                            Auth.me.put("whatsapp", ""); Auth.me.put("nowa", "off"); Auth.save();
                            wipeContacts();
                            return true;
                        }
                    }, new Bg.Ok<Boolean>() {
                        public void ok(Boolean r) { s.toast("تم حذف رقمك ✓"); s.a.render(); }
                    }, new Bg.Fail() { public void err(Exception e) { s.toast(Auth.arErr(e)); } });
                }
            }).setNegativeButton("إلغاء", null).show();
    }

    /** هل إظهار واتساب مفعّل في إعلاناتي؟ */
    static boolean waOn() {
        // True only when a number is stored and nowa is not "off". An empty or missing nowa counts
        // as shown.
        return Auth.wa().length() > 0 && !"off".equals(Auth.me.optString("nowa", ""));
    }

    /** مزامنة رقم واتساب المستخدم إلى مجموعة contacts لكل إعلاناته */
    static void backfillContacts() {
        try {
            // Reuses the loaded listings when the profile page has cached them, and otherwise
            // queries up to 100. Every failure is swallowed, so this never throws to its callers.
            List<Ad> mine = S.selData.get(Auth.uid());
            if (mine == null) mine = S.query("uid", Auth.uid(), false, 100, 0L);
            for (Ad b : mine) {
                try {
                    Map<String, Object> c = new LinkedHashMap<>();
                    // Each contact record holds the current number and the owner's uid, keyed by
                    // the encoded ad id.
                    c.put("whatsapp", Auth.wa()); c.put("uid", Auth.uid());
                    Auth.patch("contacts/" + Fs.enc(b.id), c);
                } catch (Exception ign) { }
            }
        } catch (Exception ign) { }
    }

    /** تنبيه لمرة واحدة: يُخبَر صاحب الرقم بأن رقمه صار ظاهراً على إعلاناته */
    static void waNotice(final MainAct act) {
        if (!Auth.in() || Auth.wa().length() == 0 || !waOn()) return;
        // The key is per user, so each account on the device sees the notice once. The flag is set
        // before the dialog, so dismissing it without choosing still counts as shown.
        final String k = "wa113_" + Auth.uid();
        if (Store.getB(k, false)) return;
        Store.putB(k, true);
        // The backfill starts whatever the user answers. Choosing "stop" afterwards writes "off"
        // and wipes the records again.
        Bg.run(new Bg.Work<Boolean>() { public Boolean run() {
            backfillContacts(); return true;
        } }, new Bg.Ok<Boolean>() { public void ok(Boolean r) { } }, null);
        new AlertDialog.Builder(act, Ui.dlgTheme())
            .setTitle("📞 رقمك يظهر للمشترين")
            .setMessage("صار رقم واتساب الخاص بك يظهر تلقائياً على إعلاناتك ليتواصل معك المشترون بسهولة. "
                + "إذا لا تريد ذلك، اضغط «إيقاف الرقم» (أو لاحقاً من الحساب › تعديل البيانات).")
            .setPositiveButton("تمام", null)
            // إيقاف الرقم يحذف أرقام الإعلانات أيضاً
            .setNegativeButton("إيقاف الرقم", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int i) {
                    Bg.run(new Bg.Work<Boolean>() { public Boolean run() throws Exception {
                        Map<String, Object> c = new LinkedHashMap<>();
                        c.put("nowa", "off");
                        // Only the nowa field is written, then the local copy is updated, and the
                        // ad contact records are deleted so buyers no longer see the number.
                        Auth.patchMasked("users/" + Auth.uid(), c, Arrays.asList("nowa"));
                        Auth.me.put("nowa", "off"); Auth.save();
                        wipeContacts();
                        return true;
                    } }, new Bg.Ok<Boolean>() { public void ok(Boolean r) {
                        Toast.makeText(act, "تم إيقاف إظهار رقمك ✓", Toast.LENGTH_SHORT).show();
                    } }, null);
                }
            }).show();
    }

    /** يفتح بريداً بعنوان جاهز ونص يتضمن رمز الإصدار والحساب */
    static void contactDev(Screens s) { contactDev(s, "سوق الريف - تواصل مع المطوّر"); }
    static void contactDev(Screens s, String subj) {
        // The body carries a build code and, when signed in, the uid. Subject and body are
        // URI-encoded for the mailto link.
        String body = "\n\n---\nرمز الإصدار: 131"
            + (Auth.in() ? "\nالحساب: " + Auth.uid() : "");
        String url = "mailto:support@app-contact.example"
            + "?subject=" + Uri.encode(subj)
            + "&body=" + Uri.encode(body);
        // If no app handles ACTION_SENDTO, the exception is caught and the address is shown in a
        // toast instead.
        try { s.a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url))); }
        catch (Exception e) { s.toast("راسلنا على support@app-contact.example"); }
    }

    // يحفظ قيم الحقول في المسودة قبل أي إعادة رسم
    static void keep() {
        // Nothing to copy before newAd has ever built the form.
        if (dTitle == null) return;
        Draft d = draft;
        try {
            // In the trips form dTitle is a detached field with no parent, so the title is not
            // overwritten here and publish rebuilds it from the trip fields. Likewise the trip
            // fields are read only when they are on screen.
            if (dTitle != null && dTitle.getParent() != null) d.title = dTitle.getText().toString();
            if (dTripFrom != null && dTripFrom.getParent() != null) {
                d.tripFrom = dTripFrom.getText().toString(); d.tripTo = dTripTo.getText().toString(); d.tripTime = dTripTime.getText().toString();
            }
            // Any exception, such as a null cast from a spinner, stops copying at that point,
            // keeping values already copied and leaving the rest from the previous draft.
            if (dSub != null && dSub.getSelectedItem() != null) d.sub = (String) dSub.getSelectedItem();
            d.price = dPrice.getText().toString(); d.wanted = dWanted.isChecked();
            d.cur = (String) dCur.getSelectedItem(); d.cond = (String) dCond.getSelectedItem();
            d.city = (String) dCity.getSelectedItem(); d.desc = dDesc.getText().toString();
            d.addr = dAddr.getText().toString();
        } catch (Exception ignored) {}
    }

    // ═══ نموذج نشر / تعديل الإعلان ═══
    static EditText dTitle, dTripFrom, dTripTo, dTripTime, dPrice, dDesc, dAddr;
    /**
     * These point at the widgets of the latest newAd render, and keep() reads them. They are
     * replaced on each render, so values must be copied into draft first.
     */
    static CheckBox dWanted;
    static Spinner dCat, dSub, dCur, dCond, dCity;

    /**
     * Banned and signed-out users get a message or sign-in prompts instead of the form.
     */
    static void newAd(final Screens s, final MainAct.Nav n, final LinearLayout wrap) {
        final MainAct a = s.a;
        if (Auth.in() && S.banned) { wrap.addView(s.empty("⛔\nتم حظر حسابك من النشر بسبب مخالفة شروط الاستخدام.\nللاستفسار تواصل مع إدارة سوق الريف.")); return; }
        if (!Auth.in()) {
            wrap.addView(s.empty("👤\nسجّل دخولك لتنشر إعلاناً ويتواصل معك المشترون على واتساب"));
            wrap.addView(Ui.btn(a, "إنشاء حساب جديد", Ui.O, Color.WHITE,
                new View.OnClickListener() { @Override public void onClick(View v) { authSheet(s, "reg"); } }),
                Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            wrap.addView(Ui.btn(a, "تسجيل الدخول", Color.WHITE, Ui.T,
                new View.OnClickListener() { @Override public void onClick(View v) { authSheet(s, "login"); } }),
                Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            return;
        }
        final Draft d = draft;
        // The category comes from the navigation argument when the draft has none, and defaults to
        // "cars".
        if (d.cat.length() == 0 && n.arg != null) d.cat = n.arg;
        if (d.cat.length() == 0) d.cat = "cars";
        final S.Cat cdef = S.cat(d.cat);

        LinearLayout f = Ui.col(a);
        f.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(24));
        wrap.addView(f);
        f.addView(Ui.tv(a, d.editId.length() > 0 ? "تعديل الإعلان" : "إعلان جديد", 18, Ui.T, true));
        // صور
        f.addView(Ui.label(a, "الصور (حتى 4)"));
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.addView(picsRow = Ui.row(a));
        f.addView(hs);
        // drawPics fills picsRow from draft.pics, and drawVid sets the video box for the current
        // upload state.
        drawPics(s);
        // فيديو: يُرفع إلى Cloudinary ويُحفظ الرابط فقط
        vidBox = Ui.col(a);
        f.addView(vidBox, Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
        drawVid(s);
        f.addView(Ui.tv(a, "💡 إضافة صورة حقيقية للإعلان تساعدك على جذب المزيد من المشترين", 12, Ui.M, false));
        f.addView(Ui.label(a, "القسم"));
        List<String> cn = new ArrayList<>(); String curName = null;
        for (S.Cat c : S.CATS) {
            String nm = c.icon + " " + c.name; cn.add(nm);
            // Preselects the entry whose id matches the draft's category.
            if (c.id.equals(cdef.id)) curName = nm;
        }
        dCat = s.spinner(cn, curName);
        f.addView(dCat);
        dCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A spinner reports its initial selection once it is laid out. Skipping that first
            // call stops each render from triggering another. A real change saves the fields,
            // clears the subcategory and trip parsing, and re-renders.
            boolean first = true;
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (first) { first = false; return; }
                keep(); draft.cat = S.CATS.get(pos).id; draft.sub = ""; draft.tripInit = false; a.render();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        f.addView(Ui.label(a, "القسم الفرعي"));
        dSub = s.spinner(cdef.subs, d.sub);
        f.addView(dSub);

        boolean trips = d.cat.equals("trips");
        dTitle = Ui.edit(a, "مثال: آيفون 13 برو نظيف", 1);
        dTripFrom = Ui.edit(a, "مثال: حيش", 1);
        dTripTo = Ui.edit(a, "مثال: إدلب", 1);
        dTripTime = Ui.edit(a, "مثال: كل يوم 7 صباحاً", 1);
        // Once per draft, splits a title built by publish back into from and to, and moves a
        // leading departure-time line out of the description into tripTime. For a title matching
        // the pattern with two places, tripFrom and tripTo get those places and the description
        // keeps the text after that line.
        if (trips) {
            if (!d.tripInit) {
                d.tripInit = true;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^من (.+) إلى (.+)$").matcher(d.title);
                if (m.matches()) { d.tripFrom = m.group(1); d.tripTo = m.group(2); }
                java.util.regex.Matcher mw = java.util.regex.Pattern.compile("^موعد الانطلاق: (.*)\\n?").matcher(d.desc);
                if (mw.find()) { d.tripTime = mw.group(1); d.desc = d.desc.substring(mw.end()); }
            }
            dTripFrom.setText(d.tripFrom); dTripTo.setText(d.tripTo); dTripTime.setText(d.tripTime);
            LinearLayout st = Ui.row(a);
            LinearLayout cf = Ui.col(a), ct = Ui.col(a);
            cf.addView(Ui.label(a, "من")); cf.addView(dTripFrom);
            ct.addView(Ui.label(a, "إلى")); ct.addView(dTripTo);
            st.addView(cf, Ui.mar(Ui.lpw(1), 0, 0, 4, 0));
            st.addView(ct, Ui.mar(Ui.lpw(1), 4, 0, 0, 0));
            f.addView(st);
            f.addView(Ui.label(a, "موعد الانطلاق (اختياري)"));
            f.addView(dTripTime);
            // Replaced with a detached field, so keep() skips the title for trips.
            dTitle = Ui.edit(a, "", 1);
        } else {
            f.addView(Ui.label(a, "عنوان الإعلان"));
            dTitle.setText(d.title);
            f.addView(dTitle);
        }
        f.addView(Ui.label(a, "السعر (اتركه فارغاً للاتفاق)"));
        dWanted = new CheckBox(a); dWanted.setText("🔎 مطلوب"); dWanted.setChecked(d.wanted);
        dWanted.setTextColor(Ui.T);
        LinearLayout prow = Ui.row(a);
        dPrice = Ui.edit(a, "0", 1);
        dPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dPrice.setText(d.price);
        // Currency choices are the keys of S.CUR, with the draft's currency preselected.
        dCur = s.spinner(new ArrayList<>(S.CUR.keySet()), d.cur);
        prow.addView(dPrice, Ui.mar(Ui.lpw(2), 0, 0, 4, 0));
        prow.addView(dCur, Ui.mar(Ui.lpw(1), 4, 0, 0, 0));
        prow.addView(dWanted, Ui.mar(Ui.lp(-2, -2), 4, 0, 0, 0));
        f.addView(prow);
        f.addView(Ui.label(a, "الحالة"));
        dCond = s.spinner(Arrays.asList(S.COND), d.cond);
        f.addView(dCond);
        f.addView(Ui.label(a, "المدينة"));
        // With no city in the draft, the profile city is preselected.
        dCity = s.spinner(S.CITIES, d.city.length() > 0 ? d.city : Auth.city());
        f.addView(dCity);
        f.addView(Ui.label(a, "العنوان (اختياري)"));
        dAddr = Ui.edit(a, "مثال: الحي الشمالي، قرب الجامع", 1);
        dAddr.setText(d.addr);
        f.addView(dAddr);
        pinTv = Ui.tv(a, pinTxt(), 14, Ui.T, true);
        pinTv.setGravity(Gravity.CENTER);
        pinTv.setPadding(Ui.dp(10), Ui.dp(14), Ui.dp(10), Ui.dp(14));
        pinTv.setBackground(Ui.box(Ui.PL, 10, Ui.PLB));
        // Fields are saved before the map opens so they survive. The map updates pinTv itself
        // without a re-render.
        pinTv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { keep(); pickMap(s); } });
        f.addView(pinTv, Ui.mar(Ui.lp(-1, -2), 0, 10, 0, 0));
        f.addView(Ui.label(a, "الوصف"));
        dDesc = Ui.edit(a, "اكتب تفاصيل الإعلان…", 4);
        dDesc.setText(d.desc);
        f.addView(dDesc);
        // Shows the number buyers will see. It is text only and does not check waOn().
        TextView note = Ui.tv(a, "سيظهر إعلانك لكل المستخدمين، وسيتواصل المشترون معك على واتساب: " + Auth.wa(), 12, Ui.dark ? 0xFFFCD34D : 0xFF92400E, false);
        note.setBackground(Ui.box(Ui.dark ? 0xFF3A2F12 : 0xFFFEF3C7, 10, Ui.dark ? 0xFF6B5416 : 0xFFFDE68A));
        note.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
        f.addView(note, Ui.mar(Ui.lp(-1, -2), 0, 12, 0, 0));
        final TextView pub = Ui.btn(a, d.editId.length() > 0 ? "حفظ التعديل" : "نشر الإعلان", Ui.O, Color.WHITE, null);
        pub.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { publish(s, pub); } });
        f.addView(pub, Ui.mar(Ui.lp(-1, -2), 0, 14, 0, 0));
        // Cancelling an edit discards the draft so the next new ad starts empty.
        if (d.editId.length() > 0)
            f.addView(Ui.btn(a, "إلغاء", Color.WHITE, Ui.T, new View.OnClickListener() { @Override public void onClick(View v) { draft = new Draft(); a.goBack(); } }),
                Ui.mar(Ui.lp(-1, -2), 0, 8, 0, 0));
    }

    static String pinTxt() {
        return draft.lat == null || draft.lng == null
                ? "📍 تثبيت الموقع على الخريطة (اختياري)"
                : "📍 تم تثبيت الموقع على الخريطة ✓ (اضغط للتعديل)";
    }

    static void drawPics(final Screens s) {
        // Rebuilds only the photo row. Each tile's × removes its own index and redraws, after
        // keep() saves the typed fields.
        picsRow.removeAllViews();
        for (int i = 0; i < draft.pics.size(); i++) {
            final int ix = i;
            FrameLayout fr = new FrameLayout(s.a);
            ImageView iv = new ImageView(s.a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(Ui.PL);
            fr.addView(iv, new FrameLayout.LayoutParams(Ui.dp(84), Ui.dp(84)));
            Img.set(iv, draft.pics.get(i), 300);
            TextView x = Ui.tv(s.a, "×", 18, Color.WHITE, true);
            x.setGravity(Gravity.CENTER);
            x.setBackground(Ui.box(0xCC000000, 12, 0));
            // ix is captured per tile, so a tap removes that tile's position in the list at the
            // time of drawing.
            x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { keep(); draft.pics.remove(ix); drawPics(s); } });
            FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26));
            xp.gravity = Gravity.TOP | Gravity.START;
            xp.setMargins(Ui.dp(3), Ui.dp(3), 0, 0);
            fr.addView(x, xp);
            picsRow.addView(fr, Ui.mar(Ui.lp(Ui.dp(84), Ui.dp(84)), 0, 0, 6, 0));
        }
        // The add tile appears only while fewer than 4 photos are attached, and the picker allows
        // several images at once.
        if (draft.pics.size() < 4) {
            TextView add = Ui.tv(s.a, "📷", 26, Ui.T, false);
            add.setGravity(Gravity.CENTER);
            add.setBackground(Ui.box(Color.WHITE, 10, Ui.B));
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                keep();
                Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*");
                it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try { s.a.startActivityForResult(Intent.createChooser(it, "اختر صوراً"), RQ_PICK); }
                catch (Exception e) { s.toast("تعذّر فتح المعرض"); }
            } });
            picsRow.addView(add, Ui.lp(Ui.dp(84), Ui.dp(84)));
        }
    }

    /** اختيار صورة الغلاف من المعرض */
    static void pickCover(Screens s) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*");
        try { s.a.startActivityForResult(Intent.createChooser(it, "اختر صورة الغلاف"), RQ_COVER); }
        catch (Exception e) { s.toast("تعذّر فتح المعرض"); }
    }

    /** اختيار الصورة الشخصية من المعرض */
    static void pickAvatar(Screens s) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*");
        try { s.a.startActivityForResult(Intent.createChooser(it, "اختر صورة"), RQ_AVATAR); }
        catch (Exception e) { s.toast("تعذّر فتح المعرض"); }
    }

    /**
     * Avatar, cover and video results are handed off and return early. Everything else must be an
     * OK ad-photo result with data.
     */
    static void onResult(final Screens s, int req, int res, Intent data) {
        if (req == RQ_AVATAR && res == Activity.RESULT_OK && data != null) {
            Av.onPick(s, data);
            return;
        }
        if (req == RQ_COVER && res == Activity.RESULT_OK && data != null) {
            Av.onPickCover(s, data);
            return;
        }
        if (req == RQ_VID && res == Activity.RESULT_OK && data != null && data.getData() != null) {
            uploadVid(s, data.getData());
            return;
        }
        if (req != RQ_PICK || res != Activity.RESULT_OK || data == null) return;
        final List<Uri> uris = new ArrayList<>();
        // Several picked images arrive as ClipData, and a single one as getData().
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // Only the free slots are filled. With 3 photos, room is 1, so picking 3 processes only
        // the first. With 4 photos nothing happens.
        final int room = 4 - draft.pics.size();
        if (uris.isEmpty() || room <= 0) return;
        s.toast("⏳ جاري تجهيز الصور…");
        Bg.run(new Bg.Work<List<String>>() {
            public List<String> run() throws Exception {
                List<String> out = new ArrayList<>();
                for (int k = 0; k < Math.min(room, uris.size()); k++) {
                    // A photo that fails to convert is skipped, so out can be shorter than the
                    // number picked.
                    try { out.add(Img.fromUri(s.a.getContentResolver(), uris.get(k), 900, 60, true)); }
                    catch (Exception ign) {}
                }
                return out;
            }
        }, new Bg.Ok<List<String>>() {
            public void ok(List<String> out) {
                // Results are added to draft even if the user has left the form. Only the
                // re-render waits for the "new" screen.
                draft.pics.addAll(out);
                if (out.isEmpty()) s.toast("تعذّر قراءة الصورة");
                if (s.a.cur.screen.equals("new")) s.a.render();
            }
        }, null);
    }

    static void publish(final Screens s, final TextView btn) {
        // Saves on-screen values first, since validation reads only the draft.
        keep();
        final Draft d = draft;
        final MainAct a = s.a;
        boolean trips = d.cat.equals("trips");
        // Trips need both places, and the title is built as "from X to Y" in Arabic, which is the
        // form newAd parses back.
        if (trips) {
            if (d.tripFrom.trim().length() == 0 || d.tripTo.trim().length() == 0) { s.toast("اكتب مكان الانطلاق والوصول"); return; }
            d.title = "من " + d.tripFrom.trim() + " إلى " + d.tripTo.trim();
        }
        // Titles of 1 or 2 characters after trimming are rejected.
        if (d.title.trim().length() < 3) { s.toast("اكتب عنوان الإعلان"); return; }
        double pr = 0;
        // An empty price stays 0. Typed text must parse; "12.5" is accepted, while "abc", NaN,
        // negative values and anything over 1e12, infinity included, are rejected.
        if (d.price.trim().length() > 0) {
            try { pr = Double.parseDouble(d.price.trim()); } catch (Exception e) { s.toast("السعر غير صحيح"); return; }
            if (Double.isNaN(pr) || pr < 0 || pr > 1e12) { s.toast("السعر غير صحيح"); return; }
        }
        if (d.city.length() == 0) { s.toast("اختر المدينة"); return; }
        final double price = pr;
        // For trips with a departure time, that line is put before the description, and the whole
        // is trimmed.
        final String desc = ((trips && d.tripTime.trim().length() > 0 ? "موعد الانطلاق: " + d.tripTime.trim() + "\n" : "") + d.desc).trim();
        // The button stays disabled until the Fail handler restores it, or until success replaces
        // the screen.
        btn.setEnabled(false); btn.setText("⏳ جاري النشر…");

        Bg.run(new Bg.Work<String>() {
            public String run() throws Exception {
                // A separate list, so the photos in the written document do not change with later
                // draft edits.
                List<String> p = new ArrayList<String>(d.pics);
                // The thumbnail comes from the first photo, and is empty when there are none.
                String thumb = p.isEmpty() ? "" : Img.shrink(p.get(0), 240, 60);
                Map<String, Object> data = doc(d, price, desc, p, thumb);
                // إذا اقترب المستند من حد الحجم تُصغَّر الصور
                if (Fs.toDoc(data).toString().length() > 850000) {
                    List<String> small = new ArrayList<String>();
                    for (String q : p) small.add(Img.shrink(q, 700, 50));
                    data = doc(d, price, desc, small, thumb);
                }
                if (Fs.toDoc(data).toString().length() > 950000)
                    throw new Fs.Err("BIG", 0);
                String id;
                // An edit patches with a mask of every key doc() produced, plus lat and lng even
                // when they were left out because no pin is set.
                if (d.editId.length() > 0) {
                    List<String> mask = new ArrayList<String>(data.keySet());
                    mask.add("lat"); mask.add("lng");
                    Auth.patchMasked("ads/" + Fs.enc(d.editId), data, mask);
                    id = d.editId;
                } else id = Auth.create("ads", data);
                // The resulting id, new or edited, is passed to Av.tagAd.
                Av.tagAd(id);
                // نسخ رقم الواتساب إلى contacts إن كان الإظهار مفعّلاً
                boolean contactOk = false;
                // The contact record is written only when the number is shown. A failure here does
                // not undo the published ad, it only changes the success message.
                if (waOn()) {
                    try {
                        Map<String, Object> ct = new LinkedHashMap<>();
                        ct.put("whatsapp", Auth.wa()); ct.put("uid", Auth.uid());
                        Auth.patch("contacts/" + Fs.enc(id), ct);
                        contactOk = true;
                    } catch (Exception e) { contactOk = false; }
                } else contactOk = true; // الإظهار متوقف: لا حاجة لحفظ الرقم
                // تسجيل آخر إعلان منشور
                if (d.editId.length() == 0) {
                    try {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("adId", id); m.put("uid", Auth.uid()); m.put("category", d.cat);
                        m.put("city", d.city); m.put("createdAt", System.currentTimeMillis());
                        Auth.patch("meta/latest", m);
                    } catch (Exception ign) {}
                }
                // Result format "id|1" or "id|0". The Ok handler splits on "|" to get the id and
                // whether the contact record was saved.
                return id + (contactOk ? "|1" : "|0");
            }
        }, new Bg.Ok<String>() {
            public void ok(String r) {
                String[] pp = r.split("\\|");
                // Clears the draft and cached lists so the feeds refetch, then opens the ad page
                // with an empty back stack.
                draft = new Draft();
                S.invalidateFeed(); S.catData.clear(); S.selData.clear(); S.cache.remove(pp[0]);
                s.toast(pp[1].equals("1") ? "تم النشر ✓ يراه الجميع الآن" : "نُشر الإعلان لكن تعذر حفظ رقم الواتساب، عدّل الإعلان وأعد الحفظ");
                a.stack.clear(); a.cur = new MainAct.Nav("ad", pp[0]); a.render();
            }
        }, new Bg.Fail() {
            public void err(Exception e) {
                btn.setEnabled(true);
                btn.setText(d.editId.length() > 0 ? "حفظ التعديل" : "نشر الإعلان");
                // Only an error with code 0 and message "BIG" maps to the image-size message.
                s.toast(e instanceof Fs.Err && ((Fs.Err) e).code == 0 && "BIG".equals(e.getMessage())
                    ? "الصور كبيرة جداً، قلّل عددها" : Auth.arErr(e));
            }
        });
    }

    /**
     * Builds the ad document from the draft plus values checked by publish.
     */
    static Map<String, Object> doc(Draft d, double price, String desc, List<String> p, String thumb) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("uid", Auth.uid());
        data.put("sellerName", Auth.name());
        data.put("category", d.cat);
        data.put("subcategory", d.sub);
        data.put("title", d.title.trim());
        // Whole prices are stored as long: 150.0 becomes 150, while 12.5 stays a double.
        data.put("price", price == Math.rint(price) ? (Object) (long) price : price);
        data.put("currency", d.cur);
        // Wanted ads store the Arabic "wanted" value as their condition, which edit() later reads
        // back into the checkbox.
        data.put("condition", d.wanted ? "مطلوب" : d.cond);
        data.put("city", d.city);
        data.put("description", desc);
        // The address is trimmed and cut to 150 characters.
        data.put("address", d.addr.trim().length() > 150 ? d.addr.trim().substring(0, 150) : d.addr.trim());
        data.put("video", d.video); // رابط Cloudinary
        data.put("photos", new ArrayList<String>(p));
        data.put("thumb", thumb);
        data.put("status", d.status);
        // Edits keep the listing's original timestamp, and new ads use now.
        data.put("createdAt", d.createdAt > 0 ? d.createdAt : System.currentTimeMillis());
        // الموقع على الخريطة كأرقام عشرية مقرّبة لست خانات
        if (d.lat != null && d.lng != null) {
            // Rounds to six decimals: 35.1234567 × 1e6 = 35123456.7, which rounds to 35123457,
            // then ÷ 1e6 gives 35.123457.
            data.put("lat", new Fs.Dbl(Math.round(d.lat.doubleValue() * 1e6) / 1e6));
            data.put("lng", new Fs.Dbl(Math.round(d.lng.doubleValue() * 1e6) / 1e6));
        }
        return data;
    }

    /**
     * Allows one upload at a time, and tells drawVid to show progress instead of buttons.
     */
    static boolean vidBusy = false;

    static void drawVid(final Screens s) {
        // Shows one of three states: uploading, video attached (with a remove button), or a button
        // that opens the video picker.
        if (vidBox == null) return;
        vidBox.removeAllViews();
        if (vidBusy) { vidBox.addView(Ui.tv(s.a, "⏳ جاري رفع الفيديو… لا تغلق التطبيق", 13, Ui.T, true)); return; }
        if (draft.video.length() > 0) {
            vidBox.addView(Ui.tv(s.a, "🎬 تمت إضافة فيديو ✓", 14, Ui.T, true));
            vidBox.addView(Ui.btn(s.a, "حذف الفيديو", Color.WHITE, Ui.T, new View.OnClickListener() {
                @Override public void onClick(View v) { keep(); draft.video = ""; drawVid(s); }
            }), Ui.mar(Ui.lp(-1, -2), 0, 6, 0, 0));
        } else {
            vidBox.addView(Ui.btn(s.a, "🎬 إضافة فيديو (حتى 40 ثانية و28MB)", Color.WHITE, Ui.T,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    keep();
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("video/*");
                    try { s.a.startActivityForResult(Intent.createChooser(it, "اختر فيديو"), RQ_VID); }
                    catch (Exception e) { s.toast("تعذّر فتح المعرض"); }
                } }), Ui.lp(-1, -2));
        }
    }

    /** يرفع الفيديو إلى Cloudinary ويحفظ الرابط. بلا مكتبات — HttpURLConnection + بثّ متعدّد الأجزاء */
    static void uploadVid(final Screens s, final Uri uri) {
        // A second pick during an upload is ignored.
        if (vidBusy) return;
        if (!Auth.in()) { s.toast("سجّل الدخول أولاً"); return; }
        // Both values stay -1 when the provider or the metadata gives nothing, and -1 passes the
        // checks below. In that case only the byte count during streaming enforces the limit.
        long size = -1, dur = -1;
        try {
            Cursor cur = s.a.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cur != null) { if (cur.moveToFirst() && !cur.isNull(0)) size = cur.getLong(0); cur.close(); }
        } catch (Exception ign) {}
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try { r.setDataSource(s.a, uri);
                String ds = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (ds != null) dur = Long.parseLong(ds);
            } finally { r.release(); }
        } catch (Exception ign) {}
        if (size > VID_MAX) { s.toast("حجم الفيديو أكبر من 28MB، اختر فيديو أقصر"); return; }
        if (dur > VID_SEC * 1000) { s.toast("الفيديو أطول من 40 ثانية"); return; }
        vidBusy = true;
        drawVid(s);
        Bg.run(new Bg.Work<String>() {
            public String run() throws Exception {
                // The boundary includes the current time so it is unlikely to occur inside the
                // video bytes.
                String bnd = "----souq" + System.currentTimeMillis();
                HttpURLConnection h = (HttpURLConnection) new URL(Fs.url(CLD)).openConnection();
                h.setRequestMethod("POST"); h.setDoOutput(true);
                // Chunked streaming in 64 KiB pieces avoids buffering the whole file. Connect
                // timeout is 20 s and read timeout 2 minutes.
                h.setChunkedStreamingMode(65536); h.setConnectTimeout(20000); h.setReadTimeout(120000);
                h.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bnd);
                OutputStream os = h.getOutputStream();
                // The upload_preset form field is sent before the file part. The file is always
                // named v.mp4 with type video/mp4.
                os.write(("--" + bnd + "\r\nContent-Disposition: form-data; name=\"upload_preset\"\r\n\r\nUPLOAD_PRESET\r\n").getBytes("UTF-8"));
                os.write(("--" + bnd + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
                InputStream is = s.a.getContentResolver().openInputStream(uri);
                if (is == null) throw new Fs.Err("IO", 0);
                byte[] b = new byte[32768]; int n; long sent = 0;
                // Aborts once more than VID_MAX + 1 MiB = 30,408,704 bytes have been read, which
                // covers sources whose size was unknown.
                while ((n = is.read(b)) > 0) { sent += n; if (sent > VID_MAX + 1024 * 1024) { is.close(); throw new Fs.Err("BIGV", 0); } os.write(b, 0, n); }
                is.close();
                // The closing boundary ends the multipart body before the response is read.
                os.write(("\r\n--" + bnd + "--\r\n").getBytes("UTF-8"));
                os.flush(); os.close();
                int c = h.getResponseCode();
                // The error stream is read for codes 400 and above. Any status other than 200
                // throws "VUP" with that code.
                InputStream rs = c >= 400 ? h.getErrorStream() : h.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (rs != null) { while ((n = rs.read(b)) > 0) bo.write(b, 0, n); rs.close(); }
                if (c != 200) throw new Fs.Err("VUP", c);
                String su = new JSONObject(bo.toString("UTF-8")).optString("secure_url", "");
                // Accepts secure_url only if it starts with the expected delivery prefix and is at
                // most 400 characters.
                if (!su.startsWith("https://res.cloudinary.com/CLOUD_NAME/") || su.length() > 400) throw new Fs.Err("VUP", 0);
                return su;
            }
        }, new Bg.Ok<String>() {
            public void ok(String su) {
                // The URL is stored even if the user has left the form. The box is redrawn only on
                // the "new" screen.
                vidBusy = false; draft.video = su; s.toast("تم رفع الفيديو ✓");
                if (s.a.cur.screen.equals("new")) drawVid(s);
            }
        }, new Bg.Fail() {
            public void err(Exception e) {
                vidBusy = false;
                if (s.a.cur.screen.equals("new")) drawVid(s);
                // Only "BIGV" gets the size message, and every other failure gets the generic
                // connection message.
                s.toast(e instanceof Fs.Err && "BIGV".equals(e.getMessage()) ? "الفيديو كبير جداً" : "تعذّر رفع الفيديو، تأكد من الاتصال وحاول مجدداً");
            }
        });
    }

    // ═══ تعديل / حذف / مباع ═══
    static void edit(Screens s, Ad b) {
        // Builds a fresh Draft from a listing's fields. A price of 0 becomes empty, and commas are
        // removed from the S.nf text so publish can parse it again.
        Draft d = new Draft();
        d.pics = new ArrayList<>(b.pics);
        d.cat = b.cat; d.sub = b.sub; d.title = b.title;
        d.price = b.price != 0 ? S.nf(b.price).replace(",", "") : "";
        d.cur = b.cur; d.cond = b.cond; d.city = b.city; d.desc = b.desc;
        // wanted is recovered from the stored condition value set by doc(), and status keeps sold
        // or active through the edit.
        d.wanted = "مطلوب".equals(b.cond); d.video = b.video; d.editId = b.id; d.createdAt = b.ts; d.status = b.sold ? "sold" : "active";
        d.addr = b.addr; d.lat = b.lat; d.lng = b.lng;
        draft = d;
        s.a.go("new", null);
    }

    static void soldToggle(final Screens s, final Ad b) {
        // Flips between sold and active, writing only the status field.
        final String ns = b.sold ? "active" : "sold";
        Bg.run(new Bg.Work<Boolean>() {
            public Boolean run() throws Exception {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("status", ns);
                Auth.patchMasked("ads/" + Fs.enc(b.id), c, Arrays.asList("status"));
                return true;
            }
        }, new Bg.Ok<Boolean>() {
            public void ok(Boolean r) {
                // The in-memory object is updated and the cached lists are cleared so other
                // screens refetch.
                b.sold = ns.equals("sold"); S.invalidateFeed(); S.catData.clear(); S.selData.clear();
                s.toast("تم"); s.a.render();
            }
        }, new Bg.Fail() { public void err(Exception e) { s.fail(e); } });
    }

    /**
     * adm only changes the confirmation text, and the delete request is the same.
     */
    static void delete(final Screens s, final Ad b, final boolean adm) {
        new AlertDialog.Builder(s.a, Ui.dlgTheme())
            .setMessage(adm ? "حذف هذا الإعلان نهائياً كمشرف؟" : "حذف هذا الإعلان نهائياً؟")
            .setPositiveButton("حذف", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int i) {
                Bg.run(new Bg.Work<Boolean>() {
                    public Boolean run() throws Exception { Auth.delete("ads/" + Fs.enc(b.id)); return true; }
                }, new Bg.Ok<Boolean>() {
                    public void ok(Boolean r) {
                        // After deletion the ad is also dropped from the cache and from saved
                        // favourites before going back.
                        S.cache.remove(b.id); S.invalidateFeed(); S.catData.clear(); S.selData.clear();
                        S.favs.remove(b.id); S.saveFavs(); s.toast("تم الحذف"); s.a.goBack();
                    }
                }, new Bg.Fail() { public void err(Exception e) { s.fail(e); } });
            } }).setNegativeButton("إلغاء", null).show();
    }

    // ═══ بلاغ ═══
    static final String[] REASONS = {"محتوى غير أخلاقي", "احتيال أو نصب", "سلعة ممنوعة أو مخالفة",
        "إعلان مكرر أو مزعج", "معلومات خاطئة", "أخرى"};

    /**
     * Signed-out users are sent to sign in, and banned users are stopped before the sheet opens.
     */
    static void report(final Screens s, final Ad b) {
        final MainAct a = s.a;
        if (!Auth.in()) { s.toast("سجّل دخولك أولاً"); authSheet(s, "login"); return; }
        if (S.banned) { s.toast("حسابك محظور"); return; }
        LinearLayout c = Ui.col(a);
        c.addView(Ui.tv(a, "🚩 إبلاغ عن إعلان", 17, Ui.T, true));
        c.addView(Ui.tv(a, b.title, 13, Ui.M, false));
        c.addView(Ui.label(a, "سبب البلاغ"));
        final Spinner rs = s.spinner(Arrays.asList(REASONS), REASONS[0]);
        c.addView(rs);
        c.addView(Ui.label(a, "ملاحظة (اختياري)"));
        final EditText note = Ui.edit(a, "", 3);
        c.addView(note);
        final TextView send = Ui.btn(a, "إرسال البلاغ", Ui.O, Color.WHITE, null);
        c.addView(send, Ui.mar(Ui.lp(-1, -2), 0, 12, 0, 0));
        final Dialog d = Ui.sheet(a, c);
        send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            send.setEnabled(false); send.setText("⏳");
            final String reason = (String) rs.getSelectedItem();
            final String nt = note.getText().toString().trim();
            // The note is trimmed and cut to 300 characters, and the stored title to 80.
            final String memo = nt.length() > 300 ? nt.substring(0, 300) : nt;
            Bg.run(new Bg.Work<Boolean>() {
                public Boolean run() throws Exception {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("adId", b.id); data.put("adTitle", b.title.length() > 80 ? b.title.substring(0, 80) : b.title);
                    data.put("sellerUid", b.seller); data.put("reporterUid", Auth.uid());
                    data.put("reason", reason); data.put("note", memo);
                    data.put("createdAt", System.currentTimeMillis());
                    // The document id combines the ad id and the reporter's uid, so each user has
                    // one report per ad. A 403 on a repeat is shown as "already reported or not
                    // allowed".
                    Auth.patch("reports/" + Fs.enc(b.id + "_" + Auth.uid()), data);
                    return true;
                }
            }, new Bg.Ok<Boolean>() {
                public void ok(Boolean r) { d.dismiss(); s.toast("وصل بلاغك، شكراً لك ✓"); }
            }, new Bg.Fail() {
                public void err(Exception e) {
                    send.setEnabled(true); send.setText("إرسال البلاغ");
                    s.toast(e instanceof Fs.Err && ((Fs.Err) e).code == 403
                        ? "سبق أن أبلغت عن هذا الإعلان أو غير مسموح" : Auth.arErr(e));
                }
            });
        } });
    }

    // ═══ إعجاب ═══
    static boolean liked(String id) { return ("," + Store.get("lks", "") + ",").contains("," + id + ","); }

    /**
     * liked() wraps the stored list in commas, so "a1,b2," becomes ",a1,b2,," and ",b2," matches
     * while "b" cannot match inside "ab". like() toggles the state and rebuilds the list without
     * this id, adding it back at the end when liking.
     */
    static void like(final Screens s, final Ad b, final Runnable onDone) {
        if (!Auth.in()) { s.toast("سجّل الدخول لتعمل لايك"); return; }
        boolean on = !liked(b.id);
        // تحديث محلي فوري
        String l = Store.get("lks", "");
        StringBuilder sb = new StringBuilder();
        for (String x : l.split(",")) if (x.length() > 0 && !x.equals(b.id)) sb.append(x).append(",");
        if (on) sb.append(b.id).append(",");
        String nl = sb.toString();
        // Keeps the last 6000 characters, dropping the oldest ids from the front.
        if (nl.length() > 6000) nl = nl.substring(nl.length() - 6000, nl.length());
        Store.put("lks", nl.length() > 0 && !nl.endsWith(",") ? nl.substring(0, nl.lastIndexOf(',') + 1) : nl);
        // The count is updated locally and cannot go below 0, and onDone runs at once, before the
        // server write.
        b.likes = Math.max(0L, b.likes + (on ? 1 : -1));
        if (onDone != null) onDone.run();
        // تزايد ذري
        Bg.run(new Bg.Work<Boolean>() {
            public Boolean run() throws Exception {
                String tok = Auth.token();
                JSONObject body = new JSONObject()
                    .put("transform", new JSONObject()
                        .put("document", "projects/YOUR_PROJECT_ID/databases/(default)/documents/ads/" + b.id)
                        .put("fieldTransforms", new JSONArray().put(new JSONObject()
                            .put("fieldPath", "likes")
                            .put("increment", new JSONObject().put("integerValue", on ? "1" : "-1")))));
                Fs.http("POST", "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents:commit",
                    new JSONObject().put("writes", new JSONArray().put(body)).toString(), tok);
                return true;
            }
        }, new Bg.Ok<Boolean>() {
            public void ok(Boolean r) { }
        }, new Bg.Fail() { public void err(Exception e) { s.toast("تعذّر حفظ اللايك"); } });
    }

    // ═══ مشاهدات ═══
    static final Set<String> vwTry = new HashSet<>();
    static String lastVw = ""; static long lastVwAt = 0;

    /** يزيد عدّاد المشاهدات في السحاب، مع تجاهل التكرار السريع لنفس الإعلان. */
    static void countView(final Screens s, final Ad b) {
        // Counts only for signed-in users on ads with b.full set.
        if (!Auth.in() || !b.full) return;
        // بعد رفض الصلاحية (403) يتوقف العدّ 6 ساعات
        if (System.currentTimeMillis() - Store.getL("vwoff", 0) < 6 * 60 * 60 * 1000L) return;
        long now = System.currentTimeMillis();
        // Reopening the same ad within 4 seconds is not counted again.
        if (b.id.equals(lastVw) && now - lastVwAt < 4000) return;
        lastVw = b.id; lastVwAt = now;
        Bg.run(new Bg.Work<Boolean>() {
            public Boolean run() throws Exception {
                String tok = Auth.token();
                // تزايد ذري
                JSONObject inc = new JSONObject()
                    .put("transform", new JSONObject()
                        .put("document", "projects/YOUR_PROJECT_ID/databases/(default)/documents/ads/" + b.id)
                        .put("fieldTransforms", new JSONArray().put(new JSONObject()
                            .put("fieldPath", "views")
                            .put("increment", new JSONObject().put("integerValue", "1")))));
                Fs.http("POST", "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents:commit",
                    new JSONObject().put("writes", new JSONArray().put(inc)).toString(), tok);
                return true;
            }
        }, new Bg.Ok<Boolean>() {
            // The local count rises only after the server increment succeeds.
            public void ok(Boolean x) { b.views += 1; }
        }, new Bg.Fail() { public void err(Exception e) {
            if (e instanceof Fs.Err && ((Fs.Err) e).code == 403)
                Store.putL("vwoff", System.currentTimeMillis());
        } });
    }

    /** يضيف الإعلان إلى قائمة الإعلانات المشاهَدة محلياً */
    static void mark(String id) {
        // The list starts as ",". Past 12,000 characters only the last 8,000 are kept, then the id
        // is appended with a trailing comma.
        String l = Store.get("vw1n", ",");
        if (l.length() > 12000) l = l.substring(l.length() - 8000);
        Store.put("vw1n", (l.endsWith(",") ? l : l + ",") + id + ",");
    }

    // ═══ اختيار الموقع على الخريطة ═══
    static void pickMap(final Screens s) {
        final MainAct a = s.a;
        // Full-screen map with a fixed centre pin: the user pans the map under it, and the pin
        // position is the map centre.
        final Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout c = Ui.col(a);
        c.setBackgroundColor(Ui.CARD);
        TextView dir = Ui.tv(a, "حرّك الخريطة ليكون الدبوس على مكان الإعلان", 14, Color.WHITE, true);
        dir.setBackgroundColor(Ui.P);
        dir.setPadding(Ui.dp(12), Ui.dp(14), Ui.dp(12), Ui.dp(14));
        c.addView(dir);
        // With no pin yet, the map opens at the default coordinates at zoom 11. With a pin, it
        // centres there at zoom 16.
        double iLat = draft.lat != null ? draft.lat : 35.3, iLng = draft.lng != null ? draft.lng : 36.6;
        int iz = draft.lat != null ? 16 : 11;
        final MapV mv = new MapV(a, iLat, iLng, iz, true, true);
        FrameLayout fr = new FrameLayout(a);
        fr.addView(mv, new FrameLayout.LayoutParams(-1, -1));
        fr.addView(new MapV.PinV(a), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout zb = Ui.col(a);
        // Builds a + button (zoom +1) and a − button (zoom -1).
        for (final int z : new int[]{1, -1}) {
            TextView zc = Ui.tv(a, z > 0 ? "+" : "−", 22, Ui.T, true);
            zc.setGravity(Gravity.CENTER);
            zc.setBackground(Ui.box(0xEEFFFFFF, 8, Ui.B));
            zb.addView(zc, Ui.mar(Ui.lp(Ui.dp(44), Ui.dp(44)), 0, 0, 0, 6));
            zc.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mv.zoomBy(z); } });
        }
        FrameLayout.LayoutParams zp = new FrameLayout.LayoutParams(-2, -2);
        zp.gravity = Gravity.END | Gravity.TOP;
        zp.setMargins(Ui.dp(10), Ui.dp(10), Ui.dp(10), 0);
        fr.addView(zb, zp);
        // Weight 1 with height 0 lets the map fill the space between the title bar and the button
        // row.
        c.addView(fr, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout by = Ui.row(a);
        by.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
        by.addView(Ui.btn(a, "تأكيد الموقع", Ui.O, Color.WHITE,
            new View.OnClickListener() { @Override public void onClick(View v) {
                // Confirm saves the map centre into the draft and updates the form label in place.
                draft.lat = mv.lat; draft.lng = mv.lng;
                if (pinTv != null) pinTv.setText(pinTxt());
                d.dismiss();
            } }), Ui.mar(Ui.lpw(1), 0, 0, 3, 0));
        by.addView(Ui.btn(a, "حذف الدبوس", Color.WHITE, Ui.T,
            new View.OnClickListener() { @Override public void onClick(View v) {
                // Removing the pin clears both coordinates, so doc() leaves lat and lng out.
                draft.lat = null; draft.lng = null;
                if (pinTv != null) pinTv.setText(pinTxt());
                d.dismiss();
            } }), Ui.mar(Ui.lpw(1), 3, 0, 3, 0));
        by.addView(Ui.btn(a, "إلغاء", Color.WHITE, Ui.T,
            new View.OnClickListener() { @Override public void onClick(View v) { d.dismiss(); } }), Ui.mar(Ui.lpw(1), 3, 0, 0, 0));
        c.addView(by);
        d.setContentView(c);
        d.show();
    }
}
